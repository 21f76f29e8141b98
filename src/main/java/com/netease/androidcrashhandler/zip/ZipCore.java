/*
 * Writes crash zips into a root folder. Each BaseZip names a folder under the root, and zip()
 * packs info.json, then that folder's listed files, then the root's own files that the BaseZip
 * asks for.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs crash folders. Each crash folder is a folder under the root; the files lying in the root
 * itself are shared by all reports. The zip of folder "x" is written to the root as "x.zip", with
 * an "info.json" entry that records the error type, sub type and action time.
 */
public class ZipCore {
    private final File mRootDir;

    public ZipCore(String rootDir) {
        mRootDir = new File(rootDir);
    }

    /**
     * Package-private: BaseZip calls it from its constructor to find its folder.
     */
    File getFolder(String fileName) {
        return new File(mRootDir, fileName);
    }

    File zip(BaseZip zip) {
        // Example: root "/r" and folder "froze_1" give "/r/froze_1.zip", written beside the
        // folders.
        File out = new File(mRootDir, zip.mFileName + ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            JSONObject info = new JSONObject();
            info.put("errorType", zip.getErrorType());
            info.put("subErrorType", zip.getSubErrorType());
            info.put("actionTime", zip.actionTime());
            zos.putNextEntry(new ZipEntry("info.json"));
            zos.write(info.toString().getBytes("UTF-8"));
            zos.closeEntry();
            // Uses the list taken when the BaseZip was built, so it includes any renames and
            // leaves out files added later.
            for (String name : zip.mFileNameList) {
                addFile(zos, new File(zip.mTargetDir, name));
            }
            // listFiles also returns the crash folders, and addFile skips them as non-files.
            File[] shared = mRootDir.listFiles();
            if (shared != null) {
                for (File file : shared) {
                    // Skipping .zip names keeps earlier zips out, including the one being written
                    // here, which already sits in the root.
                    if (!file.getName().endsWith(".zip") && zip.needExternalFile(file.getName())) {
                        addFile(zos, file);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("trace", "[ZipCore] Failed to zip " + zip.mFileName + ": " + e);
            out.delete();
            return null;
        }
        LogUtils.i("trace", "[ZipCore] " + zip.getErrorType() + " zip written to " + out);
        return out;
    }

    private static void addFile(ZipOutputStream zos, File file) throws IOException {
        // Missing files and folders are silently left out.
        if (!file.isFile()) {
            return;
        }
        zos.putNextEntry(new ZipEntry(file.getName()));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            // read gives -1 at end of file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                zos.write(buf, 0, n);
            }
        }
        zos.closeEntry();
    }
}
