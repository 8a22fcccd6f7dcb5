package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Forwards calls to the callback set last. With no callback set the calls do nothing.
 * SaveThread: the callback runs on the thread that called setCallback, posted to that thread's
 * Looper when the call comes from another thread; where that thread had no Looper, it is called
 * directly.
 */
public class BeldaVelCallbackProxy {
    public enum HandlerMode {
        SaveThread
    }

    private ILLLibSetCallback callback;
    private Handler handler;

    public void setCallback(ILLLibSetCallback callback, HandlerMode mode) {
        Looper looper = Looper.myLooper();
        this.handler = looper != null ? new Handler(looper) : null;
        this.callback = callback;
    }

    public void OnCallback() {
        final ILLLibSetCallback target = callback;
        if (target != null) {
            run(new Runnable() {
                public void run() {
                    target.OnCallback();
                }
            });
        }
    }

    public void OnCallback(final boolean value) {
        final ILLLibSetCallback target = callback;
        if (target != null) {
            run(new Runnable() {
                public void run() {
                    target.OnCallback(value);
                }
            });
        }
    }

    private void run(Runnable call) {
        if (handler == null || handler.getLooper() == Looper.myLooper()) {
            call.run();
        } else {
            handler.post(call);
        }
    }
}
