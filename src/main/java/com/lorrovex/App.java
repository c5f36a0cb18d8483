package com.lorrovex;

import android.app.Application;

/**
 * The application: holds the single instance that the rest of the code uses as its context.
 */
public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static App getContext() {
        return instance;
    }

    public static App getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initLoggers runs, so code called from there can already reach the instance;
        // every getter returns null until this line.
        instance = this;
        Logger.initLoggers(this);
    }
}
