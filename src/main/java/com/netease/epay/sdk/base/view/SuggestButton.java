/*
 * A dialog button built in code for one SuggestAction: setSuggestAction binds the dialog and the
 * action and shows the action's text, and the other setters supply what the action types need. A
 * tap is first tracked with the code and desc. It then runs the action by type: open a URL in
 * WebViewActivity, send a request to the action's URL with the NetCallback, or call the close
 * listener. Last, the dialog is dismissed unless setShouldDismissDialog(false) was called.
 */
package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.model.SuggestAction;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.INetCallback;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base0.R;
import com.netease.epay.sdk.datac.DATrackUtil;
import com.netease.epay.sdk.model.JsonBuilder;

/**
 * A button of the suggested-action dialog: it shows the action's text and does the action, then
 * closes the dialog unless told not to.
 */
public class SuggestButton extends TextView implements View.OnClickListener {
    private DialogFragment dialog;
    private SuggestAction action;
    private String code;
    private String desc;
    private boolean isHomeUrl;
    private View.OnClickListener closeClick;
    private INetCallback netCallback;
    /**
     * Defaults to true, so a tap closes the dialog whatever the action.
     */
    private boolean shouldDismissDialog = true;

    public SuggestButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.epaysdk_text_link));
        setOnClickListener(this);
    }

    public void setSuggestAction(DialogFragment dialog, SuggestAction action, String code, String desc) {
        this.dialog = dialog;
        this.action = action;
        this.code = code;
        this.desc = desc;
        // setSuggestAction must come before the first tap, as onClick reads action without a
        // check.
        setText(action.text);
    }

    public void setIsHomeUrl(boolean isHomeUrl) {
        this.isHomeUrl = isHomeUrl;
    }

    public void setCloseClick(View.OnClickListener closeClick) {
        this.closeClick = closeClick;
    }

    public void setNetCallback(INetCallback netCallback) {
        this.netCallback = netCallback;
    }

    public void setShouldDismissDialog(boolean shouldDismissDialog) {
        this.shouldDismissDialog = shouldDismissDialog;
    }

    @Override
    public void onClick(View v) {
        DATrackUtil.trackSuggestActionOccur(action.type, code, desc);
        if (SuggestAction.TYPE_URL.equals(action.type)) {
            // homeUrl is used only when isHomeUrl is set and homeUrl is non-empty; otherwise url
            // is opened.
            WebViewActivity.launch(getContext(), isHomeUrl && !TextUtils.isEmpty(action.homeUrl) ? action.homeUrl : action.url);
        } else if (SuggestAction.TYPE_REQUEST.equals(action.type) && netCallback instanceof NetCallback) {
            // The request runs against the dialog's activity, with the body built by a fresh
            // JsonBuilder.
            HttpClient.startRequest(action.url, new JsonBuilder().build(), false, dialog.getActivity(), (NetCallback<?>) netCallback);
        } else if (SuggestAction.TYPE_CLOSE.equals(action.type)) {
            if (closeClick != null) {
                closeClick.onClick(this);
            }
        } else {
            // Any other type is reported through ExceptionUtil.uploadSentry, with the action type
            // in the message.
            ExceptionUtil.uploadSentry("EP01G8", "unknown suggest action " + action.type);
        }
        if (shouldDismissDialog && dialog != null) {
            // Allowing state loss lets the dismiss go through even after the activity has saved
            // its state.
            dialog.dismissAllowingStateLoss();
        }
    }
}
