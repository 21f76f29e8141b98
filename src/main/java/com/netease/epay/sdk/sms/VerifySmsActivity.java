/*
 * Hosts the SMS or voice-code verification page, either as a full page or over a transparent
 * layout. On a fresh start it reads its settings from the intent. With a quickPayId it shows
 * VerifySmsFragment at once. Otherwise it first requests get_account_info.htm, then shows the page
 * with the account's safe phone, moves to NoSmsCbgActivity, or reports a failure. Results and back
 * presses go to the "verifySms" VerifySmsController when one is registered, and otherwise to the
 * SDK exit helpers.
 */
package com.netease.epay.sdk.sms;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.ExitUtil;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.SdkExitKeeper;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.AccountInfoDto;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.psw.R;

public class VerifySmsActivity extends SdkActivity {


    /**
     * The fragment goes straight into the window's content view, and onBackPressed looks it up
     * there too.
     */
    private static final int FRAGMENT_LAYOUT_ID = android.R.id.content;

    /**
     * Starts as true, but onCreateSdkActivity overwrites it from the intent (default false) on a
     * fresh start with an intent. Only the no-safe-phone branch reads it.
     */
    private boolean isCbgCombinePay = true;
    /**
     * Set from the intent before setContentView. It decides status-bar transparency, how the
     * fragment is added, and whether back presses get extra handling here.
     */
    private boolean isFullPage = false;
    public static final String TITLE = "title";
    public static final String TIPS = "tips";

    @Override
    protected boolean isTransparentStatusBar() {
        // Full pages get a non-transparent status bar, and the overlay form gets a transparent
        // one.
        return !isFullPage;
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first. Nothing more is done here unless the page is
        // full-page.
        super.onBackPressed();
        if (isFullPage) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(FRAGMENT_LAYOUT_ID);
            // While the page is showing, back acts exactly like its close button. The listener is
            // called with a null view, so it must tolerate that.
            if (fragment instanceof VerifySmsFragment) {
                ((VerifySmsFragment) fragment).closeClick.onClick(null);
            } else {
                // The fragment can be absent while the account lookup has not returned. USER_ABORT
                // is sent with this activity so that deal() finishes it.
                VerifySmsController verifySmsController = (VerifySmsController) ControllerRouter.getController("verifySms");
                if (verifySmsController != null) {
                    verifySmsController.deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, this));
                } else {
                    ExitUtil.failCallback("FC0000", "\u7528\u6237\u624b\u52a8\u9000\u51fa\u8be5\u4e1a\u52a1");
                }
            }
        }
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read outside the saved-state check, so it is set again after recreation as well.
        if (intent != null) {
            isFullPage = intent.getBooleanExtra("isFullPage", false);
        }
        setContentView(R.layout.epaysdk_actv_transparent);

        // After recreation nothing is read or requested again. Every field except isFullPage keeps
        // its default, so isCbgCombinePay stays true.
        if (savedInstanceState == null) {
            String uuid = null, title = null, tips = null, quickPayId = null;
            boolean isVoice = false;
            String mobile = null;

            String businessType = null;
            if (intent != null) {
                uuid = intent.getStringExtra("uuid");
                title = intent.getStringExtra(TITLE);
                tips = intent.getStringExtra(TIPS);
                isVoice = intent.getBooleanExtra("isVoice", false);
                mobile = intent.getStringExtra("mobile");
                quickPayId = intent.getStringExtra("quickPayId");
                businessType = intent.getStringExtra("businessType");
                isCbgCombinePay = intent.getBooleanExtra("isCbgCombinePay", false);
            }
            // The anonymous callback needs effectively final values. uuid, title, tips, isVoice
            // and businessType are assigned twice, so they are copied here.
            String finalUuid = uuid, finalTitle = title, finalTips = tips;
            boolean finalIsVoice = isVoice;
            String finalBusinessType = businessType;
            // With a quick-pay id the page opens at once, and the intent's mobile is used as the
            // phone mask. An empty id string counts as none.
            if (!TextUtils.isEmpty(quickPayId)) {
                showSmsPage(mobile, uuid, title, tips, isVoice, quickPayId, businessType);
            } else {
                // No quick-pay id: look up the account's safe phone first
                HttpClient.startRequest("get_account_info.htm", new JsonBuilder().build(), false, this, new NetCallback<AccountInfoDto>() {
                    @Override
                    public boolean parseFailureBySelf(NewBaseResponse response) {
                        // The server's retcode and retdesc are passed through unchanged. The event
                        // carries this activity, so the controller finishes it.
                        VerifySmsController verifySmsController = (VerifySmsController) ControllerRouter.getController("verifySms");
                        if (verifySmsController != null) {
                            verifySmsController.deal(new BaseEvent(response.retcode, response.retdesc, VerifySmsActivity.this));
                        } else {
                            SdkExitKeeper.callExitFailed(response.retcode, response.retdesc);
                        }
                        // Returning true means the failure is handled here. Without a controller
                        // it ends the SDK through the exit callback.
                        return true;
                    }

                    @Override
                    public void success(FragmentActivity caller, AccountInfoDto response) {
                        // A null response is treated the same as an account with no mobile.
                        String safePhone = response != null ? response.getMobile() : null;
                        VerifySmsController verifySmsController = (VerifySmsController) ControllerRouter.getController("verifySms");
                        // Example: safePhone empty with a wallet-balance controller shows the page
                        // with an empty mask. The same case without that flag but with
                        // isCbgCombinePay true goes to NoSmsCbgActivity. With both flags false it
                        // reports failure.
                        if (!TextUtils.isEmpty(safePhone) || (verifySmsController != null && verifySmsController.isCbgWalletBalancePay)) {
                            // quickPayId is null here because this branch runs only when none was
                            // given.
                            showSmsPage(safePhone, finalUuid, finalTitle, finalTips, finalIsVoice, null, finalBusinessType);
                        } else if (isCbgCombinePay) {
                            // This page hands over to NoSmsCbgActivity, which takes the uuid and
                            // the later exit handling.
                            NoSmsCbgActivity.start(VerifySmsActivity.this, finalUuid);
                            finish();
                        } else {
                            // With a controller the failure is FC1203 with a localized message.
                            // Without one, the SDK exit uses FC1204.
                            VerifySmsController baseController = (VerifySmsController) ControllerRouter.getController("verifySms");
                            if (baseController != null) {
                                baseController.deal(new BaseEvent("FC1203", getString(R.string.epaysdk_failed_no_safe_phone), VerifySmsActivity.this));
                            } else {
                                SdkExitKeeper.callExitFailed("FC1204", "SDK\u5185\u90e8\u51fa\u73b0\u9519\u8bef\u9000\u51fa");
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Used by both start paths. quickPayId is non-null only on the direct quick-pay path.
     */
    private void showSmsPage(String phoneMask, String uuid, String title, String tips, boolean isVoice, String quickPayId, String businessType) {
        // The account request can finish after the activity is gone, and a fragment must not be
        // committed then. It can also finish after the state was saved, so the page is added
        // allowing state loss, as LogicUtil adds it.
        if (isDestroyed()) {
            return;
        }
        // Full pages add the fragment into FRAGMENT_LAYOUT_ID so onBackPressed can find it there.
        // The overlay form is shown through LogicUtil.
        if (isFullPage) {
            getSupportFragmentManager().beginTransaction()
                    .add(FRAGMENT_LAYOUT_ID, VerifySmsFragment.newInstance(isFullPage, phoneMask, uuid, title, tips, isVoice, quickPayId, businessType))
                    .commitAllowingStateLoss();
        } else {
            LogicUtil.showFragmentInActivity(VerifySmsFragment.newInstance(isFullPage, phoneMask, uuid, title, tips, isVoice, quickPayId, businessType), this);
        }
    }
}
