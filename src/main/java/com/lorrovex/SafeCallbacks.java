/*
 * Wraps view clicks and runnables so that any Exception thrown by the subclass hook, handleClick
 * or runSafely, is logged through Logger.logError instead of being passed up to the caller.
 */
package com.lorrovex;

import android.view.View;

import java.io.IOException;

public class SafeCallbacks {
    public static class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                handleClick(view);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        public void handleClick(View v){}
    }

    public static class MessageTask implements Runnable {
        @Override
        public void run() {
            try {
                runSafely();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        /**
         * Subclasses put their work here; it may throw IOException because run catches it.
         */
        public void runSafely() throws IOException {}
    }
}
