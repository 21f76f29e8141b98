package example;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.sdkutil.HttpClient2;
import com.netease.ntunisdk.kas.DaemonUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.orbitsdk.OrbitSDKAndroidSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the calling game's part under Robolectric: from its activity it calls the entries of the
 * SDK modules and prints what comes back. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        keepAlive(game);
        whitelist();
        voiceAndOrbit(game.get());
    }

    private void keepAlive(ActivityController<Activity> game) {
        System.out.println("DaemonUtil.init -> " + DaemonUtil.init(game.get()));
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("in background, service started: "
                + shadowOf(game.get().getApplication()).peekNextStartedService());
        game.start().resume();
    }

    private void voiceAndOrbit(Activity activity) throws Exception {
        ModulesManager.getInst().init(activity, (callType, source, json) ->
                System.out.println("callback " + callType + "/" + source + " <- " + json));
        System.out.println("ccmini start -> " + ModulesManager.getInst().extendFunc("game", "ccmini", "{\"methodId\":\"start\"}"));
        System.out.println("ccmini control -> " + ModulesManager.getInst().extendFunc("game", "ccmini",
                "{\"methodId\":\"control\",\"jsonCmd\":\"{\\\"cmd\\\":\\\"status\\\"}\",\"context\":1}"));
        Thread.sleep(1500); // the module polls the engine's messages after 1 s: a getMessage callback
        System.out.println("ccmini close -> " + ModulesManager.getInst().extendFunc("game", "ccmini", "{\"methodId\":\"close\"}"));

        OrbitSDKAndroidSupport.initOrbitJava(activity);
        System.out.println("Orbit native side after initOrbitJava:\n" + stubs.Orbit.state());
    }

    private void whitelist() throws Exception {
        File folder = Files.createTempDirectory("whitelist").toFile();
        Files.write(new File(folder, "g37_unisec.json").toPath(), "{\"uids\":[\"1001\",\"1002\"]}".getBytes());
        stubs.WhitelistServer.serve(folder);
        System.out.println("fetchWhitelist(g37) -> " + HttpClient2.fetchWhitelist("g37", false));
        System.out.println("fetchWhitelist(g99) -> \"" + HttpClient2.fetchWhitelist("g99", false) + "\"");
    }
}
