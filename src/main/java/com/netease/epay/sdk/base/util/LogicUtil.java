package com.netease.epay.sdk.base.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.model.CustomerDataBus;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogicUtil {
    /** A mobile number, a landline with area code, or a 400/800/95xxx hotline. */
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}|[48]00-?\\d{3}-?\\d{4}|95\\d{3,6}");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            ExceptionUtil.handleException(e, "EP0002");
        }
    }

    /** A dialog shows itself; a page fragment fills the activity's content. */
    public static void showFragmentInActivity(Fragment fragment, FragmentActivity activity) {
        if (fragment == null || activity == null || activity.isFinishing()) {
            return;
        }
        String tag = fragment.getClass().getSimpleName();
        if (fragment instanceof DialogFragment) {
            activity.getSupportFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        } else {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, tag).commitAllowingStateLoss();
        }
    }

    /** The first phone number in the text, or null. */
    public static String catchPhoneNum(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PHONE.matcher(text);
        return m.find() ? m.group() : null;
    }

    /** A fresh salt for the server to store a password under; tied to nothing but this call. */
    public static String getFactor(CustomerDataBus bus) {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    /** Closes the dialogs on the page. */
    public static void clearAllFragments(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }

    public static void showSoftInput(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** "13800138000" reads "138 0013 8000"; a masked or short number stays as it is. */
    public static String formatPhoneNumber(String phone) {
        if (phone == null || !phone.matches("\\d{11}")) {
            return phone;
        }
        return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
    }

    /** An amount of the server; what is no number reads 0. */
    public static BigDecimal getBigDecimalFromString(String amount) {
        try {
            return new BigDecimal(amount.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }
}
