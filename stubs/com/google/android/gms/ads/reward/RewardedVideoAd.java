// Stand-in for the play-services-ads rewarded video. It never loads a video: loadAd reports
// onRewardedVideoAdFailedToLoad, isLoaded() stays false and onRewarded never fires.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * A class here; the library's RewardedVideoAd is an interface.
 */
public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    // Like the real ad, the result comes later on the main thread; 3 is the "no fill" error code.
    public void loadAd(String adUnitId, AdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRewardedVideoAdFailedToLoad(3);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    // Shows nothing: there is never a loaded video.
    public void show() {
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
    }
}
