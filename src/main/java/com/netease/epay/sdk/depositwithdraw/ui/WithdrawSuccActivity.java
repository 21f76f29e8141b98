/*
 * Success screen shown after a withdrawal. It reads withdrawId, totalAmount, handFee and
 * actualAmount from the intent. It shows the total, optional fee and actual-amount rows, and
 * details of the card at DepositWithdrawController.lastCheckIndex. The back arrow is hidden, and
 * both the done button and system back go through onBackPressed. That method passes a "000000"
 * BaseEvent, carrying withdrawId when present, to the "dw" controller, or calls
 * ExitUtil.successCallback if no such controller is registered.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.epay.sdk.ExitUtil;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.wallet.R;

import java.math.BigDecimal;

import org.json.JSONObject;

public class WithdrawSuccActivity extends SdkActivity implements View.OnClickListener {
    /**
     * Kept from the intent so that onBackPressed can attach it to the event.
     */
    private String withdrawId;

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_withdraw_succ);
        withdrawId = getIntent().getStringExtra("withdrawId");
        String totalAmount = getIntent().getStringExtra("totalAmount");
        if (TextUtils.isEmpty(totalAmount)) {
            // With no totalAmount extra, BaseData.orderAmount is used; for example, 100.00 shows
            // as "100.00元".
            totalAmount = String.valueOf(BaseData.orderAmount);
        }
        ((TextView) findViewById(R.id.tv_amount)).setText(totalAmount + "元");

        ViewGroup rlFeeAmount = (ViewGroup) findViewById(R.id.rlFeeAmount);
        ViewGroup rlActualAmount = (ViewGroup) findViewById(R.id.rlActualAmount);

        String handFee = getIntent().getStringExtra("handFee");
        // Fee rows are shown only for a parseable, positive fee
        boolean hasFee = false;
        if (!TextUtils.isEmpty(handFee)) {
            try {
                // For example, "2.50" gives hasFee true and "0.00" gives false. "abc" throws, is
                // reported as EP0019_P, and leaves hasFee false, so both rows are hidden.
                hasFee = new BigDecimal(handFee).compareTo(new BigDecimal(0)) > 0;
            } catch (Exception e) {
                ExceptionUtil.handleException(e, "EP0019_P");
            }
        }
        if (!hasFee) {
            rlFeeAmount.setVisibility(View.GONE);
            rlActualAmount.setVisibility(View.GONE);
        } else {
            rlFeeAmount.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvFeeAmount)).setText(handFee + "元");
            String actualAmount = getIntent().getStringExtra("actualAmount");
            // The actual-amount row appears only when that extra is non-empty, although its text
            // is set either way.
            rlActualAmount.setVisibility(TextUtils.isEmpty(actualAmount) ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.tvActualAmount)).setText(actualAmount + "元");
        }


        // INVISIBLE hides the arrow but keeps its layout space; the only exits are the done button
        // and system back.
        findViewById(R.id.ivBack).setVisibility(View.INVISIBLE);
        TextView tv_expectedtie = (TextView) findViewById(R.id.tv_expectedtime);
        TextView tv_bank_type = (TextView) findViewById(R.id.tv_bank_type);
        TextView tv_bank_info = (TextView) findViewById(R.id.tv_bank_info);
        // All four card fields read the index stored statically on DepositWithdrawController, so
        // they describe the card last chosen in that flow.
        tv_expectedtie.setText(Card.getSelectedCardFinishDesp(DepositWithdrawController.lastCheckIndex));
        tv_bank_type.setText(Card.getSelectedCardType(DepositWithdrawController.lastCheckIndex));
        tv_bank_info.setText(Card.getSelectedCardBankName(DepositWithdrawController.lastCheckIndex) + " " + Card.getSelectedCardTail(DepositWithdrawController.lastCheckIndex));
        findViewById(R.id.btn_withdraw_done).setOnClickListener(this);
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only btn_withdraw_done uses this listener, so any click here means done.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        DepositWithdrawController controller = (DepositWithdrawController) ControllerRouter.getController("dw");
        if (controller != null) {
            // The event is sent with code "000000" and this activity as its context. obj stays
            // null when the intent carried no withdrawId.
            BaseEvent event = new BaseEvent("000000", null, this);
            if (withdrawId != null) {
                JSONObject jsonObject = new JSONObject();
                LogicUtil.jsonPut(jsonObject,"withdrawId",withdrawId);
                event.obj = jsonObject;
            }
            controller.deal(event);
        } else {
            // When no "dw" controller is registered, the SDK exits through the success callback
            // instead.
            ExitUtil.successCallback();
        }
    }
}
