/*
 * Robolectric checks of SdkLog, AbiDetector and FileUtils, run against real temp files or the
 * default Robolectric application.
 */
package app.sdkutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilTest {

    @Test
    public void sdkLogWritesTagSdLogAndHashesFiles() throws Exception {
        SdkLog.logInfo("lib %s loaded in %d ms", "OrbitSDK", 12);
        // The message is filled in like String.format and logged under the fixed tag "SDLog".
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("SDLog").get(0);
        assertEquals("lib OrbitSDK loaded in 12 ms", last.msg);

        File f = File.createTempFile("md5", ".bin");
        Files.write(f.toPath(), "hello".getBytes());
        assertEquals("5d41402abc4b2a76b9719d911017c592", SdkLog.computeMd5(f));
        // leading zeros are dropped: md5("363") = 00411460...
        Files.write(f.toPath(), "363".getBytes());
        assertEquals("411460f7c92d2124a67ea0f4cb5f85", SdkLog.computeMd5(f));
        // A file that can't be read gives "" instead of throwing.
        assertEquals("", SdkLog.computeMd5(new File(f.getPath() + ".missing")));
    }

    @Test
    public void abiFallsBackToArmAndProcessBitsTo32WithoutDexLoader() {
        Application app = RuntimeEnvironment.getApplication();
        // With no dex loader in the test, each detector falls back to its default: ABI "arm", a
        // "32"-bit process, and not the main process.
        assertEquals("arm", AbiDetector.getMachineAbi());
        assertEquals("32", AbiDetector.getProcessBits(app));
        assertEquals("arm", AbiDetector.resolveAbi(app));
        assertFalse(AbiDetector.isMainProcess(app));
    }

    @Test
    public void fileUtilsListsSortedAndDeletesTrees() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        // Names in mixed case and with other extensions test which files each listing picks.
        for (String name : new String[] {"b2.apk", "b10.APK", "a.txt", "classes2.dex", "Classes.dex", "other.dex"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        new File(dir, "sub/deeper").mkdirs();
        assertTrue(new File(dir, "sub/deeper/x.apk").createNewFile());

        // Sorted by name as strings, so "b10" comes before "b2"; the apk in sub/deeper is left
        // out, so only the folder itself is listed.
        assertArrayEquals(new File[] {new File(dir, "b10.APK"), new File(dir, "b2.apk")},
                FileUtils.listApkFiles(dir.getPath()));
        // Prefix "classes" picks up "Classes.dex" while "Classes" below matches nothing, so the
        // file name's case is ignored but the prefix's is not.
        assertArrayEquals(new File[] {new File(dir, "Classes.dex"), new File(dir, "classes2.dex")},
                FileUtils.listDexFiles(dir.getPath(), "classes"));
        assertEquals(0, FileUtils.listDexFiles(dir.getPath(), "Classes").length);
        // A missing folder gives an empty array, not null.
        assertEquals(0, FileUtils.listApkFiles(dir.getPath() + "/missing").length);

        // Nested folders and their files go too.
        FileUtils.deleteRecursively(dir);
        assertFalse(dir.exists());
    }
}
