/*
 * Retention dialog. The callback lives in a field set by newInstance, not in the arguments, so a
 * recreated fragment has none and its buttons only close it. The retention text comes as JSON in
 * the arguments. Each button maps to a number that close turns into one callback after dismissing,
 * and dismissal also ends an AddCardDialogActivity that hosts the dialog.
 */
package com.netease.epay.sdk.base_card.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base_card.R;
import com.netease.epay.sdk.base_card.model.QueryRetentionInfos;

/**
 * Asks a user who leaves the add-card page to stay: the server's retention text, with one-key
 * binding, finding the card number, going on, or leaving.
 */
public class CardRetainDialogFragment extends SdkFragment {
    private Callback callback;

    public interface Callback {
        void onOneKeyBind();

        void onQueryCard();

        void onExit();

        void onAddCard();
    }

    public static CardRetainDialogFragment newInstance(Callback callback, String retentionJson) {
        CardRetainDialogFragment f = new CardRetainDialogFragment();
        Bundle args = new Bundle();
        args.putString("retention", retentionJson);
        f.setArguments(args);
        f.callback = callback;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_card_retain, container, false);
        QueryRetentionInfos infos = new Gson().fromJson(getArguments().getString("retention"), QueryRetentionInfos.class);
        // Only the first retention entry is shown; without one the layout's own texts stay.
        if (infos != null && infos.retentionInfos != null && !infos.retentionInfos.isEmpty()) {
            ((TextView) view.findViewById(R.id.tv_title)).setText(infos.retentionInfos.get(0).title);
            ((TextView) view.findViewById(R.id.tv_msg)).setText(infos.retentionInfos.get(0).content);
        }
        view.findViewById(R.id.btn_one_key).setOnClickListener(v -> close(0));
        view.findViewById(R.id.btn_query_card).setOnClickListener(v -> close(1));
        view.findViewById(R.id.btn_exit).setOnClickListener(v -> close(2));
        view.findViewById(R.id.btn_add_card).setOnClickListener(v -> close(3));
        return view;
    }

    private void close(int action) {
        // The dialog is dismissed before any callback, so it is gone whatever the callback does.
        dismissAllowingStateLoss();
        if (callback == null) {
            return;
        }
        if (action == 0) {
            callback.onOneKeyBind();
        } else if (action == 1) {
            callback.onQueryCard();
        } else if (action == 2) {
            callback.onExit();
        } else {
            callback.onAddCard();
        }
    }

    /** The page that only shows this dialog closes with it. */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Inside the plain hosting page the dialog is all there is, so that page is finished too;
        // in any other activity nothing else closes.
        if (getActivity() instanceof AddCardDialogActivity) {
            getActivity().finish();
        }
    }
}
