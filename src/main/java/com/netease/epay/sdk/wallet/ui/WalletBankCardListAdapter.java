/*
 * Keeps its own copy of the card list, filled by setDatas, and builds one row per card from it.
 * The list view redraws from that copy only when notifyDataSetChanged is called after a change.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.wallet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound cards, one row each in the bank's colour. The card home shows the first
 * {@link #HOME_MAX} and links to the full list.
 */
public class WalletBankCardListAdapter extends BaseAdapter {
    static final int HOME_MAX = 3;
    private final Context context;
    private final List<Card> cards = new ArrayList<>();

    public WalletBankCardListAdapter(Context context, List<Card> cards) {
        this.context = context;
        setDatas(cards, false);
    }

    /** isHome: no more rows than the card home has room for. */
    public void setDatas(List<Card> data, boolean isHome) {
        // Clearing first makes each call replace the rows rather than add to them, and null data
        // leaves the list empty.
        cards.clear();
        if (data != null) {
            // With isHome, 5 cards become the first 3; without it, all 5 stay. addAll copies the
            // subList view at once, so later changes to data don't reach the adapter.
            cards.addAll(isHome && data.size() > HOME_MAX ? data.subList(0, HOME_MAX) : data);
        }
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        return position >= 0 && position < cards.size() ? cards.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place; only a new row is inflated.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.epaysdk_item_wallet_card, parent, false);
        Card card = cards.get(position);
        ((TextView) view.findViewById(R.id.tv_bank_name)).setText(card.bankName);
        ((TextView) view.findViewById(R.id.tv_bank_type)).setText(Card.getCardDesFromCardType(card.cardType));
        ((TextView) view.findViewById(R.id.tv_bank_num)).setText("**** " + card.cardNoTail);
        // The server's colour may come with or without "#": "#1E88E5" and "1E88E5" both become
        // "#1E88E5". An empty or null colour falls back to the fixed ff5b5b.
        String color = TextUtils.isEmpty(card.bankStyleColor) ? "ff5b5b" : card.bankStyleColor.replace("#", "");
        view.setBackgroundColor(Color.parseColor("#" + color));
        return view;
    }
}
