/*
 * Shows the static card list held by Card, the same list DepositWithdrawHomeRequest fills, and
 * marks the row at DepositWithdrawController.lastCheckIndex. The adapter keeps no data of its own,
 * so every count and row is read from those statics when the list asks for it.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.wallet.R;

/**
 * The card sheet of the home screen: each card of the home, the chosen one marked, unusable ones
 * greyed.
 */
public class WalletChooserAdapter extends BaseAdapter {
    private final DepositWithdrawActivity activity;

    public WalletChooserAdapter(DepositWithdrawActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The count is read from Card on every call, so a list replaced by a new home query shows
        // up once the list redraws.
        return Card.getCards().size();
    }

    @Override
    public Object getItem(int position) {
        return Card.getSelectedCard(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.epaysdk_item_dw_card, parent, false);
        Card card = Card.getSelectedCard(position);
        ((TextView) view.findViewById(R.id.tv_item_card_name)).setText(Card.getBankCardDesp(card));
        // Only the row whose position equals lastCheckIndex shows the mark, and with -1 (no usable
        // card) none does. INVISIBLE rather than GONE keeps the mark's space, so rows stay
        // aligned.
        view.findViewById(R.id.iv_item_card_checked).setVisibility(
                position == DepositWithdrawController.lastCheckIndex ? View.VISIBLE : View.INVISIBLE);
        // Enabled state and alpha are both reset on every bind, so a recycled row never keeps a
        // previous card's state.
        view.setEnabled(card.isUsable);
        view.setAlpha(card.isUsable ? 1f : 0.4f);
        return view;
    }
}
