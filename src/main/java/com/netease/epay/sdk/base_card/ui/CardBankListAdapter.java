/*
 * Adapter for a ListView of SupportAddBank rows. setData copies the list and the delete flag, then
 * refreshes. getView reuses rows and rebinds the name, the delete button's visibility and both
 * click listeners to that row's bank, so a reused row never reports its former bank.
 */
package com.netease.epay.sdk.base_card.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.epay.sdk.base_card.R;
import com.netease.epay.sdk.base_card.model.SupportAddBank;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of banks that cards can be added of; a row tells the listener, and its delete button (shown
 * on request) too.
 */
public class CardBankListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Its own list, so later changes to the caller's list don't show until setData runs again.
     */
    private final List<SupportAddBank> banks = new ArrayList<>();
    private boolean showDelete;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(SupportAddBank item);

        void onItemDelete(SupportAddBank item);
    }

    public CardBankListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SupportAddBank> data, boolean showDelete) {
        banks.clear();
        // null clears all rows.
        if (data != null) {
            banks.addAll(data);
        }
        this.showDelete = showDelete;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return banks.size();
    }

    @Override
    public Object getItem(int position) {
        return banks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every view in it is reset below.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.epaysdk_item_card_bank, parent, false);
        final SupportAddBank bank = banks.get(position);
        ((TextView) view.findViewById(R.id.tv_bank_name)).setText(bank.bankName);
        View delete = view.findViewById(R.id.btn_delete);
        delete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        view.setOnClickListener(v -> {
            // The listener is read at click time, so rows made before setOnItemClickListener still
            // report.
            if (listener != null) {
                listener.onItemClick(bank);
            }
        });
        delete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemDelete(bank);
            }
        });
        return view;
    }
}
