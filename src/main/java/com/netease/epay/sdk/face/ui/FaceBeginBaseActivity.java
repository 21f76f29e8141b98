/*
 * Guide page shown before face capture. It displays a masked-name hint, an optional agreement link
 * and a next button whose action is left to subclasses through onNextButtonClick. The title bar's
 * close and change-method buttons depend on flags read from the face controller. A face icon loops
 * through two images by cross-fading: startFadeInOutAnimation fades out over 3000 ms, and on a
 * natural end it swaps the image and calls fadeInAnimation. That fade-in, on its own natural end,
 * starts the fade-out again. The loop stops on cancel, on detachment of the icon, or when the
 * system animator scale is 0.
 */
package com.netease.epay.sdk.face.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkExitKeeper;
import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.EpayClickableSpan;
import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.base.view.ActivityTitleBar;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.SWBuilder;
import com.netease.epay.sdk.datac.soldier.PacManHelper;
import com.netease.epay.sdk.datac.soldier.Watch;
import com.netease.epay.sdk.face.R;
import com.netease.epay.sdk.face.controller.FaceController;
import com.netease.epay.sdk.face.util.FaceExitUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 刷脸引导页，从前置页面传递数据进来
 */
public abstract class FaceBeginBaseActivity extends SdkActivity implements View.OnClickListener {
    protected static final int REQ_CODE_ID_OCR = 11;
    protected static final int REQ_CODE_FACE = 12;

    // 轮播图片的资源 ID
    private int[] images = {R.drawable.epaysdk_face_male, R.drawable.epaysdk_face_female};
    // 当前图片的索引
    private int currentIndex = 0;
    // 每张图片显示的时长（毫秒）
    private long duration = 3000L;
    private ImageView ivFaceIcon;
    /**
     * Both animators are kept so that each new step can cancel the one it replaces and
     * stopFaceIconAnimations can stop the loop.
     */
    private ObjectAnimator fadeInAnim;
    private ObjectAnimator fadeOutAnim;
    private View btnNext;

    private void fadeInAnimation() {
        try {
            // 获取系统动画缩放比例
            float animationScale = Settings.Global.getFloat(
                    getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            );
            // A scale of 0 means animations are turned off in system settings, so the loop is
            // stopped here. If reading the setting fails, the fade runs as usual.
            if (animationScale == 0) {
                stopFaceIconAnimations();
                return;
            }
        } catch (Throwable ignore) {

        }

        // The old fade-in is cancelled first so that two animators never drive the icon's alpha at
        // once.
        if (fadeInAnim != null) {
            fadeInAnim.cancel();
        }
        // 1. 淡入动画（从 0~1）
        fadeInAnim = ObjectAnimator.ofFloat(ivFaceIcon, "alpha", 0f, 1f);
        fadeInAnim.setDuration(duration);

        // A one-element array lets the anonymous listener set the flag. onAnimationEnd also fires
        // after a cancel, and the flag keeps a cancelled fade from starting the next step.
        final boolean[] isCancelled = {false};

        fadeInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                isCancelled[0] = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The loop also continues only while the icon is still attached to a window, so it
                // ends once the page is gone.
                if (!isCancelled[0] && ivFaceIcon.getWindowToken() != null && ivFaceIcon.isAttachedToWindow()) {
                    startFadeInOutAnimation();
                }
            }
        });

        fadeInAnim.start();
    }

    @Override
    public void back(View view) {
        super.back(view);
        trackBaseData(null, "back", "click", null);
        // Leaving by the back button records a click and ends the face flow with code FC0000.
        FaceExitUtil.finishFace(this, "FC0000", "用户手动退出该业务");
    }

    protected abstract void onNextButtonClick();

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    protected String getPermissionWarmingInfo() {
        return getString(R.string.epaysdk_permission_open_camera_warming);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNext) {
            trackBaseData(null, "beiginButton", "click", null);
            onNextButtonClick();
        }
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        String maskName = getIntent().getStringExtra("maskName");
        // A missing maskName becomes empty, which selects the generic confirm hint below.
        if (maskName == null) {
            maskName = "";
        }
        setContentView(R.layout.epaysdk_actv_facebegin);
        ActivityTitleBar titleBar = findViewById(R.id.atb);
        FaceController faceController = (FaceController) ControllerRouter.getController("face");

        // 根据判断条件显示关闭按钮
        if (faceController != null && faceController.isShowClose && titleBar != null) {
            // The close button appears only when the controller exists and its isShowClose flag is
            // set. Closing reports failure through SdkExitKeeper, not through FaceExitUtil.
            titleBar.setCloseShow(true);
            titleBar.setCloseListener(v -> {
                SdkExitKeeper.callExitFailed("FC0000", "用户手动退出该业务");
            });
        }
        setVerifyChangeVisible(titleBar);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        initFaceIcon();

        TextView tvConfirm = findViewById(R.id.tvConfirmHint);
        if (TextUtils.isEmpty(maskName)) {
            tvConfirm.setText(R.string.epaysdk_face_begin_confirm_verify_hint);
        } else {
            // The masked name is put into a string resource that is parsed as HTML.
            tvConfirm.setText(Html.fromHtml(getString(R.string.epaysdk_face_begin_confirm_hint, maskName)));
        }

        // onClick in this class reacts only to btnNext, so a click on llAgree is ignored here
        // unless a subclass overrides onClick.
        findViewById(R.id.llAgree).setOnClickListener(this);
        initAgreementView();

        trackBaseData(null, null, "enter", null);

        // Registers with FaceExitUtil; onDestroy unregisters it.
        FaceExitUtil.regActivity(this);
    }

    /**
     * 初始化协议文案
     */
    private void initAgreementView() {
        TextView textView = findViewById(R.id.tvServiceProtocol);
        String agreementUrl = getIntent().getStringExtra("agreementUrl");
        String agreementTitle = getIntent().getStringExtra("agreementText");
        // With no agreement title, the text view keeps its layout text and shows no link.
        if (!TextUtils.isEmpty(agreementTitle)) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            SpannableString agreePrefix = new SpannableString("我已阅读并同意");
            // The prefix is styled as a clickable span whose click does nothing, so only the title
            // part opens a page.
            agreePrefix.setSpan(new EpayClickableSpan(false, ContextCompat.getColor(this, R.color.epaysdk_v2_low_primary)) {
                @Override
                public void onClick(View view) {
                }
            }, 0, agreePrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(agreePrefix);

            String title = "《" + agreementTitle + "》";
            // The title is wrapped in 《》 unless it already contains 《: for example X becomes 《X》,
            // while 《X》 stays as it is.
            if (agreementTitle.contains("《")) {
                title = agreementTitle;
            }
            SpannableString agreementLink = new SpannableString(title);
            agreementLink.setSpan(new EpayClickableSpan(false, ContextCompat.getColor(this, R.color.epaysdk_v2_text_link)) {
                @Override
                public void onClick(View view) {
                    // With no URL, tapping the title does nothing.
                    if (!TextUtils.isEmpty(agreementUrl)) {
                        WebViewActivity.launch(FaceBeginBaseActivity.this, agreementUrl);
                    }
                }
            }, 0, agreementLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(agreementLink);
            textView.setText(spannableStringBuilder);
            // LinkMovementMethod is what lets the clickable spans receive taps. The transparent
            // highlight hides the tint a tap would otherwise leave.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onSDKPermissionDenied(int requestCode, String permission) {
        super.onSDKPermissionDenied(requestCode, permission);
        Watch.Builder builder = new SWBuilder();
        // Denied permission is reported to data collection with error -201, and then the face flow
        // ends with FC0102.
        builder.action("EPayFaceError").errorCode("-201").errorDes("未赋予权限");
        PacManHelper.eat(builder.build());
        FaceExitUtil.finishFace(this, "FC0102", "未赋予权限");
    }

    protected void setNextBtnEnable(boolean enable) {
        if (btnNext != null) {
            btnNext.setEnabled(enable);
        }
    }

    /**
     * Does nothing without a face controller. A map passed in by the caller is modified in place
     * with three added keys, and the event is sent under faceDetect/verifyBegin.
     */
    public void trackBaseData(String actionId, String blockId, String category, Map<String, String> extra_map) {
        FaceController faceController = (FaceController) ControllerRouter.getController("face");
        if (faceController == null) {
            return;
        }
        if (extra_map == null) {
            extra_map = new HashMap<>();
        }
        extra_map.put("isRealName", String.valueOf(BaseData.isRealName()));
        extra_map.put("bizType", faceController.getTrackDataBizType());
        extra_map.put("faceServiceProvider", faceController.suggestChannel);
        EpayDaTrackUtil.trackEvent("faceDetect", "verifyBegin", actionId, blockId, category, extra_map);
    }

    private void initFaceIcon() {
        ivFaceIcon = findViewById(R.id.ivFaceIcon);
        // The loop starts on image 0 and begins with a fade-out from the icon's current alpha.
        ivFaceIcon.setImageResource(images[currentIndex]);
        // 启动淡入淡出动画
        startFadeInOutAnimation();
    }

    private void loadNextImage() {
        // 2. 更新图片
        currentIndex++;
        // The index wraps around: with two images it runs 0, 1, 0, 1, and so on.
        if (currentIndex >= images.length) {
            currentIndex = 0;
        }
        ivFaceIcon.setImageResource(images[currentIndex]);
    }

    private void setVerifyChangeVisible(ActivityTitleBar titleBar) {
        if (titleBar == null) {
            return;
        }
        FaceController faceController = (FaceController) ControllerRouter.getController("face");
        // 仅支持人脸的情况不展示“更换验证方式”
        if (faceController != null && faceController.isSupportChangeWay) {
            titleBar.setDoneShow(true);
            titleBar.setDoneText("更换验证方式");
            titleBar.setDoneTextColor(this, R.color.epaysdk_v2_text_link);
            titleBar.setDoneTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            titleBar.setDoneListener(view -> FaceExitUtil.finishFace(this, "FC2603", "更换验证方式"));
        }
    }

    private void startFadeInOutAnimation() {
        try {
            // 获取系统动画缩放比例
            float animationScale = Settings.Global.getFloat(
                    getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            );

            // 如果动画被关闭（缩放比例为0），则停止所有动画
            if (animationScale == 0) {
                stopFaceIconAnimations();
                return;
            }
        } catch (Throwable e) {
            LogUtil.e("FaceBeginBaseActivity", "startFadeInOutAnimation: 获取动画速度失败", e);
        }

        // Cancelling both animators sets their cancel flags, so their end callbacks do not start
        // another step.
        if (fadeOutAnim != null) {
            fadeOutAnim.cancel();
        }

        if (fadeInAnim != null) {
            fadeInAnim.cancel();
        }

        // 2. 淡出动画（从 1~0）
        fadeOutAnim = ObjectAnimator.ofFloat(ivFaceIcon, "alpha", 1f, 0f);
        fadeOutAnim.setDuration(duration);

        final boolean[] isCancelled = {false};

        fadeOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                isCancelled[0] = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isCancelled[0] && ivFaceIcon.getWindowToken() != null && ivFaceIcon.isAttachedToWindow()) {
                    // The image is swapped at the end of the fade-out, while the icon is
                    // transparent, and then fades back in.
                    loadNextImage();
                    fadeInAnimation();
                }
            }
        });

        fadeOutAnim.start();
    }

    /**
     * 停止所有面部图标相关的动画
     */
    private void stopFaceIconAnimations() {
        // 停止淡出动画
        if (fadeOutAnim != null) {
            // Listeners are removed before cancel, so the end callback that cancel triggers cannot
            // restart the loop. The fields are then nulled.
            fadeOutAnim.removeAllListeners();
            fadeOutAnim.cancel();
            fadeOutAnim = null;
        }

        // 停止淡入动画
        if (fadeInAnim != null) {
            fadeInAnim.removeAllListeners();
            fadeInAnim.cancel();
            fadeInAnim = null;
        }

        // 停止View上可能存在的属性动画
        if (ivFaceIcon != null && ivFaceIcon.getWindowToken() != null && ivFaceIcon.isAttachedToWindow()) {
            // Any ViewPropertyAnimator on the icon is cancelled only while the icon is still
            // attached.
            ViewPropertyAnimator animator = ivFaceIcon.animate();
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FaceExitUtil.unRegActivity(this);
    }
}
