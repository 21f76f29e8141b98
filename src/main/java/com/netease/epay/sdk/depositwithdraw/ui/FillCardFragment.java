/*
 * Asks for the full number of the card selected through DepositWithdrawController.lastCheckIndex.
 * The next button's enabled state is tied to the card-number field through EditBindButtonUtil. On
 * next, the number without spaces is written into that Card object.
 * BaseDepositWithdrawActvPresenter is then asked to show the pay fragment for the host activity,
 * and this fragment closes.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.util.EditBindButtonUtil;
import com.netease.epay.sdk.base.view.ContentWithSpaceEditText;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.depositwithdraw.presenter.BaseDepositWithdrawActvPresenter;
import com.netease.epay.sdk.wallet.R;

/**
 * fragment to fill the bank card number of the selected card
 */
public class FillCardFragment extends SdkFragment implements View.OnClickListener {
    private ContentWithSpaceEditText etCard;

    public static FillCardFragment getInstance() {
        return new FillCardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.epaysdk_frag_fill_cardnum, null);
        FragmentTitleBar ftb = (FragmentTitleBar) rootView.findViewById(R.id.ftb);
        ftb.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed allowing state loss, so closing still works after the host has saved
                // its state.
                dismissAllowingStateLoss();
            }
        });
        Button btnNext = (Button) rootView.findViewById(R.id.btn_fill_next);
        btnNext.setOnClickListener(this);
        TextView tvFillInfo = (TextView) rootView.findViewById(R.id.tv_fill_info);
        etCard = (ContentWithSpaceEditText) rootView.findViewById(R.id.et_input_card);
        new EditBindButtonUtil(btnNext).addEditText(etCard);

        Card card = Card.getSelectedCard(DepositWithdrawController.lastCheckIndex);
        // The prompt names the selected card by its description; the card is looked up once, when
        // the view is created.
        String bankCardDesp = Card.getBankCardDesp(card);
        tvFillInfo.setText("请输入"+bankCardDesp+"卡号");
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_fill_next) {
            // Spaces added for display are removed before the number is stored.
            String input = etCard.getTextWithoutSpace();
            Card card = Card.getSelectedCard(DepositWithdrawController.lastCheckIndex);
            // With no selected card the input is dropped, but the pay fragment is still requested.
            if (card != null)
                card.cardNumber = input;
            BaseDepositWithdrawActvPresenter.showCurrentPayFragment(getActivity());
            dismissAllowingStateLoss();
        }
    }
}
