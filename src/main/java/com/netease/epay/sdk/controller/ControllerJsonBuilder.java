package com.netease.epay.sdk.controller;

import com.google.gson.Gson;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.wallet.model.CBGAccountDetail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The params that one controller hands to another through {@link ControllerRouter#route}.
 */
public class ControllerJsonBuilder {

    /** setPwd: isNeedConfirm asks for the password twice; isNeedSubmit sends it to the server itself. */
    public static JSONObject getSetPwdJson(boolean isNeedConfirm, boolean isNeedSubmit) {
        JSONObject json = new JSONObject();
        try {
            json.put("isNeedConfirm", isNeedConfirm);
            json.put("isNeedSubmit", isNeedSubmit);
        } catch (JSONException ignored) {
            // keys are constant
        }
        return json;
    }

    /**
     * card: isOnlyDebit takes debit cards alone; scene says which business adds the card (3 the
     * wallet, 4 an identity upgrade); bankId, when given, is the bank that the card must be of.
     */
    public static JSONObject getCardJson(boolean isOnlyDebit, int scene, String bankId) {
        JSONObject json = new JSONObject();
        try {
            json.put("isOnlyDebit", isOnlyDebit);
            json.put("scene", scene);
            json.putOpt("bankId", bankId);
        } catch (JSONException ignored) {
            // keys are constant
        }
        return json;
    }

    /** dw: isNeedHome opens the deposit/withdraw home page; the business is CoreData.biz. */
    public static JSONObject getDepositWithdrawJson(boolean isNeedHome) {
        return getDepositWithdrawJson(isNeedHome, null);
    }

    /** dw from the CBG wallet: its amounts go along as "cbgBalanceInfo". */
    public static JSONObject getDepositWithdrawJson(boolean isNeedHome, CBGAccountDetail.CBGBalanceInfo cbgBalanceInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("isNeedHome", isNeedHome);
            if (cbgBalanceInfo != null) {
                json.put("cbgBalanceInfo", new JSONObject(new Gson().toJson(cbgBalanceInfo)));
            }
        } catch (JSONException ignored) {
            // Gson writes valid JSON
        }
        return json;
    }

    /** verifyPwd: pwdType 1 is the six-digit short password; scene tells who asks (1 fingerprint setup, 2 settings, 3 pay). */
    public static JSONObject getVerifyPwdJson(int pwdType, int scene, String uuid) {
        JSONObject json = new JSONObject();
        LogicUtil.jsonPut(json, "pwdType", pwdType);
        LogicUtil.jsonPut(json, "scene", scene);
        LogicUtil.jsonPut(json, "uuid", uuid);
        return json;
    }

    /** resetPwd: type 1 when a password is set (forgotten), 2 when none is. */
    public static JSONObject getResetPwdJson(boolean isFromPay, int type) {
        JSONObject json = new JSONObject();
        LogicUtil.jsonPut(json, "isFromPay", isFromPay);
        LogicUtil.jsonPut(json, "type", type);
        return json;
    }

    /** close_risk: the password-free switch's new value. */
    public static JSONObject getCloseRiskJson(int switchValue) {
        JSONObject json = new JSONObject();
        LogicUtil.jsonPut(json, "switchValue", switchValue);
        return json;
    }

    /** card, from a payment: isOnlyDebit takes debit cards alone; bankId, when given, is the card's bank. */
    public static JSONObject getAddCardCtrlJson(boolean isOnlyDebit, String uuid, String bankId) {
        JSONObject json = new JSONObject();
        LogicUtil.jsonPut(json, "isOnlyDebit", isOnlyDebit);
        LogicUtil.jsonPut(json, "uuid", uuid);
        LogicUtil.jsonPut(json, "bankId", bankId);
        return json;
    }

    /** finger: type 1 opens fingerprint pay, 2 closes it; canSet whether the device may. */
    public static JSONObject getFingerJson(int type, boolean canSet, String uuid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("canSet", canSet);
            json.putOpt("uuid", uuid);
        } catch (JSONException ignored) {
            // keys are constant
        }
        return json;
    }

    /** verifyUrs: the login password of the account to check. */
    public static JSONObject getUrsVerifyPwdJson(String accountId, String loginPwd) {
        JSONObject json = new JSONObject();
        LogicUtil.jsonPut(json, "accountId", accountId);
        LogicUtil.jsonPut(json, "loginPwd", loginPwd);
        return json;
    }

    /** face: the business that asks for the face check. */
    public static JSONObject getFaceJson(String bizType, String uuid) {
        JSONObject json = new JSONObject();
        LogicUtil.jsonPut(json, "bizType", bizType);
        LogicUtil.jsonPut(json, "uuid", uuid);
        return json;
    }
}
