/*
 * Form for charging a recharge card: the user picks a card type and then a face value from one
 * shared bottom sheet, and types the card number and password. Card types and agreement links come
 * from a query sent in onCreateSdkActivity. The number and password fields stay non-editable until
 * a face value is chosen, and the deposit button is enabled only when both fields hold text.
 * Submitting posts the card info, and success opens the result screen.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.model.SignAgreementInfo;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.simpleimpl.SimpleTextWatcher;
import com.netease.epay.sdk.base.theme.LightDarkSupport;
import com.netease.epay.sdk.base.ui.BaseSDKAdapter;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.view.ActivityTitleBar;
import com.netease.epay.sdk.base.view.ContentWithSpaceEditText;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.base.view.actionsheet.CustomActionSheet;
import com.netease.epay.sdk.depositwithdraw.model.DepositPhoneOilCard;
import com.netease.epay.sdk.depositwithdraw.model.QueryRechargeCards;
import com.netease.epay.sdk.depositwithdraw.model.RechargeCard;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 充值卡
 */
public class DepositPhoneOilCardActivity extends SdkActivity implements View.OnClickListener {
    private View vItemCardType, vItemCardValue;
    private TextView tvCardType, tvCardValue, tvCardValueDesc, tvAgreement;
    private ContentWithSpaceEditText edCardNum, edCardPwd;
    private View vButtonDeposit;

    private CustomActionSheet actionSheet;
    private View vBottomSheet;
    private FragmentTitleBar sheetBar;
    private ListView listViewSheet;

    private BaseSDKAdapter cardAdpter, faceValueAdapter;

    private ActivityTitleBar titleBar;

    /**
     * Query result, null until the card list request succeeds; the agreement clicks check it for
     * null before use.
     */
    private QueryRechargeCards mQueryRechargeCards;

    private ArrayList<RechargeCard> rechargeCards;
    /**
     * Currently chosen card type and face value; both are null until the user picks them and are
     * sent as-is on submit.
     */
    private RechargeCard nowCard;
    private RechargeCard.FaceValueModel nowFace;

    /**
     * An out-of-range position clears the face value. For example, a card with 3 face values and
     * position Integer.MAX_VALUE gives 3 > MAX_VALUE false, so the else branch runs, which is how
     * a change of card type resets the value.
     */
    private void chooseFaceVale(RechargeCard card, int position) {
        if (card.faceValueList.size() > position && card.faceValueList.get(position) != null) {
            nowFace = card.faceValueList.get(position);
            tvCardValue.setText(nowFace.faceValue + "元");
            tvCardValue.setHint("");
            tvCardValueDesc.setText(nowFace.faceValueDesc);
            updateSubmitBtnStatus();
            editTextAble(true);
        } else {
            // Clearing also empties and locks both input fields through editTextAble(false), and
            // that text change lets the watcher disable the deposit button.
            nowFace = null;
            tvCardValue.setText("");
            tvCardValueDesc.setText("");
            tvCardValue.setHint("请选择充值卡面值");
            editTextAble(false);
        }
    }

    /**
     * Locked fields cannot take focus and route taps to onClick, which shows a toast; unlocking
     * removes those listeners and moves focus to the card number.
     */
    private void editTextAble(boolean able) {
        if (able) {
            edCardNum.setFocusableInTouchMode(true);
            edCardPwd.setFocusableInTouchMode(true);
            edCardNum.requestFocusFromTouch();
            edCardNum.setOnClickListener(null);
            edCardPwd.setOnClickListener(null);
        } else {
            edCardNum.setFocusableInTouchMode(false);
            edCardNum.setFocusable(false);
            edCardNum.setOnClickListener(this);
            edCardPwd.setFocusableInTouchMode(false);
            edCardPwd.setFocusable(false);
            edCardPwd.setOnClickListener(this);
            edCardNum.setText("");
            edCardPwd.setText("");
        }
    }

    /**
     * Builds the sheet only once; one ListView serves both sheets, so the click handler tells them
     * apart by the adapter currently set.
     */
    private void initSheet() {

        if (vBottomSheet == null) {
            vBottomSheet = getLayoutInflater().inflate(R.layout.epaysdk_view_bottom_textlist_double_lines, null);
            listViewSheet = vBottomSheet.findViewById(R.id.lv);
            sheetBar = vBottomSheet.findViewById(R.id.ftb);
            sheetBar.setCloseListener(this);
            listViewSheet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (listViewSheet.getAdapter() == cardAdpter) {
                        RechargeCard target = (RechargeCard) cardAdpter.getItem(i);
                        // Unavailable card types are ignored, and the sheet stays open.
                        if (target != null && target.available) {
                            // Picking the same card again keeps the chosen face value and the
                            // typed text.
                            if (nowCard != target) {
                                nowCard = target;
                                tvCardType.setText(target.rechargeCardName);
                                chooseFaceVale(target, Integer.MAX_VALUE);
                            }
                            actionSheet.dismiss();
                        }
                    } else if (listViewSheet.getAdapter() == faceValueAdapter) {
                        chooseFaceVale(nowCard, i);
                        actionSheet.dismiss();


                    }
                }
            });
        }
    }

    private void initViews() {

        titleBar = (ActivityTitleBar) findViewById(R.id.atb);
        TextView titleRight = titleBar.getTvDone();
        titleRight.setText("");
        titleRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.epaysdk_ic_what_black, 0, 0, 0);

        LightDarkSupport.handleSuffixTint(
                titleRight,
                LightDarkSupport.getColor(this, "epaysdk_back_button_tint", R.color.epaysdk_v2_sub_title));

        titleRight.setOnClickListener(this);

        vItemCardType = findViewById(R.id.ll_card_type);
        vItemCardValue = findViewById(R.id.ll_card_value);

        tvCardType = findViewById(R.id.tv_card_type);
        tvCardValue = findViewById(R.id.tv_card_value);
        tvCardValueDesc = findViewById(R.id.tv_card_value_desc);

        tvAgreement = findViewById(R.id.tv_agreement);

        edCardNum = findViewById(R.id.et_card_num);
        edCardPwd = findViewById(R.id.et_card_password);

        vButtonDeposit = findViewById(R.id.btn_deposit);

        vItemCardType.setOnClickListener(this);
        vItemCardValue.setOnClickListener(this);

        vButtonDeposit.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);

        edCardNum.addTextChangedListener(textWatcher);
        edCardPwd.addTextChangedListener(textWatcher);

        editTextAble(false);

        initSheet();
    }

    /**
     * Face values belong to a card type, so without nowCard only a toast is shown.
     */
    private void showFaceValeSheet() {
        if (faceValueAdapter == null) {
            faceValueAdapter = new ReChargeCardFaceValueListAdapter(this);
        }
        if (nowCard != null) {
            listViewSheet.setAdapter(faceValueAdapter);
            actionSheet.show(vBottomSheet);
            faceValueAdapter.setDatas(nowCard.faceValueList);
            sheetBar.setTitle("请选择充值卡面值");
            updateList();
        } else {
            ToastUtil.show(this, "请先选择充值卡类型");
        }


    }

    private void showReChargeCardsSheet() {
        if (cardAdpter == null) {
            cardAdpter = new ReChargeCardListAdapter(this);
        }
        listViewSheet.setAdapter(cardAdpter);
        // Before the card query succeeds, rechargeCards is null and the tap opens nothing.
        if (rechargeCards != null) {
            actionSheet.show(vBottomSheet);
            cardAdpter.setDatas(rechargeCards);
            sheetBar.setTitle("请选择充值卡类型");
            updateList();
        }


    }

    /**
     * Posted to the sheet's queue so the light/dark styling runs after the current UI work,
     * including the adapter data just set.
     */
    private void updateList() {
        if (vBottomSheet != null) {
            vBottomSheet.post(new Runnable() {
                @Override
                public void run() {
                    LightDarkSupport.setLightOrDarkMode(vBottomSheet.getContext(), vBottomSheet);
                }
            });
        }

    }

    NetCallback<QueryRechargeCards> depositCardsListener = new NetCallback<QueryRechargeCards>() {
        @Override
        public void success(FragmentActivity activity, QueryRechargeCards data) {
            mQueryRechargeCards = data;
            // The default agreement text is replaced only when the server sends a non-empty title.
            SignAgreementInfo transferAgreement = data.agreementInfos.transferAgreement;
            if (!TextUtils.isEmpty(transferAgreement.agreementTitle)) {
                tvAgreement.setText(transferAgreement.agreementTitle);
            }
            // Card types become available to showReChargeCardsSheet only from this point.
            rechargeCards = mQueryRechargeCards.rechargeCardsServiceInfo;
        }
    };

    NetCallback<DepositPhoneOilCard> depositListener = new NetCallback<DepositPhoneOilCard>() {
        @Override
        public void success(FragmentActivity activity, DepositPhoneOilCard data) {
            // launch finishes this activity, so Back on the result screen does not return to the
            // filled form.
            DepositPhoneOilCardSuccActivity.launch(DepositPhoneOilCardActivity.this, data.chargeAmount, data.chargeArrivalTime);
        }
    };

    TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            updateSubmitBtnStatus();
        }
    };

    /**
     * Spaces are ignored, so a field holding only spaces still counts as empty; the face value is
     * not checked because the fields can only be filled once one is chosen.
     */
    private void updateSubmitBtnStatus() {
        if (TextUtils.isEmpty(edCardNum.getTextWithoutSpace()) || TextUtils.isEmpty(edCardPwd.getTextWithoutSpace())) {
            vButtonDeposit.setEnabled(false);
        } else {
            vButtonDeposit.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sheet before leaving the screen.
        if (actionSheet != null && actionSheet.isShow()) {
            actionSheet.dismiss();
        } else {
            back(null);
        }
    }

    @Override
    public void onClick(View view) {
        // The close icon of the sheet's title bar, wired in initSheet.
        if (view.getId() == R.id.iv_frag_close_c) {
            actionSheet.dismiss();
        } else if (view == vItemCardType) {
            showReChargeCardsSheet();
        } else if (view == vItemCardValue) {
            showFaceValeSheet();
        } else if (view == vButtonDeposit) {
            JSONObject json = new JsonBuilder().build();
            JSONObject cardInfo = new JSONObject();
            try {
                // Unselected card type or face value are sent as null.
                cardInfo.put("rechargeCardType", (nowCard != null) ? nowCard.rechargeCardType : null);
                cardInfo.put("faceValue", (nowFace != null) ? nowFace.faceValue : null);
                cardInfo.put("cardNo", edCardNum.getTextWithoutSpace());
                cardInfo.put("cardPwd", edCardPwd.getTextWithoutSpace());
            } catch (Exception e) {
                ExceptionUtil.handleException(e, "EP0010_P");
            }
            LogicUtil.jsonPut(json, "rechargeCardInfo", cardInfo);
            HttpClient.startRequest("recharge_card_charge.htm", json, false, this, depositListener);
        } else if (view == tvAgreement && mQueryRechargeCards != null) {
            SignAgreementInfo transferAgreement = mQueryRechargeCards.agreementInfos.transferAgreement;
            JumpUtil.gotoServePact(this, transferAgreement.agreementTitle, transferAgreement.agreementAddress);
        } else if (view.getId() == R.id.tv_titlebar_done && mQueryRechargeCards != null) {
            SignAgreementInfo reminderAgreement = mQueryRechargeCards.agreementInfos.reminderAgreement;
            JumpUtil.gotoServePact(this, reminderAgreement.agreementTitle, reminderAgreement.agreementAddress);
        } else if (view == edCardNum || view == edCardPwd) {
            ToastUtil.show(this, nowCard == null ? "请先选择充值卡类型" : "请先选择充值卡面值");

        }
    }


    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_deposit_phone_oil_card);
        initViews();
        // Starts loading card types and agreements; the form stays usable but card selection is
        // empty until it succeeds.
        HttpClient.startRequest("query_recharge_cards_service.htm", new JsonBuilder().build(), false, this, depositCardsListener);
        actionSheet = new CustomActionSheet(this);
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }
}
