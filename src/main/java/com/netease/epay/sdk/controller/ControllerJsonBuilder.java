package com.netease.epay.sdk.controller;

import com.netease.epay.sdk.base.util.LogicUtil;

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
