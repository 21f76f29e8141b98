/*
 * Shows a page for when no safe phone is available for code verification, where the user can go on
 * to add a card or quit. Each exit path reports to the controller registered as "verifySms" in
 * ControllerRouter when there is one. Otherwise it ends the SDK through SdkExitKeeper with a
 * failure code. The uuid from the launch intent is the only state kept, and it is handed to the
 * card flow.
 */
package com.netease.epay.sdk.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.epay.sdk.base.core.SdkExitKeeper;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.psw.R;

public class NoSmsCbgActivity extends SdkActivity {

    /**
     * Read from the launch intent in onCreateSdkActivity and handed on as is to the add-card JSON.
     * It stays null if the intent is missing.
     */
    private String uuid;

    /**
     * VerifySmsActivity calls this when the account has no safe phone in the combine-pay case. The
     * uuid extra is the only argument carried.
     */
    public static void start(Context cxt, String uuid) {
        Intent intent = new Intent(cxt, NoSmsCbgActivity.class);
        intent.putExtra("uuid", uuid);
        cxt.startActivity(intent);
    }

    @Override
    public void back(View view) {
        super.back(view);
        // The controller is looked up when back is pressed, not stored, so it is whatever is
        // registered under "verifySms" at that moment. The event carries no activity, so deal()
        // does not finish this page itself.
        VerifySmsController verifySmsController = (VerifySmsController) ControllerRouter.getController("verifySms");
        if (verifySmsController != null) {
            verifySmsController.deal(new BaseEvent("FC0000", "\u7528\u6237\u624b\u52a8\u9000\u51fa\u8be5\u4e1a\u52a1"));
        } else {
            SdkExitKeeper.callExitFailed("FC0000", "\u7528\u6237\u624b\u52a8\u9000\u51fa\u8be5\u4e1a\u52a1");
        }
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_frag_no_sms_cbg);

        if (getIntent() != null) {
            uuid = getIntent().getStringExtra("uuid");
        }

        findViewById(R.id.btnNext).setOnClickListener(onClickListener);
        findViewById(R.id.tv_cancel_card).setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fetched again on every click. The cast assumes that any controller registered as
            // "verifySms" is a VerifySmsController.
            VerifySmsController baseController = (VerifySmsController) ControllerRouter.getController("verifySms");
            if (v.getId() == R.id.btnNext) {
                // Hands off to the "card" controller with add-card JSON built from uuid. Whatever
                // code and message that flow returns is passed on unchanged. With a controller,
                // the event carries this activity, so deal() finishes it; without one, the result
                // goes to the SDK exit callback.
                ControllerRouter.route("card",
                        NoSmsCbgActivity.this, ControllerJsonBuilder.getAddCardCtrlJson(false, uuid, null), new ControllerCallback() {
                            @Override
                            public void dealResult(ControllerResult result) {
                                if (baseController != null) {
                                    baseController.deal(new BaseEvent(result.code, result.msg, NoSmsCbgActivity.this));
                                } else {
                                    SdkExitKeeper.callExitFailed(result.code, result.msg);
                                }
                            }
                        });
            } else if (v.getId() == R.id.tv_cancel_card) {
                if (baseController != null) {
                    // This event carries no activity, so finish() is called here explicitly. The
                    // branch without a controller uses the SDK exit callback instead.
                    baseController.deal(new BaseEvent("FC0000", "\u7528\u6237\u624b\u52a8\u9000\u51fa\u8be5\u4e1a\u52a1"));
                    finish();
                } else {
                    SdkExitKeeper.callExitFailed("FC0000", "\u7528\u6237\u624b\u52a8\u9000\u51fa\u8be5\u4e1a\u52a1");
                }
            }
        }
    };

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }
}
