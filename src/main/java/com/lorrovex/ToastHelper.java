package com.lorrovex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {
    private Context mContext;
    /**
     * Toasts run on the main thread, so the helper can be built on any thread (Logger.logError is
     * called from worker threads too).
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ToastHelper(Context context) {
        this.mContext = context;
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
