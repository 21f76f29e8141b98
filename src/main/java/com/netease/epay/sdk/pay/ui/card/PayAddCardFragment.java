/*
 * Card-number step of adding a card during a payment. After the base view is built, bankStyleId is
 * narrowed to the pay controller's bank and then to an already picked SupportAddBank.payCard.
 * nextStep hands the number and bank on, through static fields, to PayAddCard3Fragment.
 */
package com.netease.epay.sdk.pay.ui.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.base_card.ui.AddCardFragment;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.pay.PayController;

/**
 * The card number of the card to pay with, of the payment's bank when it names one; its phone
 * and SMS code come next (PayAddCard3Fragment).
 */
public class PayAddCardFragment extends AddCardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null && controller.bankStyleId != null) {
            bankStyleId = controller.bankStyleId;
        }
        // Checked second, so a bank already picked in this payment wins over the controller's.
        if (SupportAddBank.payCard != null && SupportAddBank.payCard.bankStyleId != null) {
            bankStyleId = SupportAddBank.payCard.bankStyleId;
        }
        return view;
    }

    @Override
    protected void nextStep(String cardNo, SupportAddBank bank) {
        // Both statics must be set before the new fragment is constructed, because its constructor
        // reads them.
        PayAddCard1Fragment.cardNo = cardNo;
        SupportAddBank.payCard = bank;
        // Replaces this fragment in its own container and keeps it on the back stack, so Back
        // returns to number entry. commitAllowingStateLoss lets the switch happen even after the
        // state has been saved.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), new PayAddCard3Fragment())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /** In a payment the picked bank's one-key page binds the card. */
    @Override
    protected void oneKeyBankPicked(SupportAddBank item) {
        ((CardPayActivity) getActivity()).jumpToOneClickAddCardDetail(item);
    }
}
