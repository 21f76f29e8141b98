/*
 * Checks that GameFrozeZip and BackTraceSnapShotZip pack a crash folder under a temporary root
 * into a zip, or return null when the folder lacks the file their kind needs. Each test builds
 * folders with folder(), which also writes device.log at the root, so the root is also the ZipCore
 * base path. entries() and info() then read back the archive's sorted entry names and its
 * info.json. The assertions compare the entry list, the errorType and the actionTime, which comes
 * from the fixed modification time set on the files.
 */
package com.netease.androidcrashhandler.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SnapshotZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Makes the crash folder with the given files, and one file shared by all reports. */
    private ZipCore folder(String name, String... files) throws Exception {
        // newFolder throws if the name is already taken, so every call in a test needs its own
        // folder name. All folders of one test share the same root.
        File dir = tmp.newFolder(name);
        for (String file : files) {
            Files.write(new File(dir, file).toPath(), file.getBytes());
            // Every file gets the same modification time, so the actionTime read back from
            // info.json can be compared with this exact number.
            new File(dir, file).setLastModified(1700000000000L);
        }
        // This file is written at the root rather than in dir, so it sits outside every crash
        // folder. It is rewritten with the same content on each call.
        Files.write(new File(tmp.getRoot(), "device.log").toPath(), "shared".getBytes());
        return new ZipCore(tmp.getRoot().getPath());
    }

    private static List<String> entries(ZipFile zip) {
        List<String> names = new ArrayList<>();
        for (ZipEntry entry : Collections.list(zip.entries())) {
            names.add(entry.getName());
        }
        // Sorting makes the assertions independent of the order in which the zip stores its
        // entries.
        Collections.sort(names);
        return names;
    }

    private static JSONObject info(ZipFile zip) throws Exception {
        return new JSONObject(new String(zip.getInputStream(zip.getEntry("info.json")).readAllBytes(), "UTF-8"));
    }

    @Test
    public void frozeFolderBecomesSnapshotZipWithRenamedScreenshot() throws Exception {
        ZipCore core = folder("c1", "heart_beat_1.tombstone", "action_data_1");
        File zip = new GameFrozeZip(core, "c1").start();
        try (ZipFile zf = new ZipFile(zip)) {
            // The frozen zip also takes device.log from the root, and it stores the screenshot
            // with a .jpg suffix added.
            assertEquals(Arrays.asList("action_data_1.jpg", "device.log", "heart_beat_1.tombstone", "info.json"), entries(zf));
            assertEquals("SNAPSHOT", info(zf).getString("errorType"));
            assertEquals(1700000000000L, info(zf).getLong("actionTime"));
        }
        // The rename happens in the crash folder itself, not only inside the archive.
        assertTrue(new File(tmp.getRoot(), "c1/action_data_1.jpg").exists());

        // Without a screenshot the folder is packed all the same.
        try (ZipFile zf = new ZipFile(new GameFrozeZip(folder("c2", "game_froze_2"), "c2").start())) {
            assertEquals(Arrays.asList("device.log", "game_froze_2", "info.json"), entries(zf));
        }
    }

    @Test
    public void stackFolderBecomesBacktraceZipWithoutSharedFiles() throws Exception {
        // Unlike the frozen zip, this archive has no device.log, although folder() wrote one at
        // the root.
        File zip = new BackTraceSnapShotZip(folder("c3", "main.stack"), "c3").start();
        try (ZipFile zf = new ZipFile(zip)) {
            assertEquals(Arrays.asList("info.json", "main.stack"), entries(zf));
            assertEquals("BACKTRACE_SNAPSHOT", info(zf).getString("errorType"));
            assertEquals(1700000000000L, info(zf).getLong("actionTime"));
        }
    }

    @Test
    public void folderWithoutItsErrorFileGivesNoZip() throws Exception {
        ZipCore core = folder("c4", "main.stack", "heart_beat_1.log", "action_data_1");
        // A .stack file and heart_beat_1.log are not enough for GameFrozeZip; the first test's
        // folder had a .tombstone. When it gives null, the screenshot keeps its old name.
        assertNull(new GameFrozeZip(core, "c4").start());
        assertTrue(new File(tmp.getRoot(), "c4/action_data_1").exists());
        assertNull(new BackTraceSnapShotZip(folder("c5", "game_froze_1"), "c5").start());
        // Neither null case leaves a zip named after its folder at the root.
        assertFalse(new File(tmp.getRoot(), "c4.zip").exists() || new File(tmp.getRoot(), "c5.zip").exists());
    }
}
