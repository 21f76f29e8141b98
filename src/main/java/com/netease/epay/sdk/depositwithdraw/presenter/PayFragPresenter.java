/*
 * Sends the deposit or withdraw request once the password page has collected its fields. The body
 * joins the business type, the BaseData.orderAmount set on the home screen, the card at
 * DepositWithdrawController.lastCheckIndex and the page's password fields. On success a deposit
 * tells the running dw controller, which ends the flow with "000000", and a withdraw opens its
 * success page with the answer's amounts. A failure is reported to the page with
 * payResponse(false).
 */
package com.netease.epay.sdk.depositwithdraw.presenter;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.depositwithdraw.model.WithdrawResult;
import com.netease.epay.sdk.depositwithdraw.ui.PayFragment;
import com.netease.epay.sdk.depositwithdraw.ui.WithdrawSuccActivity;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * Sends the deposit (deposit.htm) or the withdraw (withdraw.htm) of the amount with the chosen
 * card and the password that the page gives. A deposit ends the flow with "000000"; a withdraw
 * shows its result page.
 */
public class PayFragPresenter implements PayFragment.IPayPresenter {
    private final PayFragment fragment;

    public PayFragPresenter(PayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void sendPayRequest(JSONObject kvJsonContact) {
        // Any biz other than deposit is sent as a withdraw.
        final boolean deposit = CoreData.biz.type() == BizType.BIZ_DEPOSIT.type();
        JSONObject json = new JsonBuilder().addBizType().build();
        // toPlainString avoids exponent notation; for example, an amount held as 1E+2 is sent as
        // "100".
        LogicUtil.jsonPut(json, "amount", BaseData.orderAmount != null ? BaseData.orderAmount.toPlainString() : null);
        Card card = Card.getSelectedCard(DepositWithdrawController.lastCheckIndex);
        // With no chosen card the request carries neither card field.
        if (card != null) {
            LogicUtil.jsonPut(json, "quickPayId", card.getBankQuickPayId());
            LogicUtil.jsonPut(json, "cardNumber", card.cardNumber);
        }
        // The page's password fields, such as shortPayPwd, are added after the card fields.
        LogicUtil.jsonPutAll(json, kvJsonContact);
        HttpClient.startRequest(deposit ? "deposit.htm" : "withdraw.htm", json, false, fragment.getActivity(), new NetCallback<WithdrawResult>() {
            @Override
            public void success(FragmentActivity activity, WithdrawResult result) {
                fragment.payResponse(true);
                // Dismissed with state loss allowed, because the answer can arrive after the
                // activity has saved its state.
                fragment.dismissAllowingStateLoss();
                if (deposit) {
                    ToastUtil.show(activity, "充值成功");
                    // Looked up by route name; if dw is no longer running, the toast is the only
                    // outcome.
                    DepositWithdrawController controller = (DepositWithdrawController) ControllerRouter.getController("dw");
                    if (controller != null) {
                        controller.deal(new BaseEvent("000000", null, activity));
                    }
                } else {
                    Intent intent = new Intent(activity, WithdrawSuccActivity.class);
                    intent.putExtra("withdrawId", result.withdrawId);
                    intent.putExtra("totalAmount", result.totalAmount);
                    intent.putExtra("handFee", result.handFee);
                    intent.putExtra("actualAmount", result.actualAmount);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                // The default failure handling runs first, then the page is told the payment
                // failed.
                super.onUnhandledFail(activity, response);
                fragment.payResponse(false);
            }
        });
    }
}
