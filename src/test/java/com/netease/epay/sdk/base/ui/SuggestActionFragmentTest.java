/*
 * Shows SuggestActionFragment in a FragmentActivity and checks that each SuggestAction becomes a
 * button in btnContainer that does its own action. A close action calls the close listener, a URL
 * action starts a page with the action's URL, and a request action sends its request to PayServer
 * and then calls the callback. It also checks the points that newInstance and show record in
 * DataPointCaches when given a class they cannot make or more than two actions.
 */
package com.netease.epay.sdk.base.ui;

import static com.netease.epay.sdk.EpayTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.model.SuggestAction;
import com.netease.epay.sdk.base.view.SuggestButton;
import com.netease.epay.sdk.base0.R;
import com.netease.epay.sdk.datac.DataPointCaches;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestActionFragmentTest {
    private FragmentActivity act;

    /** A subclass that the factory cannot make (no public constructor). */
    public static class Unmakeable extends SuggestActionFragment {
        /**
         * The private constructor means the factory cannot make this class. newInstance still
         * gives back a usable fragment, and it records the EP0177 exception point checked below.
         */
        private Unmakeable() {
        }
    }

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private LinearLayout show(SuggestActionFragment f) {
        // show commits asynchronously, so the looper is idled before requireView is used.
        f.show(act.getSupportFragmentManager(), "suggest");
        shadowOf(Looper.getMainLooper()).idle();
        return f.requireView().findViewById(R.id.btnContainer);
    }

    @Test
    public void twoActionsAreButtonsThatDoTheirAction() {
        List<SuggestAction> actions = Arrays.asList(new SuggestAction("关闭", SuggestAction.TYPE_CLOSE, null, null),
                new SuggestAction("查看帮助", SuggestAction.TYPE_URL, "https://help.example/a", "https://help.example/home"));
        // The message contains a URL, which becomes a clickable span in the message view.
        SuggestActionFragment f = SuggestActionFragment.newInstance(null, actions, "E100", "失败，详见 https://help.example/e100", true);
        boolean[] closed = new boolean[1];
        f.setSuggestCloseClick(v -> closed[0] = true);
        // With dismissal turned off, the close click below leaves the fragment added.
        f.setShouldDismissDialog(false);
        LinearLayout buttons = show(f);
        assertEquals(2, buttons.getChildCount());
        // The first button, the close action, has text colour #999999.
        assertEquals(Color.parseColor("#999999"), ((TextView) buttons.getChildAt(0)).getCurrentTextColor());

        buttons.getChildAt(1).performClick();
        // The started page gets the action's fourth argument as its url, not the third.
        assertEquals("https://help.example/home", shadowOf(act).getNextStartedActivity().getStringExtra("url"));
        TextView msg = f.requireView().findViewById(R.id.tv_titlemsg_msg);
        ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class)[0].onClick(msg);
        Intent link = shadowOf(act).getNextStartedActivity();
        assertEquals("https://help.example/e100", link.getStringExtra("url"));
        buttons.getChildAt(0).performClick();
        assertTrue(closed[0]);
        assertTrue(f.isAdded());
    }

    @Test
    public void moreThanTwoActionsAreReportedAndARequestActionSendsItsRequest() throws Exception {
        // The request action sends a real request, so the server must be running.
        EpayTests.startServer();
        List<SuggestAction> actions = Arrays.asList(new SuggestAction("a", SuggestAction.TYPE_CLOSE, null, null),
                new SuggestAction("b", SuggestAction.TYPE_CLOSE, null, null),
                new SuggestAction("重试", SuggestAction.TYPE_REQUEST, "query_demote_config.htm", null));
        SuggestActionFragment f = SuggestActionFragment.newInstance(Unmakeable.class, actions, "E2", "d", false);
        // This point is recorded by newInstance itself, before the fragment is shown.
        assertTrue(DataPointCaches.getPoints().stream().anyMatch(p -> p.startsWith("exception:EP0177")));
        String[] answered = new String[1];
        f.setSuggestCallback(new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                answered[0] = "ok";
            }
        });
        LinearLayout buttons = show(f);
        // All three buttons are still shown; show only records the sentry point for having more
        // than two.
        assertEquals(3, buttons.getChildCount());
        assertTrue(DataPointCaches.getPoints().contains("sentry:EP01G7|suggest action size is more than 2"));
        ((SuggestButton) buttons.getChildAt(2)).performClick();
        await(() -> answered[0] != null);
        assertFalse(f.isAdded());
    }
}
