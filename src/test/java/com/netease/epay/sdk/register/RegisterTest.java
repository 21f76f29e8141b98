/*
 * Drives the "register" controller through ControllerRouter against the local PayServer, then
 * checks what ends up in the shared BaseData bus and in the server's state. Each test routes a
 * JSON parameter string and polls with await until the callback has put a ControllerResult in the
 * result field, because registration only finishes after a server round trip. The tests cover
 * three cases: registration with no UI; a token login, a salt re-registration and a refusal; and
 * RegisterActivity started from an activity, from the application context, and against a server
 * that is still holding its reply when the user goes back.
 */
package com.netease.epay.sdk.register;

import static com.netease.epay.sdk.EpayTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.netease.epay.sdk.base.qconfig.ConfigQuery;
import com.netease.epay.sdk.datac.config.DataCollectConfig;

import com.netease.epay.sdk.base.core.SdkConfig;
import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;
import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Host activity that the router starts from. It is rebuilt before every test.
     */
    private Activity game;
    /**
     * Last answer from the router callback. It stays null until one arrives, and that null is what
     * every await polls on.
     */
    private ControllerResult result;

    @Before
    public void setUp() throws Exception {
        // The stub server is started before anything is routed, so every request in a test has
        // somewhere to go.
        EpayTests.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that an answer left over from an earlier test cannot satisfy this test's
        // await.
        result = null;
    }

    /**
     * Parses params with org.json, which accepts unquoted keys and single-quoted strings, and
     * routes "register" with the callback storing into result.
     */
    private void route(String params) throws Exception {
        ControllerRouter.route("register", game, new JSONObject(params), r -> result = r);
    }

    @Test
    public void registerWithoutUiGivesTheBusASessionOfTheServer() throws Exception {
        route("{isNeedUI:false}");
        await(() -> result != null);
        assertEquals("000000", result.code);
        CustomerDataBus bus = (CustomerDataBus) result.obj;
        // assertSame compares identity, so the device id and the session id in the bus must both
        // resolve to the very same server Account object.
        assertSame(PayServer.state().devices.get(bus.deviceId), PayServer.state().sessions.get(bus.sessionId).account);
        assertEquals(PayServer.state().publicKey(), BaseData.getPK());
        // Once it has answered, the controller is no longer registered under "register", so the
        // next route starts a fresh one.
        assertNull(ControllerRouter.getController("register"));
    }

    @Test
    public void tokenSaltAndRefusal() throws Exception {
        PayServer.Account account = new PayServer.Account();
        // Binds token tk1 to this account on the server, so routing with epayToken:'tk1' logs in
        // as this account.
        PayServer.state().tokens.put("tk1", account);
        route("{isNeedUI:false, epayToken:'tk1'}");
        await(() -> result != null);
        String first = BaseData.getBus().sessionId;
        assertSame(account, PayServer.state().sessions.get(first).account);

        result = null;
        // Routing again with reRegisterSalt replaces the session: the first session id is gone
        // from the server and the new one in the bus exists there.
        route("{isNeedUI:false, reRegisterSalt:'s1'}");
        await(() -> result != null);
        assertEquals("000000", result.code);
        assertNull(PayServer.state().sessions.get(first));
        assertNotNull(PayServer.state().sessions.get(BaseData.getBus().sessionId));

        result = null;
        route("{isNeedUI:false, epayToken:'unknown'}");
        await(() -> result != null);
        // A token the server does not know is answered with code 016002 through the same callback.
        assertEquals("016002", result.code);

        result = null;
        route("{}");
        // There is no await here, so the NO_CONTROLLER_CODE answer must already have been
        // delivered before route returned.
        assertEquals(ControllerRouter.NO_CONTROLLER_CODE, result.code);
    }

    @Test
    public void registerWithUiEndsWithSuccessAndBackAborts() throws Exception {
        // Stores a loghub config with batchSize 30 on the server. The last check of the UI flow
        // waits for that 30 to come back through ConfigQuery.
        PayServer.state().config.put("NEP_Loghub_Config", Map.of("loghubEnable", true, "batchSize", 30));
        route("{isNeedUI:true}");
        // The router only starts RegisterActivity. Robolectric records the intent, and the test
        // builds the activity from it so that its lifecycle really runs.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RegisterActivity> page = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        await(() -> result != null);
        assertEquals("000000", result.code);
        assertTrue(page.get().isFinishing());
        assertNotNull(BaseData.getBus().sessionId);

        // started from the application context, the page opens in a task of its own
        result = null;
        // The context is the application this time, so the started intent is read from the
        // application's shadow and not from game's.
        ControllerRouter.route("register", game.getApplication(), new JSONObject("{isNeedUI:true}"), r -> result = r);
        intent = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        await(() -> result != null);
        assertEquals("000000", result.code);
        // Polls until the batchSize of 30 stored at the start is returned by ConfigQuery, which
        // shows the server config was fetched during this flow.
        await(() -> ((DataCollectConfig) ConfigQuery.getInstance().queryCfg("NEP_Loghub_Config", new DataCollectConfig())).batchSize == 30);

        // a server that has not answered yet when the user goes back
        CountDownLatch hold = new CountDownLatch(1);
        // Every request to this server blocks in the handler until hold is counted down, so the
        // register request stays unanswered.
        HttpServer slow = StubServer.http();
        slow.createContext("/", exchange -> {
            try {
                // The handler thread parks here. An interruption also falls through to the reply.
                hold.await();
            } catch (InterruptedException ignored) {
                // answer now
            }
            StubServer.reply(exchange, 200, "{}");
        });
        // From here on, SDK requests go to the slow server.
        SdkConfig.serverUrl = StubServer.baseUrl(slow) + "/";
        result = null;
        route("{isNeedUI:true, isMustCookie:true}");
        page = Robolectric.buildActivity(RegisterActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Going back while the request is still pending answers FC0000 at once, with no await, and
        // finishes the page.
        page.get().onBackPressed();
        assertEquals("FC0000", result.code);
        assertTrue(page.get().isFinishing());
        // Releases the parked handler before the server is stopped.
        hold.countDown();
        slow.stop(0);
    }
}
