/*
 * Plays a game that drives several SDK modules from one Robolectric activity and prints each
 * reply. The order covers keep-alive, whitelist fetch, crash zip, recorded voice, location and
 * device rank, voice chat and Orbit, then payment register, identity confirmation, card pay and
 * wallet. Each step calls an entry point, then pumps the main looper or waits until a reply or a
 * page change shows up. The payment steps talk to a stub pay server. Its address is set in
 * epayRegisterAndConfirmId, so the later payment steps rely on running after it.
 */
package example;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.netease.androidcrashhandler.thirdparty.lifecycle.Lifecycle;
import com.netease.androidcrashhandler.util.ScreenShotUtil;
import com.netease.androidcrashhandler.zip.GameFrozeZip;
import com.netease.androidcrashhandler.zip.ZipCore;
import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.acid.ui.ConfirmIDActivity;
import com.netease.epay.sdk.acid.ui.PrepareActivity;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkConfig;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.pay.ui.PayingActivity;
import com.netease.epay.sdk.pay.ui.card.CardPayActivity;
import com.netease.epay.sdk.psw.R;
import com.netease.epay.sdk.psw.SetPwdActivity;
import com.netease.epay.sdk.wallet.ui.AccountDetailActivity;
import com.netease.epay.sdk.wallet.ui.WalletTransparentActivity;
import com.netease.ntunisdk.SdkAmapLocation;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.kas.DaemonUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.orbitsdk.OrbitSDKAndroidSupport;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.sdkutil.HttpClient2;
import stubs.Orbit;
import stubs.RankServer;
import stubs.WhitelistServer;
import stubs.epay.PayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the calling game's part under Robolectric: from its activity it calls the entries of the
 * SDK modules and prints what comes back. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    /**
     * One test runs every step in turn on the same activity; keepAlive must leave it resumed
     * again, because later steps start pages and read started intents from it.
     */
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it counts as the
        // foreground activity from the first step on.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        keepAlive(game);
        whitelist();
        crashReport(game);
        voice(game.get());
        locationAndRank(game.get());
        voiceChatAndOrbit(game.get());
        epayRegisterAndConfirmId(game.get());
        epayPay(game.get());
        wallet(game);
    }

    private void keepAlive(ActivityController<Activity> game) {
        // Prints whatever init returns before the app leaves the foreground.
        System.out.println("DaemonUtil.init -> " + DaemonUtil.init(game.get()));
        // Pausing and stopping the only activity puts the app in the background, which is the
        // state the keep-alive code is meant to react to.
        game.pause().stop();
        // One simulated second lets delayed main-thread posts run, so any service start they make
        // is recorded before the next line checks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // peekNextStartedService reads the recorded start without using it up, and shows null when
        // no service was started.
        System.out.println("in background, service started: "
                + shadowOf(game.get().getApplication()).peekNextStartedService());
        // Brings the activity back to resumed for the steps that follow.
        game.restart().resume();
    }

    private void whitelist() throws Exception {
        // The stub serves files from this temporary folder, and only a file for "g37" is put in
        // it.
        File folder = Files.createTempDirectory("whitelist").toFile();
        Files.write(new File(folder, "g37_unisec.json").toPath(), "{\"uids\":[\"1001\",\"1002\"]}".getBytes());
        WhitelistServer.serve(folder);
        // The g37 call finds the file written above; the g99 call has no file to find, and the
        // quotes show the exact bounds of the string it gets.
        System.out.println("fetchWhitelist(g37) -> " + HttpClient2.fetchWhitelist("g37", false));
        System.out.println("fetchWhitelist(g99) -> \"" + HttpClient2.fetchWhitelist("g99", false) + "\"");
    }

    private void crashReport(ActivityController<Activity> game) throws Exception {
        // Makes the game the current activity of the lifecycle tracker before any crash code asks
        // for it.
        Lifecycle.getInstence().init(game.get());
        File root = Files.createTempDirectory("crash").toFile();
        // Lays out the tree that ZipCore expects: crash folder "froze_1" under the root, so the
        // zip lands at root/froze_1.zip.
        File folder = new File(root, "froze_1");
        folder.mkdir();
        Files.write(new File(folder, "game_froze_1").toPath(), "main thread blocked for 5 s".getBytes());
        File shot = new File(folder, "action_data_1");
        // The screenshot is written into the crash folder before GameFrozeZip is built, because
        // BaseZip lists the folder's files only when it is constructed.
        ScreenShotUtil.getInstance().takeScreenshot(shot.getPath());
        System.out.println("takeScreenshot -> " + shot + ", " + shot.length() + " bytes");
        // start() returns null when the folder is not taken as a froze report or packing fails;
        // new ZipFile would then throw.
        File zip = new GameFrozeZip(new ZipCore(root.getPath()), "froze_1").start();
        System.out.println("GameFrozeZip.start -> " + zip);
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                System.out.println("  " + e.getName() + " (" + e.getSize() + " bytes)");
            }
            // info.json is always the first entry ZipCore writes, and it holds the error type, sub
            // type and action time.
            System.out.println("  info.json: " + new String(zf.getInputStream(zf.getEntry("info.json")).readAllBytes()));
        }
    }

    /** Records two seconds, uploads the file, downloads it by its key and plays it back. */
    private void voice(Activity game) {
        // Holds every callback reply; await scans it by methodId.
        List<JSONObject> replies = new ArrayList<>();
        // Each module callback is parsed at once, so a reply that is not JSON fails the run here
        // rather than being lost.
        ModulesManager.getInst().init(game, (callType, source, json) -> {
            System.out.println(source + " -> " + callType + ": " + json);
            try {
                replies.add(new JSONObject(json));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls up to 500 rounds of about 10 ms each, so roughly 5 s at least, pumping the main
        // looper each round so that posted callbacks can arrive.
        Function<String, JSONObject> await = methodId -> {
            for (int i = 0; i < 500; i++) {
                for (JSONObject reply : replies) {
                    if (methodId.equals(reply.optString("methodId"))) {
                        // A match clears the whole list, which also drops any other replies
                        // gathered so far; each await therefore sees only replies that arrive
                        // after the last match.
                        replies.clear();
                        return reply.optJSONObject("result");
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Reached after the 500 rounds, or at once if the sleep is interrupted.
            throw new IllegalStateException("no " + methodId);
        };
        ModulesManager voice = ModulesManager.getInst();
        // Recording is asked for only after the permission is granted.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Asks for decibel callbacks at interval "1" while recording; those replies also land in
        // the list and are dropped by the next match.
        voice.extendFunc("example", "ngvoice", "{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"hello.wav\","
                + "\"enableDecibelCallback\":\"1\",\"decibelCallbackInterval\":\"1\"}");
        // Two simulated seconds of recording pass before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        voice.extendFunc("example", "ngvoice", "{\"methodId\":\"ntStopRecord\"}");
        // Each step uses the path or key from the previous reply: record gives a path, upload
        // gives a key, download gives a new path.
        String recorded = await.apply("onRecordFinish").optString("voiceFilePath");
        voice.extendFunc("example", "ngvoice", "{\"methodId\":\"ntUploadVoiceFile\",\"filePath\":\"" + recorded + "\"}");
        String key = await.apply("onUploadFinish").optString("key");
        voice.extendFunc("example", "ngvoice", "{\"methodId\":\"ntDownloadVoiceFile\",\"key\":\"" + key + "\",\"voiceFileName\":\"copy.wav\"}");
        String copy = await.apply("onDownloadFinish").optString("voiceFilePath");
        // the device's media player is told how long the file plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Plays the downloaded copy, whose length the line above sets to 2000 ms.
        voice.extendFunc("example", "ngvoice", "{\"methodId\":\"ntStartPlayback\",\"voiceFilePath\":\"" + copy + "\"}");
        // Advancing two seconds matches the 2000 ms set for the file, so playback can reach its
        // end and send its finish reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Waits only for the reply to exist; its result is not read.
        await.apply("onPlaybackFinish");
    }

    private void locationAndRank(Activity game) throws Exception {
        // The permission and a simulated GPS fix at 30.25, 120.16 with 20 m accuracy come before
        // the SDK is created, so the Android fix is there when the plug-in falls back to it.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Answers a rank lookup keyed by this device's Build.MODEL with a fixed level and score.
        RankServer.serve(Collections.singletonMap(Build.MODEL, "{\"level\":\"high\",\"score\":88}"), null);

        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        SdkMgr sdk = new SdkMgr();
        // Every extendFunc reply is queued as a string and read by the polling loop below.
        sdk.setExtendFuncListener(replies::add);
        sdk.init(game);
        // Each method is sent as a JSON call and its first reply printed before the next is sent.
        for (String methodId : new String[]{"getLocation", "getDeviceRank"}) {
            sdk.extendFunc("{\"methodId\":\"" + methodId + "\"}");
            if ("getLocation".equals(methodId)) {
                // The AMap service does not run under Robolectric: its client's answer (no fix, as
                // with no network) is handed to the plug-in, which then takes the Android fix.
                AMapLocation none = new AMapLocation("lbs");
                // A connection-failure error code makes the fix read as missing.
                none.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
                // The plug-in lives in a private field of SdkMgr, so reflection is the only way to
                // reach its listener.
                Field plugin = SdkMgr.class.getDeclaredField("plugin");
                plugin.setAccessible(true);
                ((SdkAmapLocation) plugin.get(sdk)).onLocationChanged(none);
            }
            String reply = null;
            // Pumps the main looper and polls for up to 15000 ms in 20 ms steps; reply stays null
            // and prints as null if nothing comes.
            for (long end = System.currentTimeMillis() + 15000; null == reply && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                reply = replies.poll(20, TimeUnit.MILLISECONDS);
            }
            System.out.println(methodId + " -> " + reply);
        }
    }

    /** Voice chat (ccmini) through the modules manager, then the native side that Orbit's init fills. */
    private void voiceChatAndOrbit(Activity activity) throws Exception {
        // Re-initialises the shared modules manager with a callback that only prints, replacing
        // the listener the voice step used.
        ModulesManager.getInst().init(activity, (callType, source, json) ->
                System.out.println("callback " + callType + "/" + source + " <- " + json));
        // Each extendFunc returns a value directly, which is printed next to the callbacks that
        // come later.
        System.out.println("ccmini start -> " + ModulesManager.getInst().extendFunc("game", "ccmini", "{\"methodId\":\"start\"}"));
        // jsonCmd is a JSON string nested inside the outer JSON, hence the double escaping.
        System.out.println("ccmini control -> " + ModulesManager.getInst().extendFunc("game", "ccmini",
                "{\"methodId\":\"control\",\"jsonCmd\":\"{\\\"cmd\\\":\\\"status\\\"}\",\"context\":1}"));
        Thread.sleep(1500); // the module polls the engine's messages after 1 s: a getMessage callback
        System.out.println("ccmini close -> " + ModulesManager.getInst().extendFunc("game", "ccmini", "{\"methodId\":\"close\"}"));

        // Orbit.state() shows what the native side holds after Java init.
        OrbitSDKAndroidSupport.initOrbitJava(activity);
        System.out.println("Orbit native side after initOrbitJava:\n" + Orbit.state());
    }

    /** The payment module: route register, then confirmID, where the user sets a short password and confirms name, ID and phone. */
    private void epayRegisterAndConfirmId(Activity game) throws Exception {
        // Every later payment request goes to the stub server started here; wallet and epayPay
        // depend on this line having run.
        SdkConfig.serverUrl = PayServer.start();
        // A one-slot array lets the callback lambda store the result; await polls it until it is
        // set.
        ControllerResult[] got = new ControllerResult[1];
        // org.json accepts the unquoted key in this lenient form.
        ControllerRouter.route("register", game, new JSONObject("{isNeedUI:false}"), r -> got[0] = r);
        EpayTests.await(() -> got[0] != null);
        System.out.println("route(register) -> " + got[0].code + ", session " + ((CustomerDataBus) got[0].obj).sessionId);

        got[0] = null;
        ControllerRouter.route("confirmID", game, new JSONObject("{uuid:'order-1'}"), r -> got[0] = r);
        // The route starts PrepareActivity from the game; building it from that exact intent keeps
        // its extras.
        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // PrepareActivity starts the next page only after its own request, so the wait comes
        // before the intent is taken.
        EpayTests.await(() -> shadowOf(prepare).peekNextStartedActivity() != null);
        Activity setPwd = Robolectric.buildActivity(SetPwdActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
        // The password page is filled and submitted twice, once to enter and once to confirm.
        for (int i = 0; i < 2; i++) {
            ((EditText) setPwd.findViewById(R.id.et_pwd)).setText("135790");
            setPwd.findViewById(R.id.btn_pwd_next).performClick();
        }
        // The identity page is the next page PrepareActivity starts once the password is set.
        ConfirmIDActivity page = Robolectric.buildActivity(ConfirmIDActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
        ((EditText) page.findViewById(R.id.etName)).setText("王五");
        ((EditText) page.findViewById(R.id.etIdentity)).setText("11010519491231002X");
        ((EditText) page.findViewById(R.id.etPhone)).setText("13700000000");
        page.findViewById(R.id.btnNext).performClick();
        // Clicking next shows the SMS fragment only after a server round trip.
        EpayTests.await(() -> page.getSupportFragmentManager().findFragmentByTag("ConfirmIdSmsFragment") != null);
        View sms = page.getSupportFragmentManager().findFragmentByTag("ConfirmIdSmsFragment").requireView();
        // The stub server records each code it sends by phone number, which stands in for reading
        // the phone.
        String code = PayServer.state().sms.get("13700000000");
        System.out.println("SMS to 13700000000: " + code);
        ((EditText) sms.findViewById(R.id.et_sms_code)).setText(code);
        sms.findViewById(R.id.btn_sms_confirm).performClick();
        // The route's callback is set only after the SMS is accepted and the real name step ends.
        EpayTests.await(() -> got[0] != null);
        System.out.println("route(confirmID) -> " + got[0]);
    }

    /** The payment module: the game routes pay for one order; the user adds a card, and the server answers (unpaid: no test lets it pay). */
    private void epayPay(Activity game) throws Exception {
        // Same one-slot holder as in the confirm step, set by the pay route's callback.
        ControllerResult[] got = new ControllerResult[1];
        ControllerRouter.route("pay", game, new JSONObject("{orderId:'order-2',amount:'88.00'}"), r -> got[0] = r);
        CardPayActivity page = Robolectric.buildActivity(CardPayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Waits for the identity info the card page loads on start, since the card form is filled
        // in only after it.
        EpayTests.await(() -> BaseData.queryIdentityInfo != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_card_no)).setText("6222021234567890");
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_next).performClick();
        // The phone field exists only after the card number step has moved on.
        EpayTests.await(() -> page.findViewById(com.netease.epay.sdk.base_card.R.id.et_phone) != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_phone)).setText("13700000000");
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_send_sms).performClick();
        // Waits until the stub has sent a code to this phone before reading it.
        EpayTests.await(() -> PayServer.state().sms.get("13700000000") != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_input_sms)).setText(PayServer.state().sms.get("13700000000"));
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_done).performClick();
        // The card page finishes itself once the card is added; only then is its next intent,
        // PayingActivity, there.
        EpayTests.await(page::isFinishing);
        Robolectric.buildActivity(PayingActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        EpayTests.await(() -> got[0] != null);
        System.out.println("route(pay) -> " + got[0]);
    }

    /** The game opens the payment wallet (route "wallet", channel 0) and hears when it closes. */
    private void wallet(ActivityController<Activity> game) throws Exception {
        // Registers again to get a session whose stub account can be changed.
        ControllerResult[] registered = new ControllerResult[1];
        ControllerRouter.route("register", game.get(), new JSONObject().put("isNeedUI", false), r -> registered[0] = r);
        EpayTests.await(() -> registered[0] != null);
        System.out.println("register -> " + registered[0].code);
        // 8800 cents is set straight into the stub's account for that session, so the wallet
        // should show 88.00.
        PayServer.state().sessions.get(((CustomerDataBus) registered[0].obj).sessionId).account.balanceCents = 8800;
        // The callback prints the code the wallet returns when it closes.
        ControllerRouter.route("wallet", game.get(), new JSONObject().put("channel", 0),
                r -> System.out.println("wallet -> " + r.code));
        // The wallet route opens a transparent loader, which starts the account page and then
        // finishes.
        Activity loader = Robolectric.buildActivity(WalletTransparentActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup().get();
        EpayTests.await(loader::isFinishing);
        ActivityController<AccountDetailActivity> wallet = Robolectric.buildActivity(AccountDetailActivity.class,
                shadowOf(loader).getNextStartedActivity()).setup();
        System.out.println("wallet balance: " + ((TextView) wallet.get().findViewById(
                com.netease.epay.sdk.wallet.R.id.tvBalanceAmount)).getText());
        // Tearing the wallet page down to destroy is what lets the route's closing callback run.
        wallet.pause().stop().destroy();
    }
}
