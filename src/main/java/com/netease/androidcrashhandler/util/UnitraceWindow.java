/*
 * Reads the private mViews and mParams lists of the platform's android.view.WindowManagerGlobal
 * singleton through reflection and hands out copies of them. The class, its singleton and the two
 * fields are resolved once, in static initializers. Each later step checks the earlier one for
 * null, so any failure leaves the getters returning empty lists rather than throwing.
 */
package com.netease.androidcrashhandler.util;

import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UnitraceWindow {
    /**
     * Static fields initialize in textual order, so this must stay first: the initializers below
     * read windowManagerClass and would see null if it were declared after them.
     */
    private static final Class<?> windowManagerClass = initWindowManagerClass();
    private static final Object windowManagerInstance = initWindowManagerInstance();
    private static final Field mViewsField = initMViewsField();
    private static final Field mParamsField = initMParamsField();

    public static List<WindowManager.LayoutParams> getParams() {
        try {
            if (windowManagerInstance != null && mParamsField != null) {
                Object mParamsObj = mParamsField.get(windowManagerInstance);
                // A null value or one that is not an ArrayList falls through to the empty list.
                // Copying means callers never iterate or modify the framework's own list object.
                if (mParamsObj instanceof ArrayList) {
                    ArrayList paramArrayList = (ArrayList<WindowManager.LayoutParams>) mParamsObj;
                    return new ArrayList<>(paramArrayList);
                }
            }
        } catch (Throwable e) {
            LogUtils.e("trace", "Failed to get params" + e);
        }
        return new ArrayList<>();
    }

    public static List<View> getViews() {
        try {
            if (windowManagerInstance != null && mViewsField != null) {
                Object mViewsObj = mViewsField.get(windowManagerInstance);
                // The same rules apply as in getParams: any failure, including an unexpected field
                // type, yields an empty list, never null.
                if (mViewsObj instanceof ArrayList) {
                    ArrayList viewsArrayList = (ArrayList<View>) mViewsObj;
                    return new ArrayList<>(viewsArrayList);
                }
            }
        } catch (Throwable e) {
            LogUtils.e("trace", "Failed to get views" + e);
        }
        return new ArrayList<>();
    }


    private static Field initMParamsField() {
        if (windowManagerClass != null) {
            try {
                Field field = windowManagerClass.getDeclaredField("mParams");
                // The field is private, so setAccessible is required. A failure here or in the
                // lookup is logged and leaves the field null.
                field.setAccessible(true);
                return field;
            } catch (Throwable e) {
                LogUtils.e("trace", "Failed to get mParams field" + e);
            }
        }
        return null;
    }

    private static Field initMViewsField() {
        if (windowManagerClass != null) {
            try {
                Field field = windowManagerClass.getDeclaredField("mViews");
                field.setAccessible(true);
                return field;
            } catch (Throwable e) {
                LogUtils.e("trace", "Failed to get mViews field" + e);
            }
        }
        return null;
    }

    private static Class<?> initWindowManagerClass() {
        Class<?> windowManagerClass = null;
        try {
            windowManagerClass = Class.forName("android.view.WindowManagerGlobal");
        } catch (Throwable e) {
            LogUtils.e("trace", "Failed to get WindowManagerGlobal class" + e);
        }
        return windowManagerClass;
    }

    private static Object initWindowManagerInstance() {
        Object instance = null;
        if (windowManagerClass != null) {
            try {
                // getInstance is static, so invoke receives null as its target.
                Method getInstanceMethod = windowManagerClass.getMethod("getInstance");
                instance = getInstanceMethod.invoke(null);
            } catch (Throwable e) {
                LogUtils.e("trace", "Failed to get WindowManager instance" + e);
            }
        }
        return instance;
    }
}
