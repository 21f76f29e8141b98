/*
 * Displays a read-only identity summary (masked name, masked ID number and an authorization tip)
 * as a full-screen dialog and hands the user's confirmation to a presenter. getInstance copies
 * four fields from a QueryIdentityInfo into a serializable SyncOwnedCardsAuthIdentityInfo and
 * stores it in the arguments. onCreate builds the presenter and records the entry event, so the
 * presenter exists before any view listener can fire. When the arguments hold no identity info,
 * onViewCreated closes the dialog and finishes its activity.
 */
package com.netease.epay.sdk.base_card.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.epay.sdk.base.model.QueryIdentityInfo;
import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.base.view.bankinput.InputItemLayout;
import com.netease.epay.sdk.base_card.R;
import com.netease.epay.sdk.base_card.biz.SyncOwnedCardsHelper;
import com.netease.epay.sdk.base_card.model.SyncOwnedCardsAuthIdentityInfo;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsAuthPresenter;

public class SyncOwnedCardsAuthDialogFragment extends SdkFragment implements IFullScreenDialogFragment {

    /**
     * Comes from the provider registered in SyncOwnedCardsHelper, or is the default
     * SyncOwnedCardsAuthPresenter when no provider is set; the provider's result may be null,
     * which is why every use checks it.
     */
    private SyncOwnedCardsAuthPresenter presenter;

    /**
     * identityInfo must not be null, since its fields are read directly; the copy is stored under
     * "identityInfo", the same key getIdentityInfoFromArgs reads back.
     */
    public static SyncOwnedCardsAuthDialogFragment getInstance(QueryIdentityInfo identityInfo) {

        SyncOwnedCardsAuthDialogFragment fragment = new SyncOwnedCardsAuthDialogFragment();
        SyncOwnedCardsAuthIdentityInfo syncOwnedCardsAuthIdentityInfo = new SyncOwnedCardsAuthIdentityInfo();
        syncOwnedCardsAuthIdentityInfo.maskedTrueName = identityInfo.maskedTrueName;
        syncOwnedCardsAuthIdentityInfo.maskedCertNo = identityInfo.maskedCertNo;
        syncOwnedCardsAuthIdentityInfo.identityAuthText = identityInfo.identityAuthText;
        syncOwnedCardsAuthIdentityInfo.identityOrigin = identityInfo.identityOrigin;

        Bundle bundle = new Bundle();
        bundle.putSerializable("identityInfo", syncOwnedCardsAuthIdentityInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fills the views from the argument copy; returns without binding anything when that copy is
     * absent.
     */
    private void init(View root) {
        SyncOwnedCardsAuthIdentityInfo identityInfo = getIdentityInfoFromArgs();
        if (identityInfo == null) {
            return;
        }

        FragmentTitleBar ftb = root.findViewById(R.id.ftb);
        // Records the close click before dismissing; the dismissal happens even when there is no
        // presenter.
        ftb.setCloseListener(view -> {
            if (presenter != null) {
                presenter.trackCloseClickEvent();
            }
            dismissAllowingStateLoss();
        });

        InputItemLayout nameText = root.findViewById(R.id.input_name);
        nameText.setContent(identityInfo.maskedTrueName);
        nameText.setModifyMode(false);
        nameText.disEnabledEditText();

        InputItemLayout cardNoText = root.findViewById(R.id.input_idcard);
        cardNoText.setContent(identityInfo.maskedCertNo);
        cardNoText.setModifyMode(false);
        cardNoText.disEnabledEditText();

        TextView tvAuthInfoTip = root.findViewById(R.id.tv_auth_info_tip);
        tvAuthInfoTip.setText(identityInfo.identityAuthText);

        // Confirmation is handled entirely by the presenter; with no presenter the click does
        // nothing.
        root.findViewById(R.id.btn_next).setOnClickListener(view -> {
            if (presenter == null) {
                return;
            }
            presenter.confirmAuth();
        });
    }

    /**
     * Returns null when there are no arguments or no entry under "identityInfo".
     */
    public SyncOwnedCardsAuthIdentityInfo getIdentityInfoFromArgs() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return (SyncOwnedCardsAuthIdentityInfo) bundle.getSerializable("identityInfo");
        }
        return null;
    }

    protected void initPresenter() {
        SyncOwnedCardsHelper.IPresenterProvider presenterProvider = SyncOwnedCardsHelper.getPresenterProvider();
        if(presenterProvider != null){
            presenter = presenterProvider.getPresenter(this);
        }else {
            presenter = new SyncOwnedCardsAuthPresenter(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
        if(presenter != null) {
            presenter.trackEnter();
        }
    }

    /**
     * Returns true so the back press counts as handled, after dismissing the dialog, finishing the
     * host activity and removing it from FrameworkActivityManager.
     */
    @Override
    public boolean onDialogBackPressed() {
        dismissAllowingStateLoss();
        if (getActivity() != null){
            getActivity().finish();
        }
        FrameworkActivityManager.getInstance().popActivity(getActivity());
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments shut the whole flow down; init still runs next but returns at its own
        // null check.
        if (getIdentityInfoFromArgs() == null) {
            onDialogBackPressed();
        }
        init(view);
    }

    @Override
    public MockDialogFragmentLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.epaysdk_addcard_sync_owned_auth, container, false);

        // The inflated layout is wrapped in MockDialogFragmentLayout, so the fragment is shown as
        // a dialog.
        return new MockDialogFragmentLayout(getActivity(), root);
    }
}
