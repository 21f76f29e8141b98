/*
 * Fills the two-line item layout with each RechargeCard's name. A card that is not available gets
 * a fixed note on the second line and reduced opacity, while an available card gets an empty
 * second line.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.epay.sdk.base.ui.BaseSDKAdapter;
import com.netease.epay.sdk.depositwithdraw.model.RechargeCard;
import com.netease.epay.sdk.wallet.R;

/**
 * The kinds of recharge card; one that the wallet does not take now is greyed and marked.
 */
public class ReChargeCardListAdapter extends BaseSDKAdapter<RechargeCard> {
    private final Context context;

    public ReChargeCardListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.epaysdk_item_double_line, parent, false);
        RechargeCard card = getItem(position);
        ((TextView) view.findViewById(R.id.tv_item_title)).setText(card.rechargeCardName);
        ((TextView) view.findViewById(R.id.tv_item_desc)).setText(card.available ? "" : "暂不可用");
        // Alpha is set in both cases because rows are recycled: a row faded to 0.4 for an
        // unavailable card is restored to 1 when reused. The row is only faded here, not disabled.
        view.setAlpha(card.available ? 1f : 0.4f);
        return view;
    }
}
