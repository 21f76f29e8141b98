/*
 * Second step of adding a card by its number. newInstance packs the card number and the bank as
 * JSON into the arguments, and onCreateView reads them back and shows bank, card type and last
 * four digits. The typed phone, with spaces removed, goes into both the SMS request and the bind
 * request through cardBody. A successful bind stores the returned masked phone and hands the
 * card's quickPayId to the hosting activity if it implements IShortPwdConfig, which then reads
 * getMobilePhone back.
 */
package com.netease.epay.sdk.base_card.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base_card.R;
import com.netease.epay.sdk.base_card.biz.IShortPwdConfig;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * 添加银行卡, second step: the phone that the bank keeps for the card and the SMS code sent to it.
 * The server binds the card (sign_card.htm); the page that hosts this goes on through
 * {@link IShortPwdConfig#setShortPwd}.
 */
public class AddCard1Fragment extends Fragment {
    private String cardNo;
    private SupportAddBank bank;
    private EditText etPhone, etSms;
    private String mobilePhone;

    public static AddCard1Fragment newInstance(String cardNo, SupportAddBank bank) {
        AddCard1Fragment f = new AddCard1Fragment();
        Bundle args = new Bundle();
        args.putString("cardNo", cardNo);
        // bank must not be null; its toString is Gson JSON, parsed back in onCreateView.
        args.putString("bank", bank.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_add_card1, container, false);
        cardNo = getArguments().getString("cardNo");
        // Coming from AddCardFragment, the number has at least 12 characters, so the last four are
        // there: a number ending in 5678 shows as 尾号5678.
        bank = new Gson().fromJson(getArguments().getString("bank"), SupportAddBank.class);
        ((TextView) view.findViewById(R.id.tv_card_info)).setText(bank.bankName + " " + Card.getCardDesFromCardType(bank.cardType)
                + " (尾号" + cardNo.substring(cardNo.length() - 4) + ")");
        etPhone = view.findViewById(R.id.et_phone);
        etSms = view.findViewById(R.id.et_input_sms);
        view.findViewById(R.id.btn_send_sms).setOnClickListener(v -> sendSms());
        view.findViewById(R.id.btn_done).setOnClickListener(v -> signCard());
        return view;
    }

    /** The phone of the bound card, masked as the server gives it. */
    public String getMobilePhone() {
        // Stays null until sign_card.htm succeeds.
        return mobilePhone;
    }

    private JSONObject cardBody() {
        JSONObject body = new JsonBuilder().build();
        LogicUtil.jsonPut(body, "cardNo", cardNo);
        // Spaces are stripped, so a phone typed in groups is sent as one run of digits; the same
        // value goes with the SMS request and the bind.
        LogicUtil.jsonPut(body, "mobilePhone", etPhone.getText().toString().replace(" ", ""));
        return body;
    }

    private void sendSms() {
        // Only the length is checked: anything other than 11 characters after removing spaces
        // stops with a toast and sends no request.
        if (etPhone.getText().toString().replace(" ", "").length() != 11) {
            ToastUtil.show(getActivity(), "请输入正确的手机号");
            return;
        }
        HttpClient.startRequest("send_sign_card_sms.htm", cardBody(), false, getActivity(), new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                ToastUtil.show(activity, "验证码已发送");
            }
        });
    }

    private void signCard() {
        String code = etSms.getText().toString();
        // Only emptiness is checked here; the server judges the code itself.
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(getActivity(), "请输入正确的验证码");
            return;
        }
        JSONObject body = cardBody();
        LogicUtil.jsonPut(body, "authCode", code);
        // bankStyleId is the one of the bank the server matched in the first step.
        LogicUtil.jsonPut(body, "bankStyleId", bank.bankStyleId);
        HttpClient.startRequest("sign_card.htm", body, false, getActivity(), new NetCallback<Card>() {
            @Override
            public void success(FragmentActivity activity, Card card) {
                // The masked phone is kept before the host is called, because AddCardActivity
                // reads it from this fragment inside setShortPwd.
                mobilePhone = card.getMobilePhone();
                // A host that does not implement IShortPwdConfig is not told, and the page stays
                // as it is.
                if (activity instanceof IShortPwdConfig) {
                    ((IShortPwdConfig) activity).setShortPwd(card.getBankQuickPayId());
                }
            }
        });
    }
}
