package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * "获取验证码": asks its listener to send the code, then counts down a minute before it can ask
 * again.
 */
public class SendSmsButton extends TextView {
    private static final int COLD_SECONDS = 60;
    private ISendSmsListener listener;
    private CountDownTimer timer;

    public interface ISendSmsListener {
        void sendSms();
    }

    public SendSmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("获取验证码");
        setOnClickListener(v -> send());
    }

    public void setListener(ISendSmsListener listener) {
        this.listener = listener;
    }

    /** now: send as soon as the page is shown (its listener is set by then). */
    public void sendSms(boolean now) {
        if (now) {
            post(this::send);
        }
    }

    /** Asks the listener to send; the button then waits out its cold time. */
    private void send() {
        if (!isEnabled()) {
            return;
        }
        if (listener != null) {
            listener.sendSms();
        }
        setEnabled(false);
        timer = new CountDownTimer(COLD_SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long left) {
                setText(left / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                setEnabled(true);
                setText("重新获取");
            }
        }.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
        }
    }
}
