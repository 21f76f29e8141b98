/*
 * Java side of a native SDK. The static initializer loads two native libraries, and initOrbitJava
 * does one-time setup: it stores the context, initializes ModulesManager by reflection, starts the
 * native side and registers lifecycle tracking. The static context field is shared by every
 * getter, which return "unknown" or "" until it is set. Device identifiers and the channel come
 * from a small JSON request passed reflectively to ModulesManager.extendFunc. Reflection failures
 * are logged and turned into empty strings, and the idle and keep-alive calls forward to
 * DaemonUtil.
 */
package com.netease.orbitsdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.netease.ntunisdk.kas.DaemonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class OrbitSDKAndroidSupport {
    
    static {
        // If either library cannot be loaded, UnsatisfiedLinkError is thrown when the class is
        // first initialized, and no method here can be used.
        System.loadLibrary("OrbitSDK");
        System.loadLibrary("OrbitSDKAndroidSupport");
    }

    /**
     * Implemented in the native libraries. initOrbitJava passes it the class loader that loaded
     * the supplied context's class.
     */
    public static native void initOrbit(ClassLoader cl);
    /**
     * Called from LifeCycleUtil: true when the started-activity count falls to zero or below, and
     * false on each start that leaves it positive.
     */
    public static native void onAppBackgroundChanged(boolean background);

    static String TAG = "OrbitSDK";
    /**
     * Set before the reflective call, so ModulesManager.init is attempted at most once, even if
     * that attempt fails.
     */
    static Boolean initDeviceInfoModule = false;

    /**
     * volatile so the unlocked first check in initOrbitJava sees the write made inside the lock
     * (double-checked locking).
     */
    private static volatile boolean hasInit = false;
    private static final Object initLock = new Object();
    /**
     * Assigned only in initOrbitJava and null until then. The caller's object is stored as given,
     * so an Activity passed in is kept alive.
     */
    static Context context = null;

    public static void initOrbitJava(Context context) {
        Log.i(TAG, "OrbitSDKAndroidSupport [initOrbitJava], initOrbitJava");
        if (!hasInit) {
            synchronized (initLock) {
                if (!hasInit) {
                    // context is stored first because the next steps read it. hasInit is set only
                    // after every step succeeds. A null context throws at getClass(), leaving
                    // hasInit false, so a later call runs the steps again. initDeviceInfoModule
                    // then skips, since its own flag is already set.
                    OrbitSDKAndroidSupport.context = context;
                    initDeviceInfoModule(OrbitSDKAndroidSupport.context);
                    initOrbit(OrbitSDKAndroidSupport.context.getClass().getClassLoader());
                    LifeCycleUtil.registerLifeCycle(OrbitSDKAndroidSupport.context);
                    hasInit = true;
                }
            }
        }

        // Also true when another thread finished the setup while this one waited for the lock.
        if (hasInit) {
            Log.i(TAG, "OrbitSDKAndroidSupport [initOrbitJava],initOrbitJava completed");
        }
    }

    public static void initDeviceInfoModule(Context context) {
        Log.i(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule]");
        // A null context returns before the flag is set, so a later call with a real context can
        // still initialize.
        if (initDeviceInfoModule || context == null) return;

        initDeviceInfoModule = true;
        Log.i(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], init ModulesManager");
        try {
            // Resolved by name at run time. If the class is absent, only an error is logged and
            // initOrbitJava carries on.
            Class<?> modulesManagerClass = Class.forName("com.netease.ntunisdk.modules.api.ModulesManager");
            Method getInstMethod = modulesManagerClass.getDeclaredMethod("getInst");
            Object modulesManagerInstance = getInstMethod.invoke(null); // Call static method
            Method initMethod = modulesManagerClass.getDeclaredMethod("init", Context.class);
            initMethod.invoke(modulesManagerInstance, context);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], ModulesManager class not found", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], getInst or init method not found", e);
        } catch (Exception e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], Error during reflective call to ModulesManager.init", e);
        }
    }

    public static String getOSVersion() {
        Log.i(TAG, "OrbitSDKAndroidSupport [getOSVersion]");
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        Log.i(TAG, "OrbitSDKAndroidSupport [getDeviceModel]");
        return Build.MODEL;
    }

    public static String getBundleName() {
        Log.i(TAG, "OrbitSDKAndroidSupport [getBundleName]");
        if (context == null) {
            // Before initOrbitJava this returns "unknown", while the identifier getters return "".
            return "unknown";
        }
        return context.getPackageName();
    }

    public static String getTransId() {
        Log.i(TAG, "OrbitSDKAndroidSupport [getTransId]");
        String transID = "";
        if (context == null) {
            return transID;
        }

        try {
            // Sends a JSON object with methodId "getTransId" and from "OrbitSDKAndroidSupport" as
            // ext, with handler "orbitsdk" and cmd "deviceInfo". The method returns whatever
            // string extendFunc gives back.
            JSONObject jObject = new JSONObject();
            jObject.put("methodId", "getTransId");
            jObject.put("from", "OrbitSDKAndroidSupport");
            transID = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jObject.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getTransId] getTransId=" + transID);
        } catch(Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getTransId] Exception=" + e.toString());
        }
        return transID;
    }

    /**
     * Same pattern as getTransId with a different methodId, but with no log on entry.
     * getUnisdkDeviceId and getAppChannel follow it too.
     */
    public static String getUdid() {
        String udid = "";
        if (context == null) {
            return udid;
        }

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("methodId", "getUDID");
            jObject.put("from", "OrbitSDKAndroidSupport");
            udid = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jObject.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getUdid] udid=" + udid);
        } catch(Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getUdid] Exception=" + e.toString());
        }
        return udid;
    }

    public static String getUnisdkDeviceId() {
        String firstDeviceId = "";
        if (context == null) {
            return firstDeviceId;
        }

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("methodId", "getUnisdkDeviceId");
            jObject.put("from", "OrbitSDKAndroidSupport");
            firstDeviceId = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jObject.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getFirstDeviceId] firstDeviceId=" + firstDeviceId);
        } catch(Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getUnisdkDeviceId] Exception=" + e.toString());
        }
        return firstDeviceId;
    }

    public static String getAppChannel() {
        String appChannel = "";
        if (context == null) {
            return appChannel;
        }

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("methodId", "getAppChannel");
            jObject.put("from", "OrbitSDKAndroidSupport");
            // If extendFunc returns null, the cast passes it through, so this getter can return
            // null as well as "".
            appChannel = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jObject.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getAppChannel] appChannel=" + appChannel);
        } catch(Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getAppChannel] Exception=" + e.toString());
        }
        return appChannel;
    }

    public static String getBaseVersion() {
        Log.i(TAG, "OrbitSDKAndroidSupport [getBaseVersion] start");
        String baseVersion = "";
        Method m = null;
        Class<?> c = null;
        try {
            // The Class object is passed as the receiver, which reflection ignores for a static
            // method. If getBaseVersion is an instance method, IllegalArgumentException is thrown
            // and caught below.
            c = Class.forName("com.netease.ntunisdk.base.SdkMgr");
            m = c.getDeclaredMethod("getBaseVersion");
            // A result that is not a String throws ClassCastException, which the last handler
            // catches, and "" is returned.
            baseVersion = (String)m.invoke(c);
            Log.i(TAG, "CUtil [getBaseVersion] baseVersion =" + baseVersion);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "CUtil [getBaseVersion] ClassNotFoundException=" + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "CUtil [getBaseVersion] NoSuchMethodException=" + e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "CUtil [getBaseVersion] IllegalArgumentException=" + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.w(TAG, "CUtil [getBaseVersion] IllegalAccessException=" + e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.w(TAG, "CUtil [getBaseVersion] InvocationTargetException=" + e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.w(TAG, "CUtil [getBaseVersion] Exception=" + e);
            e.printStackTrace();
        }

        return baseVersion;
    }

    public static void setIdleTimeout(int timeout) {
        Log.i(TAG, "OrbitSDKAndroidSupport [setIdleTimeout] timeout=" + timeout);
        // The value is passed through with no range check here.
        DaemonUtil.setIdleTimeout(timeout);
    }

    public static void startIdleTimer() {
        Log.i(TAG, "OrbitSDKAndroidSupport [startIdleTimer]");
        DaemonUtil.startIdleTimer();
    }

    public static void endIdleTimer() {
        Log.i(TAG, "OrbitSDKAndroidSupport [endIdleTimer]");
        DaemonUtil.endIdleTimer();
    }

    /**
     * Shared by both keep-alive methods. Once either sets it, backgroundAlive(true) does nothing,
     * and backgroundAliveImmediate does nothing until backgroundAlive(false) clears it.
     */
    static private boolean backgroundAlive = false;
    public static void backgroundAliveImmediate() {
        Log.i(TAG, "OrbitSDKAndroidSupport [backgroundAliveImmediate]");

        if (!backgroundAlive) {
            backgroundAlive = true;
            Log.i(TAG, "OrbitSDKAndroidSupport [backgroundAliveImmediate] init");
            // Unlike backgroundAlive, there is no warning when context is null; it is passed on as
            // it is.
            DaemonUtil.init(context, DaemonUtil.MODE_IMMEDIATE);
        }
    }

    public static void backgroundAlive(boolean enable) {
        Log.i(TAG, "OrbitSDKAndroidSupport [backgroundAlive]");
        // This only logs. Execution continues, and DaemonUtil.init can receive null.
        if (context == null) {
            Log.w(TAG, "OrbitSDKAndroidSupport [backgroundAlive] context is error");
        }

        // Acts only on a change: false then true calls init, a repeated true does nothing, and a
        // later false calls disable.
        if (backgroundAlive != enable) {
            backgroundAlive = enable;
            if (backgroundAlive) {
                Log.i(TAG, "OrbitSDKAndroidSupport [backgroundAlive] init");
                DaemonUtil.init(context);
            } else {
                Log.i(TAG, "OrbitSDKAndroidSupport [backgroundAlive] disable");
                DaemonUtil.disable();
            }
        }
    }

    /**
     * Reflectively invokes the extendFunc method in ModulesManager.
     */
    private static String invokeExtendFuncReflectively(String handler, String cmd, String ext, Object... objects) {
        // Each call repeats the class lookup, getInst and method lookup; nothing is cached between
        // calls.
        try {
            Class<?> modulesManagerClass = Class.forName("com.netease.ntunisdk.modules.api.ModulesManager");
            Method getInstMethod = modulesManagerClass.getDeclaredMethod("getInst");
            Object modulesManagerInstance = getInstMethod.invoke(null); // Call static method
            // The parameter types must match exactly. objects goes in as one Object[] argument,
            // and it is an empty array here because no caller in this class passes extras.
            Method extendFuncMethod = modulesManagerClass.getDeclaredMethod(
                    "extendFunc",
                    String.class,
                    String.class,
                    String.class,
                    Object[].class);
            return (String) extendFuncMethod.invoke(modulesManagerInstance, handler, cmd, ext, objects);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [invokeExtendFuncReflectively]. ModulesManager class not found.", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [invokeExtendFuncReflectively]. getInst or extendFunc method not found.", e);
        } catch (Exception e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [invokeExtendFuncReflectively]. Error during reflective call to extendFunc.", e);
        }
        // Reached only after one of the caught exceptions above.
        return ""; // Return empty string on error
    }

}
