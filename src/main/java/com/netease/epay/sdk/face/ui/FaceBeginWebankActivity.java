/*
 * Ties the guide page's next button to FaceWebankHelper, which runs the whole check, and starts it
 * only once the camera permission is held. REQ_CODE_FACE comes from FaceBeginBaseActivity.
 */
package com.netease.epay.sdk.face.ui;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import com.netease.epay.sdk.base.util.PermissionUtils;
import com.netease.epay.sdk.face.util.FaceWebankHelper;

/**
 * The guide page of the WEBANK_SDK channel: next starts the face check, asking for the camera first.
 */
public class FaceBeginWebankActivity extends FaceBeginBaseActivity {

    @Override
    protected void onNextButtonClick() {
        if (PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA)) {
            new FaceWebankHelper(this).uploadIndifityInfo();
        } else {
            // Without the camera permission nothing starts here; the check resumes from
            // onRequestPermissionsResult once the user grants it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CODE_FACE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again instead of reading grantResults, and a denial leaves the
        // user on the guide page with nothing started.
        if (requestCode == REQ_CODE_FACE && PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA)) {
            new FaceWebankHelper(this).uploadIndifityInfo();
        }
    }
}
