/*
 * Shows the confirmation step for syncing a bank card already held under the same identity: the
 * order amount or a title, the selected card with any coupon text, an optional SMS code entry, a
 * card-switch entry and the agreement text. The state and decisions come from the presenter
 * (whether SMS is needed, auto-sent or must wait for a coupon recheck). The presenter calls back
 * into the public methods here to clear input, read the code, send or reset SMS and update the
 * tip. onCreate sets the presenter before onCreateView builds the views. If no presenter provider
 * is registered, the presenter stays null and every setup step returns early.
 */
package com.netease.epay.sdk.base_card.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.SdkGson;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base.view.AgreementTextView;
import com.netease.epay.sdk.base.view.NetLoadImageView;
import com.netease.epay.sdk.base.view.SendSmsButton;
import com.netease.epay.sdk.base.view.SmsAuthCodeEditText;
import com.netease.epay.sdk.base.view.SmsErrorTextView;
import com.netease.epay.sdk.base_card.R;
import com.netease.epay.sdk.base_card.biz.AddCardUtils;
import com.netease.epay.sdk.base_card.biz.SyncOwnedCardsHelper;
import com.netease.epay.sdk.base_card.model.QuerySameIdentityBankCardsInfo;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsConfirmPresenter;

public class SyncOwnedCardsConfirmDialogFragment extends SdkFragment implements IFullScreenDialogFragment {

    /**
     * Set only from SyncOwnedCardsHelper's provider; there is no default, so null is a normal
     * state that every caller must check.
     */
    protected SyncOwnedCardsConfirmPresenter presenter;
    private TextView tvOrderDiscount;     //标题处优惠信息
    private AgreementTextView tvAgreement;   // 底部协议
    private TextView tvSmsTopTips;    // 短信验证码输入框上方提示语
    private SmsAuthCodeEditText etSmsCode; //验证码输入
    /**
     * Assigned in setupSmsView even when SMS is not needed, so performSendSmsAction and
     * resetSmsBtnColdTime can still reach it then.
     */
    private SendSmsButton btnSendSms;
    /**
     * Assigned in setupBtnConfirm, which runs after setupSmsView; the SMS input listener reads
     * this field only when text changes, by which point it is set.
     */
    private TextView btnConfirm;

    /**
     * @param banksJson 同证件名下银行卡列表信息序列化后的Json
     */
    public static SyncOwnedCardsConfirmDialogFragment newInstance(boolean firstEnter, String bankNo, String authInfoJson, String banksJson) {
        SyncOwnedCardsConfirmDialogFragment confirmDialogFragment = new SyncOwnedCardsConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("banks_json", banksJson);
        bundle.putString("auth_info_json", authInfoJson);
        bundle.putBoolean("first_enter", firstEnter);
        bundle.putString("current_quick_pay_id", bankNo);
        confirmDialogFragment.setArguments(bundle);
        return confirmDialogFragment;
    }

    // 处理关闭点击事件
    private void onCloseClick() {

        //关闭协议弹窗
        if (tvAgreement != null && tvAgreement.isActionSheetShow()) {
            tvAgreement.disMissSheet();
            return;
        }
        if (presenter == null) {
            return;
        }
        //无需短信验证时直接关闭
        if (!presenter.shouldSendSms()) {
            dismissAllowingStateLoss();
            return;
        }

        //挽留弹框
        showRetainDialogFragment();
    }

    // 验证优惠券是否还有效
    private void recheckCouponIfNeed() {
        if (presenter == null) {
            return;
        }
        if (!presenter.shouldRecheckCoupon()) {
            return;
        }
        presenter.recheckCoupon(new Runnable() {
            @Override
            public void run() {
                refreshCouponInfo();
                if(presenter.shouldAutoSendSms()){
                    performSendSmsAction();
                }
            }
        });
    }

    private void refreshCouponInfo(){
        View rootView = getView();
        // The callback can arrive after the view is destroyed; without a view there is nothing to
        // refresh.
        if (rootView == null) {
            return;
        }

        setupTitleView(rootView);
        setupBankCardView(rootView);
    }

    private void setupAgreeView(View rootView) {
        if (presenter == null) {
            return;
        }
        tvAgreement = rootView.findViewById(R.id.tvAgreement);
        tvAgreement.setAgreementList(presenter.getAgreementInfoList());

        // Passes the dialog's window to the agreement view only when a dialog exists.
        if(getDialog() != null){
            tvAgreement.setAttachedWindow(getDialog().getWindow());
        }

        AddCardUtils.updateAgreementView(tvAgreement, getString(R.string.epaysdk_addcard_detail_agreement));
    }

    // 显示选中银行卡信息
    private void setupBankCardView(View rootView) {

        if (presenter == null) {
            return;
        }

        TextView tvCardName = rootView.findViewById(R.id.tv_item_cards_card_name);
        TextView tvCardDiscount = rootView.findViewById(R.id.tv_item_bank_card_discount);
        NetLoadImageView ivCardIcon = rootView.findViewById(R.id.iv_item_cards_icon);

        String couponText = presenter.getTitleCouponText();
        tvCardDiscount.setText(couponText);
        tvCardDiscount.setVisibility(TextUtils.isEmpty(couponText) ? View.GONE : View.VISIBLE);

        View rlItemBankCard = rootView.findViewById(R.id.rl_item_bank_card);
        ViewGroup.LayoutParams params = rlItemBankCard.getLayoutParams();
        // The card row is 60dp by default and grows to 75dp when coupon text is present. The
        // height is set each time so a refresh after a recheck can shrink it back when the coupon
        // disappears.
        params.height = UiUtil.dp2px(getContext(), 60);
        if (!TextUtils.isEmpty(couponText)) {    // 如果有优惠券,设置rlItemBankCard的高度
            params.height = UiUtil.dp2px(getContext(), 75);
        }
        rlItemBankCard.setLayoutParams(params);

        SupportAddBank currentCardItem = presenter.getCurrentBankCard();
        // With no current card, the name and icon keep their earlier values, while the coupon text
        // and height above are still updated.
        if (currentCardItem == null) {
            return;
        }
        tvCardName.setText(currentCardItem.getRecommendCardName());
        ivCardIcon.setImageUrl(currentCardItem.getIconUrl());
    }

    // 设置确认按钮
    private void setupBtnConfirm(View rootView) {

        if (presenter == null) {
            return;
        }

        btnConfirm = rootView.findViewById(R.id.btn_next);
        btnConfirm.setText(presenter.getBtnText());
        // The button starts enabled only when no SMS code is needed; otherwise the SMS input
        // listener controls it.
        btnConfirm.setEnabled(!presenter.shouldSendSms());
        btnConfirm.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              presenter.onConfirmClick();
                                          }
                                      }
        );
    }

    // 设置短信输入相关视图
    private void setupSmsView(View rootView) {

        if (presenter == null) {
            return;
        }
        View smsContainer = rootView.findViewById(R.id.llyt_sync_owned_sms_container);

        btnSendSms = rootView.findViewById(R.id.btn_send_sms_new);

        // The container is hidden when SMS is not needed, but the button and input are still
        // looked up, so the public methods that use them are not null-safe only by accident of
        // layout.
        smsContainer.setVisibility(presenter.shouldSendSms() ? View.VISIBLE : View.GONE);
        etSmsCode = rootView.findViewById(R.id.et_input_sms_new);

        if(!presenter.shouldSendSms()){
            return;
        }

        btnSendSms.setListener(presenter);
        // Auto-send is held back while a coupon recheck is pending; recheckCouponIfNeed sends it
        // after the recheck.
        if(presenter.shouldAutoSendSms() && !presenter.shouldRecheckCoupon()){
            performSendSmsAction();
        }

        etSmsCode.setOnTextInputListener(new SmsAuthCodeEditText.OnSimpleTextInputListener() {
            @Override
            public void onTextInputChanged(String txt, int length) {
                super.onTextInputChanged(txt, length);
                // Enables the button only when the length equals CODE_LENGTH exactly, so a partly
                // typed or cleared code disables it again.
                btnConfirm.setEnabled(length == SmsAuthCodeEditText.CODE_LENGTH);
            }

            @Override
            public void onTextInputCompleted(String txt) {
                if (btnConfirm != null) {
                    btnConfirm.setEnabled(true);
                    hideSoftInput(etSmsCode);
                }
            }
        });

        tvSmsTopTips = rootView.findViewById(R.id.tv_addcardsms_top_info); // 文案提示

        // tvSmsTopTips is set only on this SMS path, so updateSmsTipTxt does nothing when SMS is
        // not needed.
        LogicUtil.showSmsMobile(tvSmsTopTips, presenter.getSmsTipText());

        SmsErrorTextView tvSmsError = rootView.findViewById(R.id.tv_receiving_sms_error_new);  // 收不到验证码文字

        tvSmsError.setNoSmsType(9);
        tvSmsError.setReSignCardAction(new Runnable() {
            @Override
            public void run() {
                if (presenter == null) {
                    return;
                }
                presenter.onReSignCardClick();
            }
        });
    }

    // 根据条件判断是否显示切卡入口
    private void setupSwitchCardView(View rootView) {
        if (presenter == null) {
            return;
        }
        // Captured once when the view is built; the click handler uses this value, not a later
        // one.
        boolean hasMultipleCards = presenter.hasMultipleCards();
        View tvdCardSwitch = rootView.findViewById(R.id.tv_item_cards_card_switch);
        View ivNext = rootView.findViewById(R.id.iv_item_cards_next);
        View singleChecked = rootView.findViewById(R.id.iv_item_single_checked);
        tvdCardSwitch.setVisibility(hasMultipleCards ? View.VISIBLE : View.GONE);
        ivNext.setVisibility(hasMultipleCards ? View.VISIBLE : View.GONE);
        singleChecked.setVisibility(hasMultipleCards ? View.GONE : View.VISIBLE);
        View container = rootView.findViewById(R.id.llyt_switch_card_container);
        // Enlarges the tap area of the switch container by 10dp.
        UiUtil.expandTouchArea(container, UiUtil.dp2px(getContext(), 10));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasMultipleCards) {
                    return;
                }
                // Reads the field once into a local so the null check and the calls that follow
                // use the same presenter.
                SyncOwnedCardsConfirmPresenter curPresenter = presenter;
                if (curPresenter == null) {
                    return;
                }
                QuerySameIdentityBankCardsInfo bankCardsInfo = curPresenter.getBankCardsInfo();

                String currentBankNo = curPresenter.getCurrentQuickPayId();

                FragmentActivity activity = getActivity();

                // Touch interception is switched on for an SdkActivity before the list dialog is
                // shown and this one is dismissed.
                if (activity instanceof SdkActivity) {
                    ((SdkActivity) activity).setTouchEventIntercepted();
                }

                // The list dialog receives the current card id plus the identity info and card
                // list serialized to JSON with SdkGson, and this dialog closes afterwards.
                SyncOwnedCardsHelper.showSyncOwnedCardsListDialog(activity, currentBankNo,
                        SdkGson.getGson().toJson(presenter.getIdentityInfo()), SdkGson.getGson().toJson(bankCardsInfo));

                dismissAllowingStateLoss();
            }
        });
    }

    private void setupTitleView(View rootView) {
        if (presenter == null) {
            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tv_page_title); // 标题
        TextView tvOrderAmount = rootView.findViewById(R.id.tv_paymethod_order_amount); // 订单金额
        tvOrderDiscount = rootView.findViewById(R.id.tv_paymethod_order_discount); //标题处优惠信息
        // Either the order amount or the fixed "添加银行卡" title is visible, never both.
        if(presenter.shouldShowOrderAmount()) {
            tvOrderAmount.setVisibility(View.VISIBLE);
            AddCardUtils.updateMomeny(tvOrderAmount);
            tvTitle.setVisibility(View.GONE);
        }else{
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText("添加银行卡");
            tvOrderAmount.setVisibility(View.GONE);
        }

        String couponText = presenter.getTitleCouponText();
        tvOrderDiscount.setText(couponText);
        tvOrderDiscount.setVisibility(!TextUtils.isEmpty(couponText) ? View.VISIBLE : View.GONE);
    }


    private void setupViews(View rootView) {

        // The close button works even with no presenter, because onCloseClick handles the
        // agreement sheet before it checks the presenter.
        rootView.findViewById(R.id.iv_frag_close_c).setOnClickListener(v -> onCloseClick());

        // 标题
        setupTitleView(rootView);

        // 银行卡信息展示
        setupBankCardView(rootView);

        // 发短信相关
        setupSmsView(rootView);

        // 银行卡切换视图
        setupSwitchCardView(rootView);

        // 底部协议相关
        setupAgreeView(rootView);

        // 确认按钮设定
        setupBtnConfirm(rootView);

        // Runs last so that the views a recheck refreshes, and the SMS button it may press,
        // already exist.
        recheckCouponIfNeed();
    }

    /**
     * The left button closes this confirm dialog, and the right one returns focus and the keyboard
     * to the SMS input. It is shown via LogicUtil.showFragmentKeepAll under the tag
     * "RetainDialogFragment".
     */
    private void showRetainDialogFragment() {
        LogicUtil.showFragmentKeepAll(TwoButtonMessageFragment.getInstance(new TwoButtonMessageFragment.ITwoBtnFragCallback() {
            @Override
            public String getTitle() {
                return "收不到验证码？";
            }

            @Override
            public String getLeft() {
                return "重新选择银行";
            }

            @Override
            public String getRight() {
                return "继续验证";
            }

            @Override
            public void leftClick() {
                dismissAllowingStateLoss();
            }

            @Override
            public void rightClick() {
                forceShowKeyboard(etSmsCode);
            }

            @Override
            public String getMsg() {
                return "请耐心等待，部分银行短信发送会有延迟，1分钟后可点击重新获取。";
            }
        }), "RetainDialogFragment", getActivity());
    }

    /**
     * 清空输入框当前内容，并唤起键盘
     */
    public void clearSmsInput(){
        // Does nothing if the views have not been built yet.
        if(etSmsCode != null){
            etSmsCode.setText("");
            forceShowKeyboard(etSmsCode);
        }
    }

    /**
     * Returns the trimmed code, or null before the views exist.
     */
    public String getInputSmsCode(){
        if(etSmsCode != null){
            return etSmsCode.getText().toString().trim();
        }
        return null;
    }

    protected void initPresenter(){
        SyncOwnedCardsHelper.IPresenterProvider presenterProvider = SyncOwnedCardsHelper.getPresenterProvider();
        if(presenterProvider != null){
            presenter = presenterProvider.getPresenter(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
    }

    /**
     * An open agreement sheet takes the back press and the event is consumed; otherwise the base
     * class decides.
     */
    @Override
    public boolean onDialogBackPressed() {
        //关闭协议弹框
        if (tvAgreement != null && tvAgreement.isActionSheetShow()) {
            tvAgreement.disMissSheet();
            return true;
        }
        return super.onDialogBackPressed();
    }

    /**
     * Calls sendSms with true on the button; does nothing before setupSmsView has run.
     */
    public void performSendSmsAction(){
        if(btnSendSms != null){
            btnSendSms.sendSms(true);
        }
    }

    public void resetSmsBtnColdTime(Boolean sentBefore){
        if(btnSendSms != null){
            btnSendSms.resetColdTime(sentBefore);
        }
    }

    /**
     * Besides updating the tip, it raises the keyboard on the code input.
     */
    public void updateSmsTipTxt(String tipTxt) {
        if(tvSmsTopTips == null){
            return;
        }
        LogicUtil.showSmsMobile(tvSmsTopTips, tipTxt);
        forceShowKeyboard(etSmsCode);
    }

    @Override
    public MockDialogFragmentLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.epaysdk_addcard_sync_owned_confirm, container, false);
        // The views are built here, not in onViewCreated, because the presenter is already set by
        // onCreate; getView is still null at this point, so a recheck callback must wait until the
        // view is attached.
        setupViews(rootView);
        return new MockDialogFragmentLayout(getActivity(), rootView);
    }
}
