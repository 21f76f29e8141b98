/*
 * Screen where the user picks a verification method from the PreCheck list passed in the
 * "changeNumberType" extra. At most two options fill fixed TextViews. Each option is tagged with
 * its PreCheck, so a tap passes that checkType to the presenter. When the single available check
 * is password plus SMS, a "not available" entry is also shown and opens the customer service
 * dialog. An empty or missing list shows that dialog with "FC1903" instead, and back sends a
 * user-abort event.
 */
package com.netease.epay.sdk.rephone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.rephone.R;
import com.netease.epay.sdk.rephone.model.QueryBizPrecheck;
import com.netease.epay.sdk.rephone.presenter.ChooseChangePhonePresenter;

import java.util.ArrayList;

/**
 * 修改手机号选择界面
 */
public class ChangePhoneActivity extends AbsChangePhoneActivity<ChooseChangePhonePresenter> implements View.OnClickListener {
    /**
     * Filled from the "changeNumberType" extra in onCreateSdkActivity; setupViews reads it, so it
     * must be non-empty before views are set up.
     */
    public ArrayList<QueryBizPrecheck.PreCheck> validCheckList; //可用于换手机号的校验列表
    /**
     * Two fixed slots map to epaysdk_line_1 and epaysdk_line_2; checks past the second are never
     * shown.
     */
    private TextView[] validateOptionViews = new TextView[2]; //校验方式
    private View tipView;
    private View notAvailableView; //无可用校验方式view

    //如果仅有一个校验方式，并且该方式为[支付密码+短信]，则展示“无可用校验方式”view，让用户可以进入售后换绑
    private void checkAndShowNotAvailableView(String checkType) {
        // Only these two exact strings trigger it; any other single check leaves the view as laid
        // out.
        if (TextUtils.equals("PAY_PASSWORD&MOBILE_SMS", checkType)
                || TextUtils.equals("SHORT_PAY_PASSWORD&MOBILE_SMS", checkType)) {
            notAvailableView.setVisibility(View.VISIBLE);
        }
    }

    private void handleClickOptionView(View v) {
        Object data = v.getTag();
        if (data instanceof QueryBizPrecheck.PreCheck) {
            presenter.startOperation(((QueryBizPrecheck.PreCheck) data).checkType);
        }
    }

    private void initOptionView(QueryBizPrecheck.PreCheck optionData, TextView v) {
        v.setTag(optionData);
        // Both password-plus-SMS types share one label and "FACE_RECOGNITION" has its own. Any
        // other type returns -1, so its view keeps its layout visibility and text but still
        // carries the tag.
        int textResId = mapValidateOptionTextContent(optionData.checkType);
        if (textResId != -1){
            v.setVisibility(View.VISIBLE);
            v.setText(textResId);
        }
    }

    private int mapValidateOptionTextContent(String content) {
        if (TextUtils.equals(content, "SHORT_PAY_PASSWORD&MOBILE_SMS") ||
                TextUtils.equals(content, "PAY_PASSWORD&MOBILE_SMS")) {
            return R.string.epaysdk_password_phone_pay_and_code;
        }
        if (TextUtils.equals(content, "FACE_RECOGNITION")) {
            return R.string.epaysdk_password_phone_face;
        }
        return -1;
    }

    private void setupActions() {
        validateOptionViews[0].setOnClickListener(this);
        validateOptionViews[1].setOnClickListener(this);
        tipView.setOnClickListener(this);
        notAvailableView.setOnClickListener(this);
    }

    private void setupViews() {
        //查找view
        validateOptionViews[0] = (TextView) findViewById(R.id.epaysdk_line_1);
        validateOptionViews[1] = (TextView) findViewById(R.id.epaysdk_line_2);
        tipView = findViewById(R.id.epaysdk_changePhone_tvTips);
        notAvailableView = findViewById(R.id.epaysdk_changePhone_tvNotAvailable);

        //初始化校验方式view内容
        int validCount = validCheckList.size();

        // For example, three checks fill two slots, and one check fills only the first slot.
        int length = Math.min(validateOptionViews.length, validCount);
        for (int i = 0; i < length; i++) {
            initOptionView(validCheckList.get(i), validateOptionViews[i]);
        }

        // Only a list with exactly one entry is tested, so with two checks the "not available"
        // view is never shown.
        if (validCheckList.size() == 1) {
            checkAndShowNotAvailableView(validCheckList.get(0).checkType);
        }
    }

    public static void start(Context context, ArrayList<QueryBizPrecheck.PreCheck> types) {
        Intent i = new Intent(context, ChangePhoneActivity.class);
        i.putParcelableArrayListExtra("changeNumberType", types);
        context.startActivity(i);
    }

    @Override
    public void back(View v) {
        super.back(v);
        // Reports USER_ABORT to the flow's controller; deal also finishes the screen.
        deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT));
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_change_number);

        Intent data = getIntent();
        validCheckList = data.getParcelableArrayListExtra("changeNumberType");
        if (validCheckList != null && !validCheckList.isEmpty()) {
            setupViews();
            setupActions();
        } else {
            // This screen keeps the default transparentPage of false, so the dialog buttons do not
            // call deal and the screen stays open.
            showCustomerServiceDialog("FC1903", "SDK内部出现错误退出");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both option lines share one handler; the PreCheck tag on the view decides which check
        // starts.
        if (id == R.id.epaysdk_line_1) {
            handleClickOptionView(v);
        } else if (id == R.id.epaysdk_line_2) {
            handleClickOptionView(v);
        } else if (id == R.id.epaysdk_changePhone_tvNotAvailable) {
            // "FC0000" makes the dialog buttons skip deal, so a manual exit here never ends the
            // flow by itself.
            showCustomerServiceDialog("FC0000", "用户手动退出该业务");
        }
    }
}
