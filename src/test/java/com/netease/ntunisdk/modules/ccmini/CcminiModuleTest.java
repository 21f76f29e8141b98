/*
 * Drives the ccmini module through ModulesManager.extendFunc with JSON requests and checks two
 * things: the reply string each call returns, and the messages the module pushes later to the
 * listener registered in setUp. setUp builds a Robolectric activity and initialises the manager
 * with a listener that tags each pushed JSON with its callType and source and queues it. Tests
 * therefore read pushes in arrival order. They cover the start, control and close lifecycle, the
 * rejection of unknown methods and unparseable input, and requestPermission both when the
 * permission is already held and through the tips dialog and the system result.
 */
package com.netease.ntunisdk.modules.ccmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CcminiModuleTest {
    /**
     * Pushes may arrive from whatever thread the module calls back on; a blocking queue lets the
     * start test wait with a timeout for the engine message.
     */
    private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModulesManager.getInst().init(activity, (callType, source, json) -> {
            try {
                // callType and source are merged into the pushed JSON so assertions read them as
                // ordinary keys; a parse failure becomes an AssertionError so a malformed push
                // fails the test.
                replies.add(new JSONObject(json).put("callType", callType).put("source", source));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Every request goes out as callType "game" to the "ccmini" module, and the return is the
     * module's synchronous reply text.
     */
    private static String call(String json) {
        return ModulesManager.getInst().extendFunc("game", "ccmini", json);
    }

    @Test
    public void startDeliversEngineMessagesThenControlAndClose() throws Exception {
        assertEquals(0, new JSONObject(call("{\"methodId\":\"start\",\"autoStart\":false}")).getInt("respCode"));
        // The started message is pushed later, so this waits up to four seconds; null here means
        // no push arrived.
        JSONObject message = replies.poll(4, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("getMessage", message.getString("methodId"));
        assertEquals("game", message.getString("callType"));
        assertEquals("ccmini", message.getString("source"));
        // msgData is a JSON string nested inside result, hence the second parse; it carries back
        // the autoStart flag sent to start.
        JSONObject engine = new JSONObject(message.getJSONObject("result").getString("msgData"));
        assertEquals("started", engine.getString("type"));
        assertFalse(engine.getBoolean("autoStart"));

        // jsonCmd is itself escaped JSON, and the context value 7 sent with the command must come
        // back inside controlData.
        JSONObject control = new JSONObject(call("{\"methodId\":\"control\",\"jsonCmd\":\"{\\\"cmd\\\":\\\"status\\\"}\",\"context\":7}"));
        assertEquals(0, control.getInt("respCode"));
        assertEquals(0, control.getJSONObject("result").getInt("ccminiRet"));
        JSONObject state = new JSONObject(control.getJSONObject("result").getString("controlData"));
        assertEquals(7, state.getInt("context"));
        assertFalse(state.getBoolean("autoStart"));

        // A cmd other than status gives respCode 10000 and no result object, while the session
        // stays open for the close below.
        JSONObject badCommand = new JSONObject(call("{\"methodId\":\"control\",\"jsonCmd\":\"{\\\"cmd\\\":\\\"fly\\\"}\"}"));
        assertEquals(10000, badCommand.getInt("respCode"));
        assertFalse(badCommand.has("result"));

        // "CLOSE" in capitals closes the session; a second close and any later control then both
        // fail with 10000.
        assertEquals(0, new JSONObject(call("{\"methodId\":\"CLOSE\"}")).getInt("respCode"));
        assertEquals(10000, new JSONObject(call("{\"methodId\":\"close\"}")).getInt("respCode"));
        assertEquals(10000, new JSONObject(call("{\"methodId\":\"control\",\"jsonCmd\":\"{\\\"cmd\\\":\\\"status\\\"}\"}")).getInt("respCode"));
    }

    @Test
    public void unknownMethodAndInvalidJson() throws Exception {
        // For an unknown methodId the reply still holds the request field x=1 and adds respCode
        // 10000 with respMsg "ccmini error"; input that is not JSON returns an empty string.
        JSONObject reply = new JSONObject(call("{\"methodId\":\"fly\",\"x\":1}"));
        assertEquals(10000, reply.getInt("respCode"));
        assertEquals("ccmini error", reply.getString("respMsg"));
        assertEquals(1, reply.getInt("x"));
        assertEquals("", call("not json"));
    }

    @Test
    public void requestPermissionAlreadyGranted() throws Exception {
        // With RECORD_AUDIO already granted, the reply is pushed during the call itself, so a
        // plain poll finds it, and no dialog is shown.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, new JSONObject(call("{\"methodId\":\"requestPermission\"}")).getInt("respCode"));
        JSONObject reply = replies.poll();
        assertEquals("requestPermission", reply.getString("methodId"));
        assertEquals(0, reply.getInt("respCode"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    public void requestPermissionThroughDialogAndSystem() throws Exception {
        // Runs the dialog-then-system path once granted and once denied, so respCode 0 and 10000
        // are each traced from the permission result.
        for (int grant : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            call("{\"methodId\":\"requestPermission\",\"permissionTips\":\"Talk?\"}");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Talk?", shadowOf(dialog).getMessage().toString());
            // The system request only happens once the main looper runs after the click, and
            // nothing is pushed before the result, so the queue must still be empty.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
            assertTrue(replies.isEmpty());

            // The result goes back through ModulesManager, which routes it by request code to
            // ccmini; only then is the final reply pushed.
            ModulesManager.getInst().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
            JSONObject reply = replies.poll();
            assertEquals(grant == PackageManager.PERMISSION_GRANTED ? 0 : 10000, reply.getInt("respCode"));
            assertEquals("game", reply.optString("callType"));
            assertEquals("ccmini", reply.optString("source"));
        }

        // Without permissionTips the dialog shows the module's own string resource; the negative
        // button pushes respCode 10000 with respMsg "requestPermission fail".
        call("{\"methodId\":\"requestPermission\"}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ngmodules_ccmini_need_recordaudio_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject cancelled = replies.poll();
        assertEquals(10000, cancelled.getInt("respCode"));
        assertEquals("requestPermission fail", cancelled.getString("respMsg"));
    }
}
