/*
 * Holds the list behind a BaseAdapter and answers count, item and id from it; subclasses only
 * build the row views.
 */
package com.netease.epay.sdk.base.ui;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over the items it is given; subclasses draw the rows.
 */
public abstract class BaseSDKAdapter<T> extends BaseAdapter {
    protected List<T> datas = new ArrayList<>();

    public void setDatas(List<T> datas) {
        // A null list becomes an empty one, so getCount never fails. The given list is kept, not
        // copied, so later changes to it need another notify.
        this.datas = datas != null ? datas : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < datas.size() ? datas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items move.
        return position;
    }
}
