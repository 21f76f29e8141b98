/*
 * Grid-style short payment password screen built on PayFragment. onCreateView inflates the grid
 * layout, reuses initView, listens for password changes and chooses a deposit or withdraw
 * presenter from CoreData.biz. Submission happens only when the grid reports full length; the
 * inherited pay() stays empty here, so the done button does not submit. payResponse clears the
 * grid without calling the base version.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base.view.gridpwd.EpaySdkPasswordChangedListener;
import com.netease.epay.sdk.base.view.gridpwd.GridPasswordView;
import com.netease.epay.sdk.depositwithdraw.presenter.DepositPayShortyPresenter;
import com.netease.epay.sdk.depositwithdraw.presenter.WithdrawPayShortyPresenter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.wallet.R;

public class PayShortyFragment extends PayFragment implements View.OnClickListener, IFullScreenDialogFragment, IPayShort {
    private GridPasswordView etPwd;
    private IPayShortyPresenter presenter;

    public static PayShortyFragment getInstance() {
        return new PayShortyFragment();
    }

    @Override
    public MockDialogFragmentLayout onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.epaysdk_frag_dw_shorty, null);

        initView(view);

        etPwd = view.findViewById(R.id.et_payshorty_pwd);
        etPwd.setOnPasswordChangedListener(pwdListener);
        // The soft keyboard opens automatically only in portrait; in landscape the user must tap
        // the grid.
        if (!UiUtil.isLandScape(getResources())) {
            etPwd.showKeyBoard();
        }

        view.findViewById(R.id.tvForgetPwd).setOnClickListener(this);
        // Only the deposit type gets DepositPayShortyPresenter, and every other biz type uses the
        // withdraw presenter.
        if (CoreData.biz.type() == BizType.BIZ_DEPOSIT.type()) {
            presenter = new DepositPayShortyPresenter(this);
        } else {
            presenter = new WithdrawPayShortyPresenter(this);
        }


        return new MockDialogFragmentLayout(getActivity(), view);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tvForgetPwd) {
            forgetPwdClick();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // etPwd can still be null if the configuration changes before onCreateView runs; the grid
        // is told about the rotation only when orientation locking applies.
        if (UiUtil.shouldLockScreenOrientation(getActivity()) && etPwd != null) {
            etPwd.screenOrientationChange();
        }
    }


    EpaySdkPasswordChangedListener pwdListener=new EpaySdkPasswordChangedListener() {
        @Override
        public void onPwdChanged(boolean maxlen, String pwd) {
            // Partial entries are ignored; only a full-length entry is passed on, as the string
            // the listener supplies.
            if (maxlen) {
                if (presenter != null) {
                    presenter.maxLength(pwd);
                } else {
                    ToastUtil.show(getActivity(), "出错了");
                    // The same report code, EP0016_P, is used by PayPwdFragment for its missing
                    // presenter.
                    ExceptionUtil.uploadSentry("EP0016_P");
                }
            }
        }
    };

    @Override
    public void payResponse(Boolean succ) {
        // The grid is emptied after every response so the user can re-enter; the button state is
        // left unchanged.
        etPwd.clearPassword();
    }

    public interface IPayShortyPresenter {
        void maxLength(String pwd);
    }


}
