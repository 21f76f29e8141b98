package stubs.face;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import stubs.epay.PayServer;

/**
 * Stand-in for the face-check SDK of the WEBANK_SDK channel (camera and liveness), a device
 * service: it needs the camera permission and an order (faceId, orderNo); whether the person
 * before the camera passes the liveness check is {@link #livePerson}, which a test or the example
 * sets. A pass is signed over the order as the face service would sign it for the payment server.
 */
public final class FaceCheck {
    public static volatile boolean livePerson = true;

    private FaceCheck() {
    }

    public interface Listener {
        void onResult(boolean success, String code, String msg, String sign);
    }

    public static void start(Context context, String faceId, String orderNo, Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                listener.onResult(false, "41001", "无法使用相机", null);
            } else if (faceId == null || orderNo == null) {
                listener.onResult(false, "41002", "刷脸参数错误", null);
            } else if (!livePerson) {
                listener.onResult(false, "41003", "活体检测未通过，请重试", null);
            } else {
                listener.onResult(true, "0", null, sign(faceId, orderNo));
            }
        });
    }

    public static String sign(String faceId, String orderNo) {
        return PayServer.sha("SHA-256", faceId + "|" + orderNo);
    }
}
