/*
 * Binds each FaceValueModel, served by BaseSDKAdapter's getItem, into the shared two-line item
 * layout. A recycled row is reused when the list offers one, and a new row is inflated otherwise.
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
 * The face values of the chosen recharge card, each with its description.
 */
public class ReChargeCardFaceValueListAdapter extends BaseSDKAdapter<RechargeCard.FaceValueModel> {
    private final Context context;

    public ReChargeCardFaceValueListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the list attach the row itself while the parent's
        // layout params still apply.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.epaysdk_item_double_line, parent, false);
        // Both lines are set on every bind, so a recycled row keeps no stale text; the title is
        // the face value with the unit 元 appended.
        RechargeCard.FaceValueModel face = getItem(position);
        ((TextView) view.findViewById(R.id.tv_item_title)).setText(face.faceValue + "元");
        ((TextView) view.findViewById(R.id.tv_item_desc)).setText(face.faceValueDesc);
        return view;
    }
}
