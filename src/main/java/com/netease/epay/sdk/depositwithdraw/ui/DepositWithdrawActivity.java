/*
 * Runs the deposit or withdraw amount-entry screen. It picks a deposit or withdraw presenter from
 * the current biz type and passes clicks, card-list taps and the next action to it. The presenter
 * calls back into the public initView, initViewWithCard, initSheet and show* methods to fill the
 * screen. A text watcher keeps the amount to two decimals and enables the next button only when
 * there is text and a usable card. The selected card is read through the shared
 * DepositWithdrawController.lastCheckIndex, which also gates the next click and adds card fields
 * to every tracking event.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.model.DemoteCfgData;
import com.netease.epay.sdk.base.simpleimpl.SimpleTextWatcher;
import com.netease.epay.sdk.base.theme.LightDarkSupport;
import com.netease.epay.sdk.base.ui.OnlyMessageFragment;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base.view.ActivityTitleBar;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.base.view.NetLoadImageView;
import com.netease.epay.sdk.base.view.actionsheet.CustomActionSheet;
import com.netease.epay.sdk.biz.GetDemoteCfgBiz;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.depositwithdraw.model.DWData;
import com.netease.epay.sdk.depositwithdraw.presenter.DepositActvPresenter;
import com.netease.epay.sdk.depositwithdraw.presenter.WithdrawActvPresenter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.wallet.ExplainWindow;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.WalletController;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Deposit and Withdraw Activity
 * 充值提现主页面，页面事件转给 IWalletActvPresenter 处理。
 * @see DepositActvPresenter
 * @see WithdrawActvPresenter
 */
public class DepositWithdrawActivity extends SdkActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button btnNext;
    private EditText etAmount;
    private View bankInfoView;
    /**
     * Created together with sheetContentView in initSheet. It stays null until the sheet is first
     * opened.
     */
    private CustomActionSheet actionSheet;
    /**
     * Cached card-chooser content. Clearing it makes the next initSheet inflate a new list,
     * adapter and action sheet.
     */
    private View sheetContentView;

    /**
     * Set once in onCreateSdkActivity. The null checks elsewhere show a toast and report an error
     * instead of calling it.
     */
    private IWalletActvPresenter presenter;
    /**
     * Built on the first tap of the bottom-tip icon and reused afterwards, so it keeps the balance
     * values read at that first tap.
     */
    private ExplainWindow explainWindow;

    /**
     * Assigned only when the bottom tips contain '#'. Otherwise it stays null and the matching
     * branch in onClick is never reached.
     */
    private ImageView ivBottomTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked with the selected card as it stands at entry; the card fields are skipped while
        // no card is selected.
        trackData(null,null, "enter",null);
        // Loads the degrade config and passes the charge rule for deposit or the withdraw rule for
        // withdraw to processRuleResult. For any other biz type it passes null.
        new GetDemoteCfgBiz().execute(this, new GetDemoteCfgBiz.Callback() {
            @Override
            public void onSuccess(DemoteCfgData demoteCfgData) {
                DemoteCfgData.RuleResult resultData = null;
                if(CoreData.biz.type()== BizType.BIZ_DEPOSIT.type())
                    resultData = demoteCfgData.chargeDegrade;
                else if(CoreData.biz.type()==BizType.BIZ_WITHDRAW.type())
                    resultData =demoteCfgData.withdrawDegrade;
                DemoteCfgData.processRuleResult(DepositWithdrawActivity.this,resultData);
            }

            // A failed config load is ignored and the screen stays usable.
            @Override
            public void onFail() {

            }
        });
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_deposit_withdraw);

        View rootView = findViewById(android.R.id.content);
        if(rootView!=null){
            // Gives the whole content area the logo background. Skipped if the content root is not
            // found.
            rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.epaysdk_actv_bg_withlogo));
            rootView.setContentDescription("epaysdk_bg|GradientDrawable");
        }

        // The window starts with the keyboard hidden, but the amount field then asks for it
        // explicitly, so the keyboard shows only for that field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        bankInfoView = findViewById(R.id.rl_bank);
        bankInfoView.setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.btn_deposit_withdraw_next);
        btnNext.setOnClickListener(this);
        etAmount = (EditText) findViewById(R.id.et_money);
        etAmount.addTextChangedListener(watcher);
        LogicUtil.showSoftInput(etAmount);
        // The deposit type selects the deposit presenter; every other type falls through to withdraw.
        if (CoreData.biz.type() == BizType.BIZ_DEPOSIT.type())
            presenter = new DepositActvPresenter(this);
        else
            presenter = new WithdrawActvPresenter(this);
        // The presenter fills titles, tips and card views before the next button state is computed
        // from the amount text.
        presenter.initView();
        // Next is enabled only when a usable card exists and the amount is non-empty. The same
        // rule is checked again in onNewIntent and in the watcher.
        if (!Card.hasUsableCards() || "".equals(etAmount.getText().toString())) {
            btnNext.setEnabled(false);
        } else {
            btnNext.setEnabled(true);
        }
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // An intent carrying finishSelf=true just closes the screen. Intents without extras
            // skip this check entirely.
            if (intent.getBooleanExtra("finishSelf", false)) {
                finish();
                return;
            }
        }
        // Forces the card sheet to be rebuilt on the next open, so the list shows any cards
        // changed while another screen was on top.
        sheetContentView = null;
        if (!Card.hasUsableCards() || "".equals(etAmount.getText().toString())) {
            btnNext.setEnabled(false);
        } else {
            btnNext.setEnabled(true);
        }
        if (presenter != null)
            presenter.initView();
        else {
            ToastUtil.show(this, "出错了");
            ExceptionUtil.uploadSentry("EP0011");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open card sheet. Only a second press leaves the flow.
        if (actionSheet != null && actionSheet.isShow()) {
            actionSheet.dismiss();
        } else {
            back(null);
        }
    }

    @Override
    public void back(View v) {

        // Leaving is reported to the "dw" controller as a user abort. This method does not finish
        // the activity itself, and if no controller is registered nothing happens.
        DepositWithdrawController controller = (DepositWithdrawController) ControllerRouter.getController("dw");
        if (controller != null) {
            BaseEvent event = new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, this);
            controller.deal(event);
        }
    }

    public void clearInput() {
        etAmount.setText("");
    }

    /**
     * Called by the presenter with the texts for the current biz type. cardTip goes to the bank
     * title view, not to the tip under the card.
     */
    public void initView(String title, String bottomTips, String inputHint, boolean showTip, String totalMoney, String cardTip) {
        ActivityTitleBar titleBar = (ActivityTitleBar) findViewById(R.id.atb);
        titleBar.setTitle(title);
        initTipTextView(bottomTips);
        TextView cardTipTv = (TextView) findViewById(R.id.tv_bank_title);
        cardTipTv.setText(cardTip);
        TextView totalMoneyTv = (TextView) findViewById(R.id.tv_money);
        totalMoneyTv.setText(totalMoney);
        etAmount.setHint(inputHint);
        forceShowKeyboard(etAmount);
        if (showTip) {
            findViewById(R.id.ivTips).setVisibility(View.VISIBLE);
            findViewById(R.id.ivTips).setOnClickListener(this);
        } else {
            // "Withdraw all" appears only for the withdraw type, and only when the tip icon is not shown.
            if (CoreData.biz.type() == BizType.BIZ_WITHDRAW.type()) {
                findViewById(R.id.tvWithdrawAll).setVisibility(View.VISIBLE);
                findViewById(R.id.tvWithdrawAll).setOnClickListener(this);
            }
        }
        // The deposit type hides the whole bottom tips area.
        if (CoreData.biz.type() == BizType.BIZ_DEPOSIT.type()) {
            findViewById(R.id.divider_deposit_withdraw_bottom_tips).setVisibility(View.GONE);
            findViewById(R.id.fl_deposit_withdraw_bottom_tips).setVisibility(View.GONE);
        }
    }

    /**
     * 根据传过来的参数，初始化底部文案提示：
     * cbg 渠道或含 &lt;font 的文案用 Html.fromHtml() 处理；
     * 含 # 的文案在 # 位置显示查看按钮，并突出显示可提现金额；
     * 其余用 Html.fromHtml() 处理。
     *
     * @param bottomTips 底部文案提示
     */
    private void initTipTextView(String bottomTips) {
        TextView bitTv = (TextView) findViewById(R.id.tv_deposit_withdraw_bottom_tips);
        WalletController controller = (WalletController) ControllerRouter.getController("wallet");
        // Because && binds tighter than ||, HTML rendering applies when the wallet controller
        // exists with channel 3, or when the tips contain "<font".
        if (controller != null && controller.channel == 3 || (bottomTips != null && bottomTips.contains("<font"))) {
            bitTv.setText(Html.fromHtml(bottomTips));
        } else if (bottomTips != null && bottomTips.contains("#")) {
            String text = bottomTips;
            // Measures the pixel width of the text before '#' with the TextView's own paint. For
            // example, if that prefix measures 48px, the icon's left margin becomes 48.
            float targetColorTextViewStartLoc = bitTv.getPaint().measureText(text, 0, text.indexOf("#"));
            ivBottomTip = (ImageView) findViewById(R.id.iv_bottom_tip);
            ivBottomTip.setVisibility(View.VISIBLE);
            ivBottomTip.setOnClickListener(this);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBottomTip.getLayoutParams();
            layoutParams.leftMargin = (int) (targetColorTextViewStartLoc);
            ivBottomTip.requestLayout();

            BigDecimal canWithdrawAmount = DWData.canWithdrawAmount;
            String canWithdrawStr = canWithdrawAmount!=null ? canWithdrawAmount.toString() : "";

            // '#' is replaced by an ideographic space (U+3000) so the icon sits over a blank gap.
            // The withdrawable amount is passed with Color.RED for highlighting; it is empty when
            // no amount is known.
            bitTv.setText(UiUtil.generateContent(text.replace("#", "\u3000"), canWithdrawStr, Color.RED, null));
        } else {
            bitTv.setText(Html.fromHtml(bottomTips));
        }
    }

    /**
     * An empty cardNameText means no card is shown. The tip and icon are hidden and a white
     * container is used; otherwise the icon is loaded from the cardIcon URL.
     */
    public void initViewWithCard(String cardCate, String cardNameText, String cardNumber, String cardTip, String cardIcon) {
        TextView cardTipTV = (TextView) findViewById(R.id.tv_bank_tip);
        TextView cardCateTv = (TextView) findViewById(R.id.tv_bank_type);
        NetLoadImageView cardIV = (NetLoadImageView) findViewById(R.id.ivIcon);
        if (cardNameText.equals("")) {
            cardCateTv.setText(cardCate);
            cardTipTV.setVisibility(View.GONE);
            cardIV.setVisibility(View.GONE);
            bankInfoView.setBackgroundResource(R.drawable.epaysdk_bg_container_white);
        } else {
            cardCateTv.setText(cardCate);
            cardTipTV.setVisibility(View.VISIBLE);
            cardIV.setVisibility(View.VISIBLE);
            cardIV.setImageUrl(cardIcon);
            bankInfoView.setBackgroundResource(R.color.epaysdk_v2_pay_bg);
        }
        TextView cardNames = (TextView) findViewById(R.id.tv_bank_name);
        cardNames.setText(cardNameText);
        TextView numbers = (TextView) findViewById(R.id.tv_bank_info);
        numbers.setText(cardNumber);
        cardTipTV.setText(cardTip);
    }

    public void addCard() {
        // A destroyed activity only reports an error code and does not route to card adding.
        if(isDestroyed()){
            ExceptionUtil.uploadSentry("EP0028");
        }else{
            trackData(null, "addCard",  "click",null);
            String toastStr, cardTip;
            int scene;
            // Deposit asks to add a debit card with scene 9. Every other type uses the withdraw
            // texts and scene 10.
            if (CoreData.biz.type() == BizType.BIZ_DEPOSIT.type()) {
                toastStr = getString(R.string.epaysdk_debit_warning_deposit);
                cardTip = "请添加储蓄卡以完成充值：";
                scene = 9;
            } else {
                toastStr = getString(R.string.epaysdk_debit_warning_withdraw);
                cardTip = "请填写您的到账银行卡信息，仅限储蓄卡：";
                scene = 10;
            }

            ControllerRouter.route("card", this, ControllerJsonBuilder.getAddCardCtrlJson(true, scene,
                    null, cardTip, toastStr), new ControllerCallback() {
                @Override
                public void dealResult(ControllerResult result) {
                    // On success the new card's quickPayId is passed to DWTransparentActivity.
                    // Failure or cancel leaves this screen unchanged.
                    if (result.isSuccess) {
                        DWTransparentActivity.startActivity(DepositWithdrawActivity.this, result.otherParams.optString("quickPayId"));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnNext) {
            // A negative index means no card is selected. The user is told to add one and the
            // presenter is not called.
            if(DepositWithdrawController.lastCheckIndex<0){
                ToastUtil.show(this, "当前无卡可用，请先添加卡");
            }else{
                if (presenter != null) {
                    trackData(null, "nextButton",  "click",null);
                    presenter.next(etAmount.getText().toString());
                } else {
                    ToastUtil.show(this, "出错了");
                    ExceptionUtil.uploadSentry("EP0012_P");
                }
            }
        } else if (v.getId() == R.id.rl_bank) {
            // With any cards at all, usable or not, the chooser opens. With none, it goes straight
            // to adding a card.
            if (Card.hasCards()) {
                if (presenter != null)
                    presenter.chooseCard();
                else {
                    ToastUtil.show(this, "出错了");
                    ExceptionUtil.uploadSentry("EP0013_P");
                }
            } else {
                addCard();
            }
        } else if (v.getId() == R.id.ivTips) {
            if (presenter != null)
                presenter.tipClick();
        } else if (v == ivBottomTip) {
            DepositWithdrawController controller = (DepositWithdrawController) ControllerRouter.getController("dw");
            // The explain popup needs the "dw" controller and its cbg balance info. Without them
            // the tap does nothing.
            if (controller == null || controller.getCbgBalanceInfo() == null) return;
            if (explainWindow == null) {
                explainWindow = new ExplainWindow.Builder()
                        .setExplain(controller.getCbgBalanceInfo().walletNote)
                        .setInspectMoney(controller.getCbgBalanceInfo().inspectAmount)
                        .setWithdrawMoney(controller.getCbgBalanceInfo().withdrawAmount)
                        .build();
            }
            explainWindow.show(this, ivBottomTip);
        } else if(v.getId()==R.id.tvWithdrawAll){
            trackData(null,"withdrawAll", "click",null);
            // Filling the maximum withdrawable amount runs the watcher, which truncates decimals
            // and updates the next button. The cursor then goes to the end.
            etAmount.setText(DWData.canWithdrawAmount.toString());
            etAmount.requestFocus();
            etAmount.setSelection(etAmount.getText().toString().length());
        }
    }

    /**
     * Clamps the amount text as it is typed and keeps the next button in step with the text and
     * card state.
     */
    private TextWatcher watcher = new SimpleTextWatcher() {
        private static final int INPUT_TXT_SIZE_DP = 40;
        private static final int HINT_TXT_SIZE_DP = 16;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateTextSize(s);
            if (s.toString().contains(".")) {
                // Truncates to two decimals. For "12.345", 6-1-2=3 > 2, so the text becomes
                // subSequence(0,5) = "12.34". setText runs this method again with the short text,
                // and then the check is false.
                if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                    s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                    etAmount.setText(s);
                    etAmount.setSelection(etAmount.getText().toString().length());
                }
                // A leading dot gets a zero in front. ".5" becomes "0.5" and the cursor lands at
                // index 2, just after the dot.
                if (s.toString().trim().charAt(0) == '.') {
                    s = "0" + s;
                    etAmount.setText(s);
                    etAmount.setSelection(2);
                }
            }
            // Reads the field again instead of s, because the steps above may have replaced its
            // text.
            if (etAmount.getText().toString().equals("") || !Card.hasUsableCards()) {
                btnNext.setEnabled(false);
            } else {
                btnNext.setEnabled(true);
            }
        }

        private void updateTextSize(CharSequence s){
            if(s.length()==0){ // 没有输入数字时，用提示文字的字号
                etAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HINT_TXT_SIZE_DP);
            }else{
                etAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,INPUT_TXT_SIZE_DP);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (presenter != null)
            presenter.cardListItemClick(position);
        else {
            ToastUtil.show(this, "出错了");
            ExceptionUtil.uploadSentry("EP0014_P");
        }
    }

    /**
     * Inflates the card sheet on the first call or after onNewIntent cleared it; later calls only
     * show the cached sheet.
     */
    public void initSheet() {
        if (sheetContentView == null) {
            sheetContentView = getLayoutInflater().inflate(R.layout.epaysdk_view_deposit_choose_card, null);
            FragmentTitleBar ftb = (FragmentTitleBar) sheetContentView.findViewById(R.id.ftb);
            sheetContentView.findViewById(R.id.ivLogo).setVisibility(View.GONE);
            ftb.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionSheet.dismiss();
                }
            });
            ListView cardListView = (ListView) sheetContentView.findViewById(R.id.lv_payments_list);
            View footer = getLayoutInflater().inflate(R.layout.epaysdk_view_payments_footer, null);
            TextView footerTV = (TextView) footer.findViewById(R.id.tv_payments_footer);
            ((ImageView) footer.findViewById(R.id.ivEmpty)).setImageResource(R.drawable.epaysdk_icon_card_pay);
            footerTV.setText("添加储蓄卡");
            // The "add debit card" footer is a selectable row, so its tap also goes to
            // onItemClick. Its position equals the adapter's card count.
            cardListView.addFooterView(footer, "footer", true);
            WalletChooserAdapter adapter = new WalletChooserAdapter(this);
            cardListView.setAdapter(adapter);
            cardListView.setOnItemClickListener(this);

            // Light or dark colors are applied after the view is laid out, by posting to its
            // message queue.
            sheetContentView.post(new Runnable() {
                @Override
                public void run() {
                    LightDarkSupport.setLightOrDarkMode(sheetContentView.getContext(), sheetContentView);
                }
            });

            sheetContentView.setOnClickListener(null);
            actionSheet = new CustomActionSheet(this);

        }

        // Shown on every call, whether newly built or reused.
        actionSheet.show(sheetContentView);
    }

    public void dismissActionSheet() {
        // Requires initSheet to have run first, since actionSheet is created there.
        actionSheet.dismiss();
    }

    public void showWithDrawHandFee(String withdrawHandFeeAmount) {
        // An empty or null fee leaves the fee row hidden.
        if (TextUtils.isEmpty(withdrawHandFeeAmount)) return;
        findViewById(R.id.rlWithdrawHandFee).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvWithdrawHandFeeAmount)).setText(withdrawHandFeeAmount);
    }

    public void showFillCardFragment() {
        // A new fragment is shown each time; it reads the selected card when its view is created.
        FillCardFragment.getInstance().show(getSupportFragmentManager(), "fragment_fillcard");
    }

    public void showOnlyMsgFragment(String enterInfo) {
        if (getSupportFragmentManager() != null) {
            // Committed allowing state loss, so the message can still be added after the activity
            // state has been saved.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (ft != null) {
                OnlyMessageFragment dialogFragment = OnlyMessageFragment.getInstance(enterInfo);
                ft.add(dialogFragment, "sdk_onlymsg");
                ft.commitAllowingStateLoss();
            }
        }
    }

    //region 统计

    public void trackData(String module, String action,  String status, Map<String, String> params) {
        // A null map is replaced so callers can pass null.
        if (params == null)
            params = new HashMap<>();
        params.put("isRealName", String.valueOf(BaseData.isRealName()));
        // Card fields are added only while a card is selected; the real-name flag is always added.
        Card card = Card.getSelectedCard(DepositWithdrawController.lastCheckIndex);
        if (card != null) {
            params.put("bankId", card.bankId);
            params.put("cardType", card.cardType);
            params.put("bankName", card.bankName);
        }
        // Deposit events are filed under "charge"; every other type is filed under "withdraw".
        if (CoreData.biz.type() == BizType.BIZ_DEPOSIT.type())
            EpayDaTrackUtil.trackEvent("charge", "charge",module, action, status, params);
        else
            EpayDaTrackUtil.trackEvent("withdraw", "withdraw",module, action, status, params);
    }

    //endregion

    /**
     * activity里的事件分发，转给presenter处理，在presenter里进行业务层处理
     */
    public interface IWalletActvPresenter {
        /**
         * Receives the raw text of the amount field, already clamped to two decimals by the
         * watcher.
         */
        void next(String amount);

        void chooseCard();

        /**
         * Receives the ListView position, where the footer's position equals the number of cards.
         */
        void cardListItemClick(int index);

        void initView();

        void tipClick();
    }

}
