/*
 * Builds the code page from its arguments. The presenter chosen at creation decides which code
 * type is sent and how it is checked. A code is requested on first creation only, can be resent on
 * demand, and the trimmed typed code is sent on confirm. Every ending, pass or close, reaches the
 * verifySms controller through deal.
 */
package com.netease.epay.sdk.sms;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.psw.R;

/**
 * The SMS (or voice) code page of the verifySms route: the code is sent when it opens, can be sent
 * again, and the typed code is checked by the server. A quick-pay id picks the quick-pay code
 * types.
 */
public class VerifySmsFragment extends SdkFragment {
    private VerifySmsPresenter presenter;

    /**
     * Closing reports the user-abort code and message through deal.
     */
    View.OnClickListener closeClick = v -> deal(ErrorConstant.CUSTOM_CODE.USER_ABORT.code, ErrorConstant.CUSTOM_CODE.USER_ABORT.msg);

    /**
     * All values travel in the arguments so they survive a recreation; onCreateView reads them
     * back by the same keys.
     */
    public static VerifySmsFragment newInstance(boolean isFullPage, String phoneMask, String uuid, String title, String tips,
                                                boolean isVoice, String quickPayId, String businessType) {
        VerifySmsFragment fragment = new VerifySmsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFullPage", isFullPage);
        args.putString("phoneMask", phoneMask);
        args.putString("uuid", uuid);
        args.putString(VerifySmsActivity.TITLE, title);
        args.putString(VerifySmsActivity.TIPS, tips);
        args.putBoolean("isVoice", isVoice);
        args.putString("quickPayId", quickPayId);
        args.putString("businessType", businessType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.epaysdk_frag_verify_sms, container, false);
        boolean isVoice = args.getBoolean("isVoice");
        // A null or empty quickPayId picks the plain presenters, and any other value picks the
        // quick-pay ones. For example, quickPayId "" with isVoice true gives VerifyVoicePresenter.
        if (TextUtils.isEmpty(args.getString("quickPayId"))) {
            presenter = isVoice ? new VerifyVoicePresenter(this) : new VerifySmsPresenter(this);
        } else {
            presenter = isVoice ? new VerifyQuickVoicePresenter(this) : new VerifyQuickSmsPresenter(this);
        }
        String title = args.getString(VerifySmsActivity.TITLE);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) view.findViewById(R.id.tv_sms_title)).setText(title);
        }
        // Tips that are given are shown as they stand; otherwise the default text is formatted
        // with phoneMask, or with "" when it is missing.
        String tips = args.getString(VerifySmsActivity.TIPS);
        ((TextView) view.findViewById(R.id.tv_sms_tips)).setText(!TextUtils.isEmpty(tips) ? tips
                : getString(R.string.epaysdk_sms_sent_protect, args.getString("phoneMask", "")));
        EditText etCode = view.findViewById(R.id.et_sms_code);
        // The code is trimmed but not checked here for length or emptiness; the server's check
        // decides.
        view.findViewById(R.id.btn_sms_confirm).setOnClickListener(v -> presenter.verify(etCode.getText().toString().trim()));
        view.findViewById(R.id.tv_sms_resend).setOnClickListener(v -> presenter.sendVcode(true));
        view.findViewById(R.id.tv_sms_close).setOnClickListener(closeClick);
        // Sent only on first creation, so a rotation does not ask for another code.
        if (savedInstanceState == null) {
            presenter.sendVcode(false);
        }
        return view;
    }

    void deal(String code, String msg) {
        VerifySmsController controller = (VerifySmsController) ControllerRouter.getController("verifySms");
        // With no controller the page only finishes, and no result is reported.
        if (controller != null) {
            controller.deal(new BaseEvent(code, msg, getActivity()));
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
