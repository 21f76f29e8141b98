/*
 * Shows an error description with one button per suggested action and reports the event when it is
 * built. newInstance packs the actions, error code, description and home flag into the fragment
 * arguments, and onCreate reads them back. onViewCreated then makes one equally wide SuggestButton
 * per action. Each button is handed the close listener, network callback and dismiss flag as they
 * stand at that moment, so the three setters must be called before the view is created if the
 * buttons are to see their values.
 */
package com.netease.epay.sdk.base.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.SuggestAction;
import com.netease.epay.sdk.base.network.INetCallback;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base.view.SuggestButton;
import com.netease.epay.sdk.base0.R;
import com.netease.epay.sdk.datac.DATrackUtil;

import java.util.List;

public class SuggestActionFragment extends SdkFragment {

    protected static final String SUGGESTIONS = "suggestions";
    protected static final String ERROR_CODE = "errorcode";
    protected static final String ERROR_DESC = "errordesc";
    protected static final String IS_HOME = "isHome";

    private View.OnClickListener closeClickListener;
    private SuggestAction[] suggestActions;
    private String errorCode;
    private String errorDesc;
    private boolean isHome;
    private INetCallback callback;

    private boolean shouldDismissDialog = true;

    /**
     * Records the trigger event before building anything, and calls toArray directly, so
     * suggestActions must not be null. A null frag, or a subclass that cannot be built through its
     * no-argument constructor, falls back to a plain SuggestActionFragment; any reflective failure
     * is reported under its error code rather than thrown.
     */
    public static SuggestActionFragment newInstance(Class<? extends SuggestActionFragment> frag, List<SuggestAction> suggestActions, String errorCode, String errorDesc, boolean isHome) {
        DATrackUtil.trackSuggestActionOccur("triggerSuggestAction", errorCode, errorDesc);
        Bundle b = new Bundle();
        b.putParcelableArray(SUGGESTIONS, suggestActions.toArray(new SuggestAction[]{}));
        b.putString(ERROR_CODE, errorCode);
        b.putString(ERROR_DESC, errorDesc);
        b.putBoolean(IS_HOME, isHome);
        SuggestActionFragment suggestActionFragment = null;
        if (frag != null) {
            try {
                suggestActionFragment = frag.newInstance();
            } catch (Exception e) {
                ExceptionUtil.handleException(e, "EP0177");
            }
        }
        if (suggestActionFragment == null) {
            suggestActionFragment = new SuggestActionFragment();
        }
        suggestActionFragment.setArguments(b);
        return suggestActionFragment;
    }

    /**
     * Hook that subclasses can override to supply differently styled buttons; onViewCreated calls
     * it with each loop index and the total count, so only a two-action layout changes the first
     * button's colour.
     */
    protected SuggestButton getBtn(int index, int size) {
        SuggestButton suggestButton = new SuggestButton(getContext());
        if (size == 2 && index == 0) { // 两个操作时，第一个按钮设置为灰色
            suggestButton.setTextColor(Color.parseColor("#999999"));
        }
        return suggestButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist, as newInstance always sets them.
        errorCode = getArguments().getString(ERROR_CODE);
        errorDesc = getArguments().getString(ERROR_DESC);
        isHome = getArguments().getBoolean(IS_HOME);
        Parcelable[] suggestActions = getArguments().getParcelableArray(SUGGESTIONS);
        // When the stored array is missing or not typed as SuggestAction[], the SDK flow is
        // exited, and suggestActions stays null so no buttons are added.
        if (suggestActions instanceof SuggestAction[]) {
            this.suggestActions = (SuggestAction[]) suggestActions;
        } else {
            BaseData.callExit("FC0000", "用户手动退出该业务");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epaysdk_frag_suggestaction, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A view rebuilt after this point passes a null close listener to its buttons unless
        // setSuggestCloseClick is called again.
        closeClickListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView msg = (TextView) UiUtil.findById(view, R.id.tv_titlemsg_msg);
        msg.setText(errorDesc);
        // Tapping a link in the description opens it in WebViewActivity with a title bar but no
        // second title; blank URLs are ignored.
        UiUtil.optimizeTextViewLinkify(msg, getResources().getColor(R.color.epaysdk_text_link), false, new UiUtil.OnTextLinkUrlClickListener() {
            @Override
            public boolean onClick(Context context, String url) {
                if (url != null && !TextUtils.isEmpty(url)) {
                    WebViewActivity.launch(getActivity(), url, true, false);
                }
                return false;
            }
        });
        LinearLayout llBtnContainer = (LinearLayout) UiUtil.findById(view, R.id.btnContainer);
        if (suggestActions != null) {
            int size = suggestActions.length;
            // More than two actions are still all rendered; the count is only reported.
            if (size > 2) {
                ExceptionUtil.uploadSentry("EP01G7", "suggest action size is more than 2");
            }
            for (int i = 0; i < size; i++) {
                SuggestAction suggestAction = suggestActions[i];
                SuggestButton suggestButton = getBtn(i, size);
                suggestButton.setSuggestAction(SuggestActionFragment.this, suggestAction, errorCode, errorDesc);
                suggestButton.setIsHomeUrl(isHome);
                suggestButton.setCloseClick(closeClickListener);
                suggestButton.setNetCallback(callback);
                suggestButton.setShouldDismissDialog(shouldDismissDialog);
                // Zero width with weight 1 splits the row evenly, so two buttons each take half of
                // the container.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                llBtnContainer.addView(suggestButton, layoutParams);
            }
        }
    }

    /**
     * Read only in onViewCreated, so it must be set before the view is created.
     */
    public void setShouldDismissDialog(boolean shouldDismissDialog) {
        this.shouldDismissDialog = shouldDismissDialog;
    }

    public void setSuggestCallback(INetCallback callback) {
        this.callback = callback;
    }

    public void setSuggestCloseClick(View.OnClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
    }
}
