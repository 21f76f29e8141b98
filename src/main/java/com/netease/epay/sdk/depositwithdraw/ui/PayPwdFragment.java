/*
 * Free-text ("long") payment password screen built on PayFragment. onCreateView inflates its own
 * layout, reuses initView, ties the done button to the password field and creates a
 * WithdrawPayPwdPresenter. Pressing done runs pay(), which disables the button, takes the MD5
 * digest of the typed text and passes only that digest to the presenter. payResponse lets the base
 * re-enable the button and then empties the field. Tapping the tips text opens the reset-password
 * flow.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.epay.sdk.base.simpleimpl.SimpleTextWatcher;
import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.util.DigestUtil;
import com.netease.epay.sdk.base.util.EditBindButtonUtil;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.view.CleanUpEditText;
import com.netease.epay.sdk.depositwithdraw.presenter.WithdrawPayPwdPresenter;
import com.netease.epay.sdk.wallet.R;

public class PayPwdFragment extends PayFragment implements View.OnClickListener, IPayLong, IFullScreenDialogFragment {
    private CleanUpEditText etInputPwd;
    private TextView tvForgetPwdTips;
    /**
     * This is separate from the base class's private IPayPresenter, and pay() uses only this one.
     */
    private IPayPwdPresenter presenter;


    public static PayPwdFragment getInstance() {
        return new PayPwdFragment();
    }

    @Override
    public MockDialogFragmentLayout onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.epaysdk_frag_dw_long_pwd, null);

        initView(view);

        etInputPwd = view.findViewById(R.id.et_paypwd_input_pwd);
        // initView must run before this line so that btnPay is already assigned when it is bound
        // to the input.
        new EditBindButtonUtil(btnPay).addEditText(etInputPwd);

        tvForgetPwdTips = view.findViewById(R.id.tvTips);
        tvForgetPwdTips.setOnClickListener(this);
        etInputPwd.addTextChangedListener(watcher);
        presenter = new WithdrawPayPwdPresenter(this);
        forceShowKeyboard(etInputPwd);
        return new MockDialogFragmentLayout(getActivity(), view);
    }

    @Override
    public void onClick(View v) {
        // super handles btn_done, which calls the pay() override below; this override adds the
        // forgot-password tips link.
        super.onClick(v);
        if (v.getId() == R.id.tvTips) {
            forgetPwdClick();
        }
    }

    TextWatcher watcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (etInputPwd != null) {
                // The clean-up icon appears only while the field holds text; a resource id of 0
                // removes the right drawable.
                etInputPwd.setCompoundDrawablesWithIntrinsicBounds(0, 0, TextUtils.isEmpty(s)?0:R.drawable.epaysdk_icon_cleanup,0);
            }
        }
    };

    @Override
    protected void pay() {
        String pwd = etInputPwd.getText().toString();
        // The button stays disabled, so repeated taps do nothing until payResponse re-enables it
        // through the base class.
        getView().findViewById(R.id.btn_done).setEnabled(false);
        String finalPwd = DigestUtil.getMD5(pwd);
        if (presenter != null) {
            presenter.pay(finalPwd);
        } else {
            ToastUtil.show(getActivity(), "出错了");
            ExceptionUtil.uploadSentry("EP0016_P");
        }

    }

    @Override
    public void payResponse(Boolean succ) {
        super.payResponse(succ);
        // The field is cleared after every response, since succ is not checked.
        etInputPwd.setText("");
    }

    public interface IPayPwdPresenter {
        void pay(String pwd);
    }
}
