/*
 * Static helpers that write the agreement line and the order amount into add-card views.
 */
package com.netease.epay.sdk.base_card.biz;

import android.widget.TextView;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.SignAgreementInfo;
import com.netease.epay.sdk.base.view.AgreementTextView;

/**
 * Texts of the add-card dialogs.
 */
public class AddCardUtils {

    /** "lead《a》《b》" of the agreements that the view holds. */
    public static void updateAgreementView(AgreementTextView view, String lead) {
        StringBuilder text = new StringBuilder(lead);
        for (SignAgreementInfo a : view.getAgreementList()) {
            // Titles follow the lead in list order with nothing added between them; an empty list
            // leaves the lead alone.
            text.append(a.agreementTitle);
        }
        view.setText(text);
    }

    /** The amount of the running payment. */
    public static void updateMomeny(TextView view) {
        // Without an amount the text is cleared rather than left as it was.
        view.setText(BaseData.orderAmount != null ? "¥" + BaseData.orderAmount.toPlainString() : "");
    }
}
