/*
 * Shows the two-button dialog and its vertical variant with a callback that records every call in
 * calls, then checks the text, links, clicks and dismissal order against that list. callback()
 * builds the callback from a right-button label and an autoDismiss flag, and show() commits the
 * dialog and runs the looper so its view exists.
 */
package com.netease.epay.sdk.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.simpleimpl.TwoBtnFragCallback;
import com.netease.epay.sdk.base0.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwoButtonMessageFragmentTest {
    private FragmentActivity act;
    /**
     * Order matters, because the tests compare the whole list. The list is cleared partway through
     * a test to drop the link clicks.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private TwoBtnFragCallback callback(final String right, final boolean autoDismiss) {
        return new TwoButtonMessageFragment.ITwoBtnFragCallback() {
            @Override
            public String getMsg() {
                // The message holds both a URL and a phone number, and each becomes a link.
                return "请访问 https://help.example/faq 或致电 13800000000";
            }

            @Override
            public String getCode() {
                return "E01";
            }

            @Override
            public String getTitle() {
                return "提示";
            }

            @Override
            public String getRight() {
                return right;
            }

            @Override
            public void leftClick() {
                calls.add("left");
            }

            @Override
            public void rightClick() {
                calls.add("right");
            }

            @Override
            public boolean autoDismiss() {
                return autoDismiss;
            }

            @Override
            public void onDismiss() {
                calls.add("dismiss");
            }

            @Override
            public boolean onTextLinkUrlClick(Context context, String url) {
                // Each link's URL is recorded here, and the method returns true.
                calls.add(url);
                return true;
            }
        };
    }

    private View show(TwoButtonMessageFragment f) {
        f.show(act.getSupportFragmentManager(), "two");
        shadowOf(Looper.getMainLooper()).idle();
        return f.requireView();
    }

    @Test
    public void messageLinksAndButtonsReachTheCallbackThenItDismisses() {
        TwoButtonMessageFragment f = TwoButtonMessageFragment.getInstance(callback(null, true));
        View view = show(f);
        TextView msg = view.findViewById(R.id.tv_msg);
        // The code is appended to the message in parentheses.
        assertEquals("请访问 https://help.example/faq 或致电 13800000000(E01)", msg.getText().toString());
        assertEquals("提示", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        // A null right label hides the right button.
        assertEquals(View.GONE, view.findViewById(R.id.btn_right).getVisibility());
        ClickableSpan[] links = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class);
        for (ClickableSpan link : links) {
            link.onClick(msg);
        }
        assertTrue(calls.contains("https://help.example/faq"));
        // The phone number link arrives as a tel: URL.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("tel:") && c.endsWith("13800000000")));

        calls.clear();
        view.findViewById(R.id.btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With autoDismiss set, a left click is followed by dismiss, in that order, and the dialog
        // is removed.
        assertEquals(List.of("left", "dismiss"), calls);
        assertFalse(f.isAdded());
    }

    @Test
    public void verticalDialogKeepsOpenWithoutAutoDismissAndForwardsDismissOnce() {
        VerticalTwoButtonMessageFragment f = VerticalTwoButtonMessageFragment.getInstance(callback("去设置", false));
        View view = show(f);
        assertEquals("去设置", ((TextView) view.findViewById(R.id.btn_right)).getText().toString());
        // With autoDismiss false, the right click leaves the dialog open.
        view.findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.isAdded());
        f.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // A manual dismiss forwards onDismiss exactly once after the click.
        assertEquals(List.of("right", "dismiss"), calls);
    }
}
