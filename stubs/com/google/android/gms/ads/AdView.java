// Stand-in for the play-services-ads banner view. It never loads an ad: loadAd reports
// onAdFailedToLoad to the listener, so the container that holds the banner stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A plain View here; the library's AdView is a ViewGroup.
 */
public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    // Nothing is loaded, so the size and the ad unit are not kept.
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Like the real view, the result comes later on the main thread; 3 is the "no fill" error code.
    public void loadAd(AdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(3);
            }
        });
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
    }
}
