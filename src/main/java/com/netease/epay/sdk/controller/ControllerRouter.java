/*
 * Starts controllers by route name and tracks the running ones. route looks the name up in a fixed
 * name-to-class table, builds the controller reflectively with its params and callback, records it
 * and calls start. A name that is unknown or fails to build is answered with FC1002 through the
 * callback. RUNNING is a LinkedHashMap guarded by its own lock, and its insertion order makes the
 * last entry the newest controller, which getTopBus relies on. exit empties the map, closes all
 * SDK pages and reports once, while remove lets a controller drop itself.
 */
package com.netease.epay.sdk.controller;

import android.content.Context;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.h5c.AbsWebTurbo;
import com.netease.epay.sdk.h5c.WebTurboConfig;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start a game uses: {@link #route} makes the controller registered under a name and starts it.
 * The controllers are found by class name, so a module that is not built in answers its caller
 * with FC1002 instead of stopping the game. Running controllers are kept by name, newest last.
 */
public class ControllerRouter {
    public static final String NO_CONTROLLER_CODE = "FC1002";
    public static final String NO_CONTROLLER_MSG = "SDK内部出现错误退出";
    private static final String P = "com.netease.epay.sdk.";
    /**
     * Route name to fully qualified class name; filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> CONTROLLERS = new HashMap<>();
    /**
     * Route name to running controller; insertion order stands for start order.
     */
    private static final LinkedHashMap<String, BaseController> RUNNING = new LinkedHashMap<>();

    static {
        CONTROLLERS.put("register", P + "register.DeviceRegisterController");
        CONTROLLERS.put("confirmID", P + "acid.ConfirmIdController");
        CONTROLLERS.put("setPwd", P + "psw.SetPwdController");
        CONTROLLERS.put("verifyPwd", P + "psw.VerifyPwdController");
        CONTROLLERS.put("resetPwd", P + "psw.ResetPwdController");
        CONTROLLERS.put("modifyPwd", P + "psw.ModifyPwdController");
        CONTROLLERS.put("close_risk", P + "psw.CloseRiskController");
        CONTROLLERS.put("verifySms", P + "sms.VerifySmsController");
        CONTROLLERS.put("finger", P + "finger.FingerController");
        CONTROLLERS.put("face", P + "face.controller.FaceController");
        CONTROLLERS.put("faceH5", P + "face.controller.FaceH5Controller");
        CONTROLLERS.put("risk", P + "risk.RiskController");
        CONTROLLERS.put("verifyUrs", P + "risk.VerifyUrsController");
        CONTROLLERS.put("wallet", P + "wallet.WalletController");
        CONTROLLERS.put("card", P + "base_card.CardController");
        CONTROLLERS.put("modifyPhone", P + "rephone.ModifyPhoneController");
        CONTROLLERS.put("pay", P + "pay.PayController");
        CONTROLLERS.put("h5onlinebank", P + "pay.H5OnLineBankController");
        CONTROLLERS.put("h5c", P + "h5c.H5CController");
        CONTROLLERS.put("dw", P + "depositwithdraw.DepositWithdrawController");
    }

    /**
     * callback may be null, in which case a missing or failed controller is only logged.
     */
    public static void route(String name, Context context, JSONObject params, ControllerCallback callback) {
        BaseController controller = null;
        try {
            String className = CONTROLLERS.get(name);
            if (className != null) {
                // Class.forName, a missing constructor or the constructor itself may throw; all
                // land in the catch and leave controller null. Null params become an empty object,
                // so controllers always receive a non-null JSONObject.
                controller = (BaseController) Class.forName(className)
                        .getConstructor(JSONObject.class, ControllerCallback.class)
                        .newInstance(params != null ? params : new JSONObject(), callback);
            }
        } catch (Exception e) {
            // Reported but not rethrown, so the caller is still answered below.
            ExceptionUtil.handleException(e, "EP0001");
        }
        // Reached both for a name missing from CONTROLLERS and for a build that threw.
        if (controller == null) {
            LogUtil.e("no controller for route " + name);
            if (callback != null) {
                callback.dealResult(new ControllerResult(NO_CONTROLLER_CODE, NO_CONTROLLER_MSG));
            }
            return;
        }
        controller.key = name;
        synchronized (RUNNING) {
            // Removing first moves the entry to the end of the insertion order; a plain put on an
            // existing key would keep the old position, and getTopBus would not see this
            // controller as newest. An older controller under the same name is dropped from the
            // map without being ended.
            RUNNING.remove(name);
            RUNNING.put(name, controller);
        }
        controller.start(context);
    }

    public static BaseController getController(String name) {
        synchronized (RUNNING) {
            return RUNNING.get(name);
        }
    }

    /** The bus of the newest running controller, or the device session's. */
    public static CustomerDataBus getTopBus() {
        synchronized (RUNNING) {
            BaseController top = null;
            // Walks to the last value, which is the newest controller, because LinkedHashMap
            // offers no direct access to its last entry. With nothing running it falls back to
            // BaseData's bus.
            for (BaseController c : RUNNING.values()) {
                top = c;
            }
            return top != null ? top.getBus() : BaseData.getBus();
        }
    }

    public static CustomerDataBus getBusByCtrlKey(String key) {
        BaseController controller = getController(key);
        return controller != null ? controller.getBus() : null;
    }

    /** No offline packages ship with the SDK, so the turbo only logs what it was asked. */
    public static void newH5cWebTurbo(Context context, final WebTurboConfig config) {
        // Replaces whatever turbo BaseData.h5cWebTurbo held; config is captured and only printed
        // when initOfflinePkg is called.
        BaseData.h5cWebTurbo = new AbsWebTurbo() {
            @Override
            public void initOfflinePkg(Context context) {
                LogUtil.d("OfflinePkgRecord", "no offline package for " + config);
            }
        };
    }

    /**
     * Ends the SDK: every running controller leaves, the SDK's pages close, and the game's
     * callback (that of the oldest controller that has one) gets the code.
     */
    public static void exit(String code, String msg) {
        exit(code, msg, null);
    }

    /** The same, with what the game needs to go on as otherParams. */
    public static void exit(String code, String msg, JSONObject otherParams) {
        List<BaseController> controllers;
        synchronized (RUNNING) {
            // Snapshot and clear under the lock, so the callbacks below run without holding it and
            // a later remove finds nothing left.
            controllers = new ArrayList<>(RUNNING.values());
            RUNNING.clear();
        }
        // All SDK pages are closed before any callback is told.
        FrameworkActivityManager.getInstance().finishAll();
        // Iterates oldest first, and only the first controller that has a callback hears the
        // result; the return ends the loop, so later controllers' callbacks are skipped. Example:
        // with wallet (callback set) running and then dw (no callback), wallet's callback gets the
        // code.
        for (BaseController c : controllers) {
            if (c.callback != null) {
                c.callback.dealResult(new ControllerResult(code, msg, otherParams, null));
                return;
            }
        }
        LogUtil.i("SDK exit without a callback: " + code + " " + msg);
    }

    static void remove(BaseController controller) {
        synchronized (RUNNING) {
            // Removes by value, so it works whatever key the controller sits under; a controller
            // that was replaced under its name or cleared by exit is simply not found.
            RUNNING.values().remove(controller);
        }
    }
}
