/*
 * Shows an online-bank payment page in a web fragment. The page URL comes from the launch intent
 * or, if that is empty, from a server request by bank id. In that case getFirstFragment returns
 * null, and the fragment is set later, once the request succeeds. When isChantEwalletPay is set,
 * the combination order is queried first and the URL is requested only after that query succeeds.
 * Failures go to the controller, and a missing controller ends the SDK flow with a failure
 * callback.
 */
package com.netease.epay.sdk.pay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.ExitUtil;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.hybrid.Hybrid;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base_pay.PayData;
import com.netease.epay.sdk.base_pay.biz.QueryCombinationEpayOrder;
import com.netease.epay.sdk.base_pay.model.H5BankUrl;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.pay.H5OnLineBankController;
import com.netease.epay.sdk.pay.hybrid.H5BankPayResultHandler;

import org.json.JSONObject;

public class H5OnLineBankPayActivity extends WebActivity {
    public final static String H5EBANKURL = "h5BankUrl";
    private String postUrl;

    /**
     * The URL travels as an intent extra that onCreateSdkActivity reads back into postUrl; a null
     * URL makes the activity look it up from the server instead.
     */
    public static void Launch(Context context, String postUrl) {
        Intent intent = new Intent(context, H5OnLineBankPayActivity.class);
        intent.putExtra(H5EBANKURL, postUrl);
        context.startActivity(intent);
    }

    private void queryUrlByBankId(H5OnLineBankController controller, String bankId) {
        JSONObject reqData = new JsonBuilder().build();
        LogicUtil.jsonPut(reqData, "bankId", bankId);

        // On success the URL is cached in postUrl and the fragment is built from it; returning
        // true from parseFailureBySelf marks server failures as handled here, after they are
        // passed to the controller.
        HttpClient.startRequest("query_H5_ebank_url.htm", reqData, false, this, new NetCallback<H5BankUrl>() {
            @Override
            public boolean parseFailureBySelf(NewBaseResponse baseResponse) {
                controller.deal(new BaseEvent(baseResponse, null));
                return true;
            }

            @Override
            public void success(FragmentActivity activity, H5BankUrl result) {
                if (!TextUtils.isEmpty(result.h5EbankUrl)) {
                    postUrl = result.h5EbankUrl;
                    H5OnLineBankPayActivity.this.setContentFragment(OnLineBackingPayFragment.newInstance(true, postUrl, PayData.mainOrderId));
                } else {
                    controller.deal(new BaseEvent("FC1004", "服务器返回数据有误"));
                }
            }
        });
    }

    //专门有个getUrl,在需要合并支付时有独立逻辑
    public void getUrl(H5OnLineBankPayActivity activity) {
        // 先去取controller
        final H5OnLineBankController controller = (H5OnLineBankController) ControllerRouter.getController("h5onlinebank");
        // Without the controller there is nowhere to send results, so the whole SDK flow is ended
        // with a failure callback.
        if (controller == null) {
            ExceptionUtil.uploadSentry("EP1935_P", "H5OnLineBankController is null");
            ExitUtil.failCallback("FC1002", "SDK内部出现错误退出");
            return;
        }

        // Combined payments must have the combination order queried first; only its success
        // triggers the bank URL request, and its failure goes to the controller with this
        // activity.
        if (controller.isChantEwalletPay) {
            new QueryCombinationEpayOrder() {
                @Override
                protected void querySuccess() {
                    queryUrlByBankId(controller, controller.bankId);
                }

                @Override
                protected void queryFailed(NewBaseResponse baseResponse) {
                    controller.deal(new BaseEvent(baseResponse, activity));
                }
            }.query(null, controller);
        } else {//直接银行支付
            queryUrlByBankId(controller, controller.bankId);
        }
    }

    @Override
    public Fragment getFirstFragment() {
        // Returning null leaves the content empty until queryUrlByBankId sets the fragment
        // asynchronously.
        if (TextUtils.isEmpty(postUrl)) {
            getUrl(this);
            return null;
        }
        return OnLineBackingPayFragment.newInstance(true, postUrl, PayData.mainOrderId);
    }

    public static class OnLineBackingPayFragment extends WebPayFullFragment {

        /**
         * The URL, title flag and main order id are passed as fragment arguments, so they survive
         * fragment re-creation.
         */
        public static OnLineBackingPayFragment newInstance(boolean isNeedTitle, String postUrl, String mainOrderId) {
            OnLineBackingPayFragment fragment = new OnLineBackingPayFragment();
            Bundle args = new Bundle();
            args.putString("WebView_postUrl", postUrl);
            args.putBoolean("WebView_isNeedTitle", isNeedTitle);
            args.putString("WebActivity_main_orderId", mainOrderId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Matches the controller name that getUrl looks up.
         */
        @Override
        public String getType() {
            return "h5onlinebank";
        }
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        if (getIntent() != null)
            postUrl = this.getIntent().getStringExtra(H5EBANKURL);

        // Maps the page-side name cyberBankPayResult to H5BankPayResultHandler, so result messages
        // from the bank page are handled by that class.
        Hybrid.addHandlerType("cyberBankPayResult", H5BankPayResultHandler.class);
        super.onCreateSdkActivity(savedInstanceState);
    }

    @Override
    protected boolean shouldLockScreenOrientation() {
        // Orientation is locked only when the URL contains the marker epaySdkScreenOrientation; a
        // null or empty URL, as before the server lookup, leaves it unlocked.
        return !TextUtils.isEmpty(postUrl) && postUrl.contains("epaySdkScreenOrientation");
    }
}
