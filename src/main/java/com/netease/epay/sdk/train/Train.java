/*
 * A task is wrapped by get, given its activity by of and started by exe. The task reports back
 * through the static arrive or fail, which call the receiver. fail sorts the failure into a case
 * and shows retdesc only when the receiver declines it.
 */
package com.netease.epay.sdk.train;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.ToastUtil;

/**
 * Runs a request task for a page and hands its answer to a receiver:
 * {@code Train.get(task).of(activity).exe(receiver)}. A failure that the receiver does not take is
 * shown as a toast.
 */
public class Train<T> {
    private final Tk<T> tk;
    private FragmentActivity activity;

    /** A request of the payment server whose answer is a T. */
    public interface Tk<T> {
        void exe(FragmentActivity activity, IReceiver<T> receiver);
    }

    private Train(Tk<T> tk) {
        this.tk = tk;
    }

    public static <T> Train<T> get(Tk<T> tk) {
        return new Train<>(tk);
    }

    /**
     * of must come before exe, or the task is handed a null activity.
     */
    public Train<T> of(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    public void exe(IReceiver<T> receiver) {
        tk.exe(activity, receiver);
    }

    /** For the tasks: the answer arrived. */
    public static <T> void arrive(IReceiver<T> receiver, T data) {
        receiver.success(data);
    }

    /** For the tasks: the request failed. */
    public static void fail(FragmentActivity activity, IReceiver<?> receiver, NewBaseResponse response) {
        // Comparing from the constant keeps a null retcode from throwing, and such a retcode
        // counts as SERVER. Only a retcode equal to NET_ERROR_CODE is NETWORK.
        IReceiver.OtherCase otherCase = HttpClient.NET_ERROR_CODE.equals(response.retcode)
                ? IReceiver.OtherCase.NETWORK : IReceiver.OtherCase.SERVER;
        if (!receiver.fall(response, otherCase)) {
            ToastUtil.show(activity, response.retdesc);
        }
    }
}
