/*
 * Base screen for the phone-number change flow. On create it builds a presenter of the subclass's
 * generic type by reflection, before the superclass onCreate runs, and it releases that presenter
 * on destroy. Results leave the screen through deal, which finishes it, attaches it to the event
 * and hands the event to the controller registered as "modifyPhone". showCustomerServiceDialog
 * offers cancel or an online customer service web page; on a transparent page and with any code
 * except "FC0000", either button also ends the flow through deal.
 */
package com.netease.epay.sdk.rephone.ui;

import android.os.Bundle;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.qconfig.ConfigQuery;
import com.netease.epay.sdk.base.qconfig.StaticUrlsConfig;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.rephone.ModifyPhoneController;
import com.netease.epay.sdk.rephone.R;
import com.netease.epay.sdk.rephone.presenter.AbsPresenter;

import java.lang.reflect.ParameterizedType;

/**
 * description: 换号流程的父类
 */
public abstract class AbsChangePhoneActivity<P extends AbsPresenter> extends SdkActivity {
    /**
     * Set by createPresenter and cleared in onDestroy; it stays null if reflective creation fails.
     */
    P presenter;
    static final String SHOW_CUSTOMER_SERVICE_DIALOG = "showCustomerServiceDialog";


    // 通过反射按泛型参数创建presenter
    protected void createPresenter() {
        try {
            // Works only when the runtime class directly extends this class with a concrete type
            // argument. For BindNewPhoneActivity the generic superclass is
            // AbsChangePhoneActivity<BindNewPhonePresenter>, so index 0 is BindNewPhonePresenter.
            // A deeper subclass gets a plain Class here, the cast throws, and the exception is
            // caught below.
            Class cl = (Class) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            // The presenter needs a public constructor whose parameter type is exactly the
            // concrete activity class, because getConstructor matches parameter types exactly.
            Object object = cl.getConstructor(this.getClass()).newInstance(this);
            if (object.getClass().isAssignableFrom(cl)) {
                presenter = (P) cl.cast(object);
            }
        } catch (Exception e) {
            // Any reflection failure is reported under this code and swallowed, so the screen
            // continues with presenter still null.
            ExceptionUtil.handleException(e, "EP0022_P");
        }
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    /**
     * Returns true in subclasses that show no content of their own; the customer service dialog
     * then ends the flow from either button.
     */
    public boolean transparentPage() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the presenter already exists for any setup that the
        // superclass's onCreate triggers.
        createPresenter();
        super.onCreate(savedInstanceState);
    }

    public void deal(BaseEvent event) {
        // The screen is already finishing when the controller receives it through event.activity.
        // If no "modifyPhone" controller is registered, the event is dropped.
        finish();
        event.activity = this;
        ModifyPhoneController controller = (ModifyPhoneController) ControllerRouter.getController("modifyPhone");
        if (controller != null) {
            controller.deal(event);
        }
    }

    void failedOnInvalidateControllerParam() {
        deal(new BaseEvent("FC1905", "参数非法"));
    }

    public void showCustomerServiceDialog(final String errorCode,final String errorMsg) {
        final String msg = getString(R.string.epaysdk_password_phone_warn);
        TwoButtonMessageFragment fragment  = TwoButtonMessageFragment.getInstance(new TwoButtonMessageFragment.ITwoBtnFragCallback() {
            @Override
            public String getCode() {
                return errorCode;
            }

            @Override
            public String getMsg() {
                return msg;
            }

            @Override
            public String getLeft() {
                return getString(R.string.epaysdk_cancel);
            }

            @Override
            public void leftClick() {
                // For "FC0000", or on a page with its own content, cancel only closes the dialog
                // and the user stays on the screen.
                if (transparentPage() && !"FC0000".equals(errorCode)) {
                    deal(new BaseEvent(errorCode, errorMsg));
                }
            }

            @Override
            public String getRight() {
                return "在线客服";
            }

            @Override
            public void rightClick() {
                StaticUrlsConfig configuration = new StaticUrlsConfig();
                // Fills configuration from the "epaysdk_static_urls" config; the literal URL below
                // is used when it has no "qykfUrl" entry.
                ConfigQuery.getInstance().queryCfg("epaysdk_static_urls", configuration);
                String url = configuration.queryUrl("qykfUrl", "https://help.example/qiyu/index.html");
                WebViewActivity.launch(AbsChangePhoneActivity.this, url);
                // The web page is launched before deal finishes this activity, so the customer
                // service page still opens.
                if (transparentPage() && !"FC0000".equals(errorCode)) {
                    deal(new BaseEvent(errorCode, errorMsg));
                }
            }
        });
        fragment.show(getSupportFragmentManager(), SHOW_CUSTOMER_SERVICE_DIALOG);
    }

    public void showToast(String msg) {
        ToastUtil.show(this, msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because presenter creation may have failed; nulling it drops the reference after
        // release.
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
    }
}
