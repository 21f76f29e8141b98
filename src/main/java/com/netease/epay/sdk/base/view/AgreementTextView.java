/*
 * Opens the sign agreements that a page hands over. One agreement opens straight away through
 * JumpUtil, while several are listed in a CustomActionSheet built anew on each tap. The sheet
 * needs an Activity, found by unwrapping the attached window's context or else the view's own, so
 * the view works on a page or in a dialog.
 */
package com.netease.epay.sdk.base.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.epay.sdk.base.model.SignAgreementInfo;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.base.view.actionsheet.CustomActionSheet;

import java.util.ArrayList;
import java.util.List;

/**
 * The agreements that going on signs: a tap opens the one agreement, or a sheet to pick one of
 * several.
 */
public class AgreementTextView extends TextView {
    /**
     * Never null: it starts empty and setAgreementList turns null into an empty list, so open and
     * callers can iterate it freely.
     */
    private List<SignAgreementInfo> agreements = new ArrayList<>();
    private CustomActionSheet sheet;
    private Window attachedWindow;

    public AgreementTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> open());
    }

    public void setAgreementList(List<SignAgreementInfo> list) {
        agreements = list != null ? list : new ArrayList<>();
    }

    public List<SignAgreementInfo> getAgreementList() {
        // Returns the held list itself, not a copy.
        return agreements;
    }

    /** The window that the sheet shows over (a dialog's). */
    public void setAttachedWindow(Window window) {
        attachedWindow = window;
    }

    public boolean isActionSheetShow() {
        return sheet != null && sheet.isShow();
    }

    public void disMissSheet() {
        if (sheet != null) {
            sheet.dismiss();
        }
    }

    private void open() {
        // An empty list makes a tap do nothing.
        if (agreements.size() == 1) {
            JumpUtil.gotoServePact(getContext(), agreements.get(0).agreementTitle, agreements.get(0).agreementAddress);
        } else if (agreements.size() > 1) {
            List<String> titles = new ArrayList<>();
            for (SignAgreementInfo a : agreements) {
                titles.add(a.agreementTitle);
            }
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
            list.setOnItemClickListener((parent, view, position, id) -> {
                // The sheet is dismissed first, so it is not still showing when the user comes
                // back from the agreement.
                sheet.dismiss();
                JumpUtil.gotoServePact(getContext(), agreements.get(position).agreementTitle, agreements.get(position).agreementAddress);
            });
            // Each tap makes a new sheet that replaces the field, so isActionSheetShow and
            // disMissSheet act on the latest one.
            sheet = new CustomActionSheet(activity());
            sheet.show(list);
        }
    }

    private Activity activity() {
        Context c = attachedWindow != null ? attachedWindow.getContext() : getContext();
        // Context wrappers are peeled off until an Activity is reached, since a dialog's or themed
        // context may wrap the Activity.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (Activity) c;
    }
}
