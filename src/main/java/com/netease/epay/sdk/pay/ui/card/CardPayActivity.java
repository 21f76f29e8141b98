/*
 * Runs the add-card payment flow. On creation it tags the pay sub-business type, registers a local
 * receiver for one-key add-card results and checks a sign-pay degrade rule. It then shows the
 * first add-card fragment while it queries retention and identity info and uploads device risk
 * info. A one-key result goes from the receiver into setShortPwd, which may run a
 * must-set-password presenter and then either saves a short pay password or moves on to
 * afterAddCard, which sends pay.htm or opens PayingActivity. Retention info fetched at start
 * decides whether exiting shows a retain dialog. The receiver and paySubBizType set during
 * creation are released in onDestroy.
 */
package com.netease.epay.sdk.pay.ui.card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.api.IDemotePage;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.hybrid.Hybrid;
import com.netease.epay.sdk.base.model.DemoteCfgData;
import com.netease.epay.sdk.base.model.QueryIdentityInfo;
import com.netease.epay.sdk.base.model.SupportCouponInfo;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.IParamsCallback;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.qconfig.ConfigQuery;
import com.netease.epay.sdk.base.qconfig.PayCardConfig;
import com.netease.epay.sdk.base.risk_info.RiskInfo;
import com.netease.epay.sdk.base.simpleimpl.TwoBtnFragCallback;
import com.netease.epay.sdk.base.ui.FragmentLayoutActivity;
import com.netease.epay.sdk.base.ui.IAddCardPage;
import com.netease.epay.sdk.base.ui.WebViewDialogActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.RedirectHandler;
import com.netease.epay.sdk.base.util.RedirectHandlerImpl;
import com.netease.epay.sdk.base_card.biz.IShortPwdConfig;
import com.netease.epay.sdk.base_card.biz.SyncOwnedCardsHelper;
import com.netease.epay.sdk.base_card.model.QueryRetentionInfos;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsAuthPresenter;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsConfirmPresenter;
import com.netease.epay.sdk.base_card.ui.AddCard1Fragment;
import com.netease.epay.sdk.base_card.ui.AddCardDialogActivity;
import com.netease.epay.sdk.base_card.ui.AddCardFragment;
import com.netease.epay.sdk.base_card.ui.CardRetainDialogFragment;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsAuthDialogFragment;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsConfirmDialogFragment;
import com.netease.epay.sdk.base_pay.PayData;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.DATrackUtil;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.pay.PayController;
import com.netease.epay.sdk.pay.R;
import com.netease.epay.sdk.pay.biz.PayCardBankDetailHelper;
import com.netease.epay.sdk.pay.hybrid.OneKeyAddCardPayHandler;
import com.netease.epay.sdk.pay.ui.PayingActivity;
import com.netease.epay.sdk.together.SetPwdNetCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPayActivity extends FragmentLayoutActivity implements RedirectHandler, IShortPwdConfig, IDemotePage, IAddCardPage, SyncOwnedCardsHelper.IPresenterProvider {
    public static final String INTENT_KEY_TYPE = "type";
    public static final String INTENT_KEY_RE_ENTER = "reEnter";
    /**
     * Add-card mode read from the intent extra "type", default 0. The value 8 marks a resign-card
     * pay. setAddCardType can change it later, and getFirstFragment reads it at call time.
     */
    private int type;

    /**
     * When true, exitNotify returns without notifying the pay controller.
     */
    private boolean isFromPayChooser = false;

    /**
     * Sends the four listed redirect codes to PayAddCard1Fragment. Every other code maps to null,
     * which leaves the decision to RedirectHandlerImpl.
     */
    private RedirectHandler redirectHandler = new RedirectHandlerImpl(this) {
        @Override
        protected Class getRedirectPageByCode(String redirectCode) {
            switch (redirectCode) {
                case "016003":
                case "016072":
                case "016073":
                case "017004":
                    return PayAddCard1Fragment.class;
                default:
                    return null;
            }

        }
    };

    @Override
    public void handleRedirect(String code, String goToPage) {
        // Tracks the suggest action before delegating, so each redirect is recorded even if the
        // handler then does nothing.
        DATrackUtil.trackSuggestActionOccur("triggerSuggestAction", code, goToPage);
        redirectHandler.handleRedirect(code, goToPage);
    }

    @Override
    public boolean isRedirectOccur(String redirectCode) {
        return redirectHandler.isRedirectOccur(redirectCode);
    }

    @Override
    protected boolean shouldLockScreenOrientation() {
        // Returns false, so this activity does not lock the screen orientation.
        return false;
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null) {
            // When both bankId and bankStyleId are empty the flow counts as a plain add-card pay.
            // If either one is set, a specific card was targeted and it counts as
            // addTargetCardPay.
            if (TextUtils.isEmpty(controller.bankId) && TextUtils.isEmpty(controller.bankStyleId)) {
                PayData.paySubBizType = "addCardPay";
            } else if (!TextUtils.isEmpty(controller.bankId) || !TextUtils.isEmpty(controller.bankStyleId)) {
                PayData.paySubBizType = "addTargetCardPay";
            }
        }
        setContentView(R.layout.epaysdk_actv_full_fragment);
        type = getIntent().getIntExtra(INTENT_KEY_TYPE, 0);
        isFromPayChooser = getIntent().getBooleanExtra("IS_FROM_PAY_CHOOSER", false);
        // Add handler to receive the one-click add card pay results
        Hybrid.addHandlerType("oneKeyAddCardResult", OneKeyAddCardPayHandler.class);
        // The receiver must be registered before any fragment can start the one-key flow. It is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_one_key_add_card_finish");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(oneKeyAddCardFinishReceiver, filter);

        if (BaseData.sCfgData != null) {
            DemoteCfgData.RuleResult ruleResult = BaseData.sCfgData.signPayDegrade;
            if (ruleResult != null) {
                // Copies the current order id onto the rule so that processing the rule can refer
                // to this order.
                ruleResult.orderId = BaseData.getBus().orderId;
            }
            //signPayDegrade命中时不调用setContentFragment，初始界面不会显示。
            if (DemoteCfgData.processRuleResult(this, ruleResult)) {
                return;
            }
        }
        // The three queries run only when the degrade rule did not end creation, and they run
        // alongside the fragment that is already shown.
        setFirstContentFragment();
        queryRetentionInfo();
        // 查询身份信息
        queryIdentityInfo();
        uploadRiskInfo();
    }

    @Override
    public Fragment getFirstFragment() {
        // Resign-card pay (type 8) starts with PayAddCard1Fragment. Every other type starts with
        // PayAddCardFragment.
        if (isResignCardPay()) {
            return new PayAddCard1Fragment();
        } else {
            return new PayAddCardFragment();
        }
    }

    /**
     * Returns the "reEnter" intent extra. It is false when the intent or the extra is absent.
     * interceptExit uses it to finish quietly instead of calling realExit.
     */
    public boolean isReEnter() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getBooleanExtra(INTENT_KEY_RE_ENTER, false);
        }
        return false;
    }

    private void setFirstContentFragment() {
        setContentFragment(getFirstFragment());
    }

    public boolean isResignCardPay() {
        return type == 8;
    }

    /**
     * Turns the one-key add-card finish broadcast into setShortPwd. Missing extras pass null,
     * which only closes the add-card dialogs.
     */
    private BroadcastReceiver oneKeyAddCardFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                setShortPwd(intent.getExtras().getString("quickPayId"));
            } else {
                setShortPwd(null);
            }
        }
    };

    /**
     * Filled asynchronously by queryRetentionInfo. Until that response arrives, or if it fails,
     * interceptExit exits immediately without a retain dialog.
     */
    private QueryRetentionInfos retentionInfos = null;

    /**
     * When retention info exists, the exit depends on the current fragment. AddCardFragment shows
     * a retain dialog, AddCard1Fragment finishes or exits, and any other fragment leaves the exit
     * unhandled.
     */
    @Override
    public void interceptExit() {
        if (retentionInfos == null || retentionInfos.retentionInfos == null) {
            realExit();
        } else {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof AddCardFragment) {
                // The retain dialog lets the user jump to the one-key bank list, open the
                // query-card guide when a URL is configured, or really exit. onAddCard does
                // nothing.
                AddCardDialogActivity.startActivity(this, CardRetainDialogFragment.newInstance(new CardRetainDialogFragment.Callback() {
                    @Override
                    public void onOneKeyBind() {
                        ((AddCardFragment) fragment).jumpToOneKeyAddCardBankList();
                    }

                    @Override
                    public void onQueryCard() {
                        if (!TextUtils.isEmpty(BaseData.queryCardGuideUrl)) {
                            WebViewDialogActivity.startActivity(CardPayActivity.this, BaseData.queryCardGuideUrl);
                        }
                    }

                    @Override
                    public void onExit() {
                        realExit();
                    }

                    @Override
                    public void onAddCard() {

                    }
                }, retentionInfos.toString()));
            }
            if (fragment instanceof AddCard1Fragment) {
                if (isReEnter()) {
                    // On a re-entered page the chosen pay method is cleared and only this activity
                    // finishes, so the payment is not exited as a whole.
                    PayData.nowPayChooser = null;
                    finish();
                } else {
                    realExit();
                }
            }
        }
    }

    /*
     * Jump to the card bank detail page
     * */
    public void jumpToOneClickAddCardDetail(SupportAddBank bank) {
        // Clear identityInfo when the user is not identified
        if (BaseData.identityInfo != null && !BaseData.identityInfo.identified) {
            // Drops identity info for an unidentified user so the detail page does not use it.
            // Identified info is kept.
            BaseData.identityInfo = null;
        }
        // The bank is passed to the detail helper in its toString serialized form.
        new PayCardBankDetailHelper().jumpToCardBankDetail(this, bank.toString());
    }

    /**
     * Called after a password step. A non-empty getShortPayPwd() value is saved as shortPayPwd
     * before paying.
     */
    private void addCardPayNextStep(String quickPayId) {
        // Reached from the presenter's addCardNextStep once the password step is done.
        String shortPayPwd = null;
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null) {
            shortPayPwd = controller.getShortPayPwd();
        }
        //if a short pay password exists, save it first
        if (!TextUtils.isEmpty(shortPayPwd)) {
            JSONObject jsonObject = new JsonBuilder()
                    .build();
            LogicUtil.jsonPut(jsonObject, "shortPayPwd", shortPayPwd);
            LogicUtil.jsonPut(jsonObject, "shortPwdEncodeFactor", LogicUtil.getFactor(ControllerRouter.getTopBus()));
            // The short password is saved before paying. If the callback reports a forgotten
            // password, the flow goes to afterAddCard, which may still send pay.htm with the
            // quickPayId.
            HttpClient.startRequest("set_short_pay_pwd.htm", jsonObject, false, this, new SetPwdNetCallBack(this) {
                @Override
                protected void goNextStep(boolean hasForget) {
                    if (!hasForget) {
                        PayingActivity.startActivity(CardPayActivity.this);
                        CardPayActivity.this.finish();
                    } else {
                        afterAddCard(quickPayId);
                    }
                }
            });
        } else {
            // With no short password to save, the flow goes straight to the paying page and this
            // activity closes.
            PayingActivity.startActivity(this);
            CardPayActivity.this.finish();
        }
    }

    public void setAddCardType(int type) {
        this.type = type;
    }

    /**
     * Stores quickPayId on the pay controller for the later steps. A direct pay.htm is sent only
     * when quickPayId is non-empty and the one-key add-card pay config exists and is open.
     * Otherwise PayingActivity takes over.
     */
    private void afterAddCard(String quickPayId) {
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null) {
            controller.quickPayId = quickPayId;
        }

        boolean canQuickBind = false;
        PayCardConfig payCardConfig = PayCardConfig.query();
        if (!TextUtils.isEmpty(quickPayId) && payCardConfig.oneKeyAddCardPay != null && payCardConfig.oneKeyAddCardPay.isOpen(CardPayActivity.this)) {
            canQuickBind = true;
        }

        if (canQuickBind) {
            sendPayRequest(quickPayId);
        } else {
            PayingActivity.startActivity(this);
            finish();
        }
    }

    /**
     * Builds a gate sign pay request for the bound quick-pay card with challengeType "none", so no
     * further challenge is requested.
     */
    final void sendPayRequest(String quickPayId) {
        JSONObject jsonObject = new JsonBuilder()
                .addBizType()
                .build();

        LogicUtil.jsonPut(jsonObject, "quickPayId", quickPayId);
        LogicUtil.jsonPut(jsonObject, "challengeType", "none");
        LogicUtil.jsonPut(jsonObject, "payType", "gateSignPay");
        // Sets bizType explicitly to "order" after the builder's addBizType call.
        LogicUtil.jsonPut(jsonObject, "bizType", "order");
        LogicUtil.jsonPut(jsonObject, "payMethod", "quickpay");

        PayController.addPasswordFreePayInfo(jsonObject);

        // Adds the coupon of the selected pay card by its type. REALTIME becomes promotionId,
        // VOUCHER becomes voucherId, and HONGBAO joins every id with commas, so [a, b, c] becomes
        // "a,b,c". Other types add nothing.
        if (SupportAddBank.payCard != null && SupportAddBank.payCard.couponInfo != null) {
            SupportCouponInfo couponInfo = SupportAddBank.payCard.couponInfo;
            if ("REALTIME".equals(couponInfo.couponType)) {
                LogicUtil.jsonPut(jsonObject, "promotionId", couponInfo.id);
            } else if ("VOUCHER".equals(couponInfo.couponType)) {
                LogicUtil.jsonPut(jsonObject, "voucherId", couponInfo.id);
            } else if ("HONGBAO".equals(couponInfo.couponType)) {
                if (couponInfo.couponIdList != null) {
                    StringBuilder hongbaos = new StringBuilder();
                    for (int i = 0; i < couponInfo.couponIdList.size(); i++) {
                        hongbaos.append(couponInfo.couponIdList.get(i));
                        if (i < couponInfo.couponIdList.size() - 1) {
                            hongbaos.append(",");
                        }
                    }
                    LogicUtil.jsonPut(jsonObject, "hongbaoIds", hongbaos.toString());
                }
            }
        }

        HttpClient.startRequest("pay.htm", jsonObject, false, this, new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object response) {
                // Success and handled failure both end in PayingActivity, which shows the result.
                PayingActivity.startActivity(activity);
                finish();
            }

            @Override
            public void fail(FragmentActivity activity, NewBaseResponse response) {
                PayingActivity.startActivity(activity);
                finish();
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                String retcode = response.retcode;
                // Code -7402 opens a two-button dialog whose right button starts face verification
                // and retries the pay.
                if ("-7402".equals(retcode)) {
                    getVerifyDialog(new FaceVerifyTwoBtnCallback(activity, response))
                            .show(getSupportFragmentManager(), "promotergNotice");
                } else {

                    // Without a quickPayId there is nothing to hand to the paying page, so the
                    // user returns to the previous fragment instead.
                    if (TextUtils.isEmpty(quickPayId)) {
                        // Go directly back from the current page
                        backFromCurrentFragment();
                    } else {
                        PayingActivity.startActivity(activity);
                        CardPayActivity.this.finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration and the paySubBizType tagging done in onCreateSdkActivity.
        LocalBroadcastManager.getInstance(CardPayActivity.this).unregisterReceiver(oneKeyAddCardFinishReceiver);
        PayData.paySubBizType = null;
    }


    @Override
    public void setShortPwd(final String quickPayId) {
        // Closes any open add-card dialog activities above AddCardDialogActivity before the flow
        // continues. This also happens when quickPayId is empty.
        if (FrameworkActivityManager.getInstance().isExistTargetClass(AddCardDialogActivity.class)) {
            FrameworkActivityManager.getInstance().popAndFinishAboveTargetClass(AddCardDialogActivity.class);
        }
        if (TextUtils.isEmpty(quickPayId)) {
            return;
        }
        // The presenter's addCardNextStep goes on with saving the short password and paying. A
        // failed password setup goes to the paying page instead of running the presenter's default
        // follow-up.
        AddCardMustSetPwdPresenter presenter = new AddCardMustSetPwdPresenter() {
            @Override
            protected void addCardNextStep() {
                super.addCardNextStep();
                addCardPayNextStep(quickPayId);
            }

            @Override
            protected void afterSetPwd(ControllerResult controllerResult) {
                if (!controllerResult.isSuccess) {
                    PayingActivity.startActivity(CardPayActivity.this);
                    CardPayActivity.this.finish();
                } else {
                    super.afterSetPwd(controllerResult);
                }
            }
        };

        // If the presenter takes over (a password must be set), the flow continues through its
        // callbacks. Otherwise it moves on directly.
        if (presenter.preSignPayCard(this)) {
            return;
        } else {
            afterAddCard(quickPayId);
        }
    }


    @Override
    public void back(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // On PayAddCard3Fragment, back first asks for confirmation so the pending auth code step
        // is not dropped by accident.
        if (fragment instanceof PayAddCard3Fragment) {
            showAuthCodeExitDialog(view);
        } else {
            super.back(view);
        }
    }

    @Override
    public void gotoH5(String path) {
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null) {
            controller.gotoH5(this, path);
        }
    }

    public void queryIdentityInfo() {
        JSONObject jsonObject = new JsonBuilder()
                .addBizType()
                .build();
        // On success the identity info is stored globally. The sync-owned-cards dialog is offered
        // only if the user is identified and AddCardFragment is still showing. Unhandled failures
        // are ignored.
        HttpClient.startRequest("query_identity_info.htm", jsonObject, false, this, new NetCallback<QueryIdentityInfo>() {
            @Override
            public void success(FragmentActivity activity, QueryIdentityInfo response) {
                // store identity info
                BaseData.queryIdentityInfo = response;
                // An identified user may first add a card that a bank holds under the identity.
                if (response.identified && getCurrentFragment() instanceof AddCardFragment) {
                    SyncOwnedCardsAuthDialogFragment.getInstance(response).show(getSupportFragmentManager(), "syncOwnedCardsAuth");
                }
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
            }
        }, false);
    }

    private void queryRetentionInfo() {
        JSONObject jsonObject = new JsonBuilder()
                .addBizType()
                .build();
        // payType is added only for the "preAuth" pay type.
        if("preAuth".equals(BaseData.payType)){
            LogicUtil.jsonPut(jsonObject,"payType", BaseData.payType);
        }
        HttpClient.startRequest("query_retention_info.htm", jsonObject, false, this, new NetCallback<QueryRetentionInfos>() {
            @Override
            public void success(FragmentActivity activity, QueryRetentionInfos response) {
                retentionInfos = response;
            }
        }, false);
    }

    private void uploadRiskInfo() {
        // Risk info upload is skipped only when the remote switch reads exactly "OFF".
        if ("OFF".equals(ConfigQuery.getInstance().query("epaysdk_aos_risk_info_switch"))) {
            return;
        }
        HttpClient.startRequest("upload_risk_info.htm", new IParamsCallback() {
            @Override
            public JSONObject getJsonObject() {
                // The body is built inside the params callback, which HttpClient calls to obtain
                // it. The device risk JSON is tagged with type "DeviceExtraInfo".
                RiskInfo riskInfo = RiskInfo.createRiskInfo(CardPayActivity.this);
                JSONObject jsonObject = new JsonBuilder()
                        .build();
                try {
                    JSONObject riskInfoJson = riskInfo.toJson();
                    if (riskInfoJson != null) {
                        riskInfoJson.put("type", "DeviceExtraInfo");
                        jsonObject.put("riskInfo", riskInfoJson);
                    }
                } catch (JSONException e) {
                    // On a JSON error the failure is reported and the request is still sent
                    // without riskInfo.
                    ExceptionUtil.handleException(e, "EP1931");
                }
                return jsonObject;
            }
        }, false, null, new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object response) {
            }
        }, 0);
    }


    private void showAuthCodeExitDialog(View view) {
        getExitTwiceConfirmDialog(new TwoBtnFragCallback() {
            @Override
            public String getMsg() {
                return getString(R.string.epaysdk_auth_code_exit_warming);
            }

            @Override
            public String getLeft() {
                return getString(R.string.epaysdk_exit);
            }

            @Override
            public String getRight() {
                return getString(R.string.epaysdk_auth_code_continue_text);
            }

            @Override
            public void leftClick() {
                // Calls the superclass back directly so this class's back override does not show
                // the dialog again.
                CardPayActivity.super.back(view);
            }

            @Override
            public void rightClick() {
            }
        }).show(getSupportFragmentManager(), "exitConfirm");
    }

    /**
     * Supplies the pay-specific presenters for the two sync-owned-cards dialogs.
     */
    @Override
    public SyncOwnedCardsConfirmPresenter getPresenter(SyncOwnedCardsConfirmDialogFragment fragment) {
        return new PaySyncOwnedCardsConfirmPresenter(fragment);
    }

    @Override
    public SyncOwnedCardsAuthPresenter getPresenter(SyncOwnedCardsAuthDialogFragment fragment) {
        return new PaySyncOwnedCardsAuthPresenter(fragment);
    }

    @Override
    public void exitNotify(ErrorConstant.CUSTOM_CODE code) {
        if (isFromPayChooser) {
            return;
        }
        PayController controller = (PayController) ControllerRouter.getController("pay");
        // Notifies the controller only when it exists and the flow is neither an auto-pop checkout
        // nor a scan pay.
        if (controller != null && !controller.shouldAutoPopCheckoutPage() && !controller.isScanPay()) {
            controller.deal(new BaseEvent(code, CardPayActivity.this));
        }
    }

}
