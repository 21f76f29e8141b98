/*
 * Marks a crash-handler zip as a SNAPSHOT report. The checkEffective scan both validates the zip
 * and records state: a game_froze or heart_beat tombstone file sets the crash time, and an
 * action_data_ file is kept as the screenshot name. afterOperate later passes that name on, so it
 * relies on the scan having run first.
 */
package com.netease.androidcrashhandler.zip;

import java.io.File;

public class GameFrozeZip extends BaseZip {

    private long mCrashTime;
    private String mScreenShotFile;

    public GameFrozeZip(ZipCore zipCore, String fileName) {
        super(zipCore, fileName);
    }

    @Override
    protected boolean needExternalFile(String fileName) {
        return true;
    }

    @Override
    protected String getSubErrorType() {
        return "";
    }

    @Override
    protected String getErrorType() {
        return "SNAPSHOT";
    }

    @Override
    protected long actionTime() {
        return mCrashTime;
    }

    @Override
    protected void preOprate() {

    }

    @Override
    protected void afterOperate() {
        // mScreenShotFile is still null here if the scan found no action_data_ file.
        changeScreenShotFileSuffix(mScreenShotFile);
    }

    @Override
    protected boolean checkEffective() {
        boolean check = false;
        for (String tmp : mFileNameList) {
            // There is no break, so the last matching file sets mCrashTime and the last
            // action_data_ name wins.
            if (tmp.startsWith("game_froze") || (tmp.startsWith("heart_beat") && tmp.endsWith(".tombstone"))) {
                check = true;
                mCrashTime = new File(mTargetDir, tmp).lastModified();
            } else if (tmp.startsWith("action_data_")) {
                mScreenShotFile = tmp;
            }
        }
        return check;
    }

    @Override
    protected void connectFile() {}
}
