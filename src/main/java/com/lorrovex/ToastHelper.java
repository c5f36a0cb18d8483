package com.lorrovex;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastHelper {
    private Context mContext;
    /**
     * Handler() binds to the Looper of the thread that builds this helper, so toasts run on that
     * thread; it must be built on a thread with a Looper.
     */
    private Handler handler = new Handler();

    public ToastHelper(Context mContext) {
        this.mContext = mContext;
    }

    private void postToHandler(final Runnable runnable) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        };
        thread.start();
        thread.interrupt();
    }

    public void showToast(final CharSequence message, final int length) {
        postToHandler(new SafeCallbacks.MessageTask() {
            @Override
            public void runSafely() {
                Toast.makeText(mContext, message, length).show();
            }
        });
    }
}
