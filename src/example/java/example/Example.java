package example;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import app.sdkutil.HttpClient2;
import com.netease.androidcrashhandler.thirdparty.lifecycle.Lifecycle;
import com.netease.androidcrashhandler.util.ScreenShotUtil;
import com.netease.androidcrashhandler.zip.GameFrozeZip;
import com.netease.androidcrashhandler.zip.ZipCore;
import com.netease.epay.sdk.acid.ui.ConfirmIDActivity;
import com.netease.epay.sdk.acid.ui.PrepareActivity;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.psw.R;
import com.netease.epay.sdk.psw.SetPwdActivity;
import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkConfig;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.wallet.ui.AccountDetailActivity;
import com.netease.epay.sdk.wallet.ui.WalletTransparentActivity;
import com.netease.ntunisdk.kas.DaemonUtil;

import org.json.JSONObject;

import stubs.epay.PayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the calling game's part under Robolectric: from its activity it calls the entries of the
 * SDK modules and prints what comes back. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        keepAlive(game);
        whitelist();
        crashReport(game);
        epayRegisterAndConfirmId(game.get());
        epayPay(game.get());
        wallet(game);
    }

    private void keepAlive(ActivityController<Activity> game) {
        System.out.println("DaemonUtil.init -> " + DaemonUtil.init(game.get()));
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("in background, service started: "
                + shadowOf(game.get().getApplication()).peekNextStartedService());
        game.restart().resume();
    }

    /** The payment module: route register, then confirmID, where the user sets a short password and confirms name, ID and phone. */
    private void epayRegisterAndConfirmId(Activity game) throws Exception {
        com.netease.epay.sdk.base.core.SdkConfig.serverUrl = stubs.epay.PayServer.start();
        java.util.function.Consumer<java.util.function.BooleanSupplier> waitFor = done -> {
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        ControllerResult[] got = new ControllerResult[1];
        ControllerRouter.route("register", game, new JSONObject("{isNeedUI:false}"), r -> got[0] = r);
        waitFor.accept(() -> got[0] != null);
        System.out.println("route(register) -> " + got[0].code + ", session " + ((CustomerDataBus) got[0].obj).sessionId);

        got[0] = null;
        ControllerRouter.route("confirmID", game, new JSONObject("{uuid:'order-1'}"), r -> got[0] = r);
        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor.accept(() -> shadowOf(prepare).peekNextStartedActivity() != null);
        Activity setPwd = Robolectric.buildActivity(SetPwdActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 2; i++) {
            ((EditText) setPwd.findViewById(R.id.et_pwd)).setText("135790");
            setPwd.findViewById(R.id.btn_pwd_next).performClick();
        }
        ConfirmIDActivity page = Robolectric.buildActivity(ConfirmIDActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
        ((EditText) page.findViewById(R.id.etName)).setText("王五");
        ((EditText) page.findViewById(R.id.etIdentity)).setText("11010519491231002X");
        ((EditText) page.findViewById(R.id.etPhone)).setText("13700000000");
        page.findViewById(R.id.btnNext).performClick();
        waitFor.accept(() -> page.getSupportFragmentManager().findFragmentByTag("ConfirmIdSmsFragment") != null);
        View sms = page.getSupportFragmentManager().findFragmentByTag("ConfirmIdSmsFragment").requireView();
        String code = stubs.epay.PayServer.state().sms.get("13700000000");
        System.out.println("SMS to 13700000000: " + code);
        ((EditText) sms.findViewById(R.id.et_sms_code)).setText(code);
        sms.findViewById(R.id.btn_sms_confirm).performClick();
        waitFor.accept(() -> got[0] != null);
        System.out.println("route(confirmID) -> " + got[0]);
    }

    /** The payment module: the game routes pay for one order; the user adds a card, and the server answers (unpaid: no test lets it pay). */
    private void epayPay(Activity game) throws Exception {
        java.util.function.Consumer<java.util.function.BooleanSupplier> waitFor = done -> {
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        ControllerResult[] got = new ControllerResult[1];
        ControllerRouter.route("pay", game, new JSONObject("{orderId:'order-2',amount:'88.00'}"), r -> got[0] = r);
        com.netease.epay.sdk.pay.ui.card.CardPayActivity page = Robolectric.buildActivity(
                com.netease.epay.sdk.pay.ui.card.CardPayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor.accept(() -> com.netease.epay.sdk.base.core.BaseData.queryIdentityInfo != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_card_no)).setText("6222021234567890");
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_next).performClick();
        waitFor.accept(() -> page.findViewById(com.netease.epay.sdk.base_card.R.id.et_phone) != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_phone)).setText("13700000000");
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_send_sms).performClick();
        waitFor.accept(() -> stubs.epay.PayServer.state().sms.get("13700000000") != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_input_sms)).setText(stubs.epay.PayServer.state().sms.get("13700000000"));
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_done).performClick();
        waitFor.accept(page::isFinishing);
        Robolectric.buildActivity(com.netease.epay.sdk.pay.ui.PayingActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        waitFor.accept(() -> got[0] != null);
        System.out.println("route(pay) -> " + got[0]);
    }

    private void whitelist() throws Exception {
        File folder = Files.createTempDirectory("whitelist").toFile();
        Files.write(new File(folder, "g37_unisec.json").toPath(), "{\"uids\":[\"1001\",\"1002\"]}".getBytes());
        stubs.WhitelistServer.serve(folder);
        System.out.println("fetchWhitelist(g37) -> " + HttpClient2.fetchWhitelist("g37", false));
        System.out.println("fetchWhitelist(g99) -> \"" + HttpClient2.fetchWhitelist("g99", false) + "\"");
    }

    private void crashReport(ActivityController<Activity> game) throws Exception {
        Lifecycle.getInstence().init(game.get());
        File root = Files.createTempDirectory("crash").toFile();
        File folder = new File(root, "froze_1");
        folder.mkdir();
        Files.write(new File(folder, "game_froze_1").toPath(), "main thread blocked for 5 s".getBytes());
        File shot = new File(folder, "action_data_1");
        ScreenShotUtil.getInstance().takeScreenshot(shot.getPath());
        System.out.println("takeScreenshot -> " + shot + ", " + shot.length() + " bytes");
        File zip = new GameFrozeZip(new ZipCore(root.getPath()), "froze_1").start();
        System.out.println("GameFrozeZip.start -> " + zip);
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                System.out.println("  " + e.getName() + " (" + e.getSize() + " bytes)");
            }
            System.out.println("  info.json: " + new String(zf.getInputStream(zf.getEntry("info.json")).readAllBytes()));
        }
    }

    /** The game opens the payment wallet (route "wallet", channel 0) and hears when it closes. */
    private void wallet(ActivityController<Activity> game) throws Exception {
        SdkConfig.serverUrl = PayServer.start();
        BaseData.getBus().sessionId = null;
        String[] registered = new String[1];
        ControllerRouter.route("register", game.get(), new JSONObject().put("isNeedUI", false), r -> registered[0] = r.code);
        EpayTests.await(() -> registered[0] != null);
        System.out.println("register -> " + registered[0]);
        PayServer.state().sessions.get(BaseData.getBus().sessionId).account.balanceCents = 8800;
        ControllerRouter.route("wallet", game.get(), new JSONObject().put("channel", 0),
                r -> System.out.println("wallet -> " + r.code));
        Activity loader = Robolectric.buildActivity(WalletTransparentActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup().get();
        EpayTests.await(loader::isFinishing);
        ActivityController<AccountDetailActivity> wallet = Robolectric.buildActivity(AccountDetailActivity.class,
                shadowOf(loader).getNextStartedActivity()).setup();
        System.out.println("wallet balance: " + ((TextView) wallet.get().findViewById(
                com.netease.epay.sdk.wallet.R.id.tvBalanceAmount)).getText());
        wallet.pause().stop().destroy();
    }
}
