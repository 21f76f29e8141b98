/*
 * The Builder fills one ExplainWindow, and build returns that same instance, so setters called
 * after build still change it. show joins the withdrawable amount, the amount under inspection and
 * the explanation into three lines and hands them to a WalletNoteWindow under the anchor.
 */
package com.netease.epay.sdk.wallet;

import android.app.Activity;
import android.view.View;

/**
 * The explanation of the CBG wallet's amounts (what can be withdrawn, what is under inspection),
 * in a bubble.
 */
public class ExplainWindow {
    private String explain, inspectMoney, withdrawMoney;

    public static class Builder {
        private final ExplainWindow window = new ExplainWindow();

        public Builder setExplain(String explain) {
            window.explain = explain;
            return this;
        }

        public Builder setInspectMoney(String money) {
            window.inspectMoney = money;
            return this;
        }

        public Builder setWithdrawMoney(String money) {
            window.withdrawMoney = money;
            return this;
        }

        public ExplainWindow build() {
            return window;
        }
    }

    public void show(Activity activity, View anchor) {
        new WalletNoteWindow(activity, "可提现：¥" + withdrawMoney + "\n审核中：¥" + inspectMoney + "\n" + explain)
                .showTipPopupWindow(anchor);
    }
}
