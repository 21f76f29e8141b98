/*
 * Marks a crash-handler zip as a BACKTRACE_SNAPSHOT report. The zip counts as effective only when
 * its inherited file name list holds a name ending in .stack, and that file's modification time
 * becomes the action time.
 */
package com.netease.androidcrashhandler.zip;

import java.io.File;

public class BackTraceSnapShotZip extends BaseZip {

    private long mActionTime;

    public BackTraceSnapShotZip(ZipCore zipCore, String fileName) {
        super(zipCore, fileName);
    }

    @Override
    protected String getSubErrorType() {
        return "";
    }

    @Override
    protected String getErrorType() {
        return "BACKTRACE_SNAPSHOT";
    }

    @Override
    protected long actionTime() {
        return mActionTime;
    }

    @Override
    protected boolean needExternalFile(String fileName) {
        return false;
    }

    @Override
    protected void preOprate() {

    }

    @Override
    protected void afterOperate() {

    }

    @Override
    protected boolean checkEffective() {
        boolean check = false;
        for (String tmp : mFileNameList) {
            if (tmp.endsWith(".stack")) {
                check = true;
                // Stops at the first .stack name, so if there are several, the earliest listed
                // sets mActionTime; with none, mActionTime stays 0.
                mActionTime = new File(mTargetDir, tmp).lastModified();
                break;
            }
        }
        return check;
    }

    @Override
    protected void connectFile() {

    }
}
