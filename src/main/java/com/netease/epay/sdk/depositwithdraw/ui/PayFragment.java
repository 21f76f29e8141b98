/*
 * Base screen for entering the payment password in the deposit and withdraw flows. initView wires
 * up the done button, relabelled "付款", the title-bar close action and the order-amount label, and
 * a click on the done button calls pay(). This class leaves pay() empty for subclasses to fill in.
 * onAttach creates a PayFragPresenter so that onPay can forward a JSON payload. payResponse
 * re-enables the button once a request has returned. forgetPwdClick routes to the reset-password
 * flow and restarts DWTransparentActivity when that flow succeeds.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.presenter.PayFragPresenter;
import com.netease.epay.sdk.wallet.R;

import java.math.BigDecimal;

import org.json.JSONObject;

public class PayFragment extends SdkFragment implements View.OnClickListener, IPay {
    Button btnPay;
    private IPayPresenter presenter;

    public interface IPayPresenter {
        void sendPayRequest(JSONObject kvJsonContact);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter is created on attach, so calling onPay before the fragment is attached
        // takes the toast-and-report branch.
        presenter = new PayFragPresenter(this);
    }

    void initView(View view) {
        // Layouts without btn_done leave btnPay null, which is why payResponse checks it before
        // use.
        if (view.findViewById(R.id.btn_done) != null) {
            btnPay = view.findViewById(R.id.btn_done);
            btnPay.setOnClickListener(this);
            btnPay.setText("付款");
        }
        if (view.findViewById(R.id.ftb) != null) {
            FragmentTitleBar fragmentTitleBar = (FragmentTitleBar) view.findViewById(R.id.ftb);
            fragmentTitleBar.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }
        TextView tvDepositWithdrawAmount = (TextView) view.findViewById(R.id.tv_deposit_withdraw_amount);
        if (tvDepositWithdrawAmount != null) {
            // When orderAmount is null the label is hidden instead of showing empty or placeholder
            // text.
            if (BaseData.orderAmount != null) {
                tvDepositWithdrawAmount.setText(BaseData.orderAmount.toString());
            } else {
                tvDepositWithdrawAmount.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done) {
            pay();
        }
    }

    public void onPay(JSONObject kvJsonContact) {
        if (presenter != null) {
            presenter.sendPayRequest(kvJsonContact);
        } else {
            // Nothing is sent in this case; the user sees a toast and code EP0015_P is reported.
            ToastUtil.show(getActivity(), "出错了");
            ExceptionUtil.uploadSentry("EP0015_P");
        }
    }

    @Override
    public void payResponse(Boolean succ) {
        if (btnPay != null) {
            // A subclass may disable the button when it submits (PayPwdFragment does), and this
            // turns it back on whatever succ is.
            btnPay.setEnabled(true);
        }
    }

    // Overridden by subclasses to submit the entered password
    void pay() { }

    void forgetPwdClick() {
        ControllerRouter.route("resetPwd", getActivity(), ControllerJsonBuilder.getResetPwdJson(false, 1), new ControllerCallback() {
            @Override
            public void dealResult(ControllerResult result) {
                if(result.isSuccess) {
                    // The activity is finished first and then used as the context for launching
                    // DWTransparentActivity with a null argument.
                    getActivity().finish();
                    DWTransparentActivity.startActivity(getActivity(),null);
                }

            }
        });
    }
}
