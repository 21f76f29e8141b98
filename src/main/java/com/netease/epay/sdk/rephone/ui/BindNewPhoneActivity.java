/*
 * Screen where the user types the new phone number. It must be started with a non-empty "uuid"
 * extra, otherwise it closes at once. The confirm button is tied to the input through
 * EditBindButtonUtil, and a tap hands the number, with spaces removed, together with the uuid to
 * the presenter.
 */
package com.netease.epay.sdk.rephone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.netease.epay.sdk.base.util.EditBindButtonUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.view.ContentWithSpaceEditText;
import com.netease.epay.sdk.rephone.R;
import com.netease.epay.sdk.rephone.presenter.BindNewPhonePresenter;

/**
 * 绑定新手机号界面
 */
public class BindNewPhoneActivity extends AbsChangePhoneActivity<BindNewPhonePresenter> implements View.OnClickListener {
    /**
     * Token read from the "uuid" intent extra and sent along with every submitted number.
     */
    String uuid;

    private ContentWithSpaceEditText edtInputPhone;
    private Button btnNext;

    private void setupViews() {
        edtInputPhone = (ContentWithSpaceEditText) findViewById(R.id.epaysdk_etPhone);

        btnNext = (Button) findViewById(R.id.epaysdk_btnOk);
        btnNext.setOnClickListener(this);

        EditBindButtonUtil util = new EditBindButtonUtil(btnNext);
        util.addEditText(edtInputPhone);

        LogicUtil.showSoftInput(edtInputPhone);
    }

    public static void start(Context context, String uuid) {
        Intent intent = new Intent(context, BindNewPhoneActivity.class);
        intent.putExtra("uuid", uuid);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The field can show the number with spaces; the presenter receives the text without them.
        String phone = edtInputPhone.getTextWithoutSpace();
        presenter.startOperation(phone, uuid);
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_bind_new_phone);

        Intent data = getIntent();
        uuid = data.getStringExtra("uuid");
        // A missing or empty uuid finishes the screen before setupViews, so no views or click
        // listener are ever bound.
        if (TextUtils.isEmpty(uuid)) {
            finish();
            return;
        }
        setupViews();
    }

}
