/*
 * Packs one crash folder into one zip. A subclass supplies the steps, the check and the report
 * fields. start() runs them in order and hands this object to ZipCore, which reads the folder, the
 * file list and those fields to write the zip.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One crash folder under the ZipCore's root, packed into one zip by start(). Subclasses tell
 * whether the folder holds their kind of error, and its type and time.
 */
public abstract class BaseZip {
    /**
     * Owns the root; folder lookup and the actual packing go through it.
     */
    protected final ZipCore mZipCore;
    protected final String mFileName;
    protected final File mTargetDir;
    /** Names of the files in the folder, listed when this object is made. */
    protected final List<String> mFileNameList = new ArrayList<>();

    /**
     * The folder path comes from the ZipCore root plus fileName; a folder that is missing or
     * unreadable gives an empty file list, not an error.
     */
    public BaseZip(ZipCore zipCore, String fileName) {
        mZipCore = zipCore;
        mFileName = fileName;
        mTargetDir = zipCore.getFolder(fileName);
        String[] names = mTargetDir.list();
        if (names != null) {
            mFileNameList.addAll(Arrays.asList(names));
        }
    }

    /**
     * Runs the steps, then packs the folder. Returns the zip, or null when the folder is not
     * effective or packing failed.
     */
    public File start() {
        // Order matters: preOprate runs before the check, and connectFile and afterOperate only
        // run on a folder that passes it.
        preOprate();
        if (!checkEffective()) {
            LogUtils.i("trace", "[BaseZip] " + mFileName + " is not effective for " + getErrorType());
            return null;
        }
        connectFile();
        afterOperate();
        return mZipCore.zip(this);
    }

    /**
     * Gives the screenshot file the JPEG suffix it was written with. Null means there is none.
     */
    protected void changeScreenShotFileSuffix(String fileName) {
        if (fileName == null) {
            return;
        }
        // Example: "shot.png" becomes "shot.jpg", "action_data_1" becomes "action_data_1.jpg", and
        // ".x" becomes ".x.jpg" because a dot at index 0 is not treated as a suffix.
        int dot = fileName.lastIndexOf('.');
        String newName = (dot > 0 ? fileName.substring(0, dot) : fileName) + ".jpg";
        // If the name already ends in .jpg or the rename fails, the list keeps the old name, so
        // the zip still finds the file.
        if (!newName.equals(fileName) && new File(mTargetDir, fileName).renameTo(new File(mTargetDir, newName))) {
            mFileNameList.set(mFileNameList.indexOf(fileName), newName);
        }
    }

    protected abstract String getSubErrorType();

    protected abstract String getErrorType();

    protected abstract long actionTime();

    /** Whether a file shared by all reports (one beside the crash folders) goes into this zip. */
    protected abstract boolean needExternalFile(String fileName);

    protected abstract void preOprate();

    protected abstract void afterOperate();

    protected abstract boolean checkEffective();

    protected abstract void connectFile();
}
