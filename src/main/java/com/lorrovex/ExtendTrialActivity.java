/*
 * Offers a rewarded video ad that extends the trial by three days. onCreate gets the ad instance,
 * registers this activity as its listener and starts a load. The listener callbacks then drive the
 * button state, onRewarded writes the new trial end, and closing an ad starts the next load. The
 * ad's pause, resume and destroy follow the activity lifecycle.
 */
package com.lorrovex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.button.MaterialButton;

public class ExtendTrialActivity extends AppCompatActivity implements RewardedVideoAdListener {

    MaterialButton actionButton;
    TextView messageText;
    private RewardedVideoAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_extend_trial);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            actionButton = findViewById(R.id.btn_positive);
            messageText = findViewById(R.id.tv_msg);

            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.setRewardedVideoAdListener(this);

            loadAd();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onResume() {
        try {
            rewardedAd.resume(this);
            super.onResume();

            // The day count is inserted as the text 3, matching the three-day extension in
            // onRewarded. The expiry line is added only while the trial hasn't ended.
            String message = getString(R.string.dialog_Extend_trial_message).replace("DONT_TRANSLATE_TRIAL_DAYS", "3");

            if (!NotificationUtils.isTrialEndedAt(this, System.currentTimeMillis()))
                message += "\n\n" + getString(R.string.dialog_Trial_expiration) + " " + NotificationUtils.getTrialEndText(this);

            messageText.setText(message);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    private void loadAd() {
        // The button stays dimmed with a loading label until onRewardedVideoAdLoaded restores it. onClickShowAd ignores
        // taps until an ad is loaded.
        actionButton.setAlpha(0.5f);
        actionButton.setText(R.string.dialog_LoadingDDD);

        AdRequest.Builder builder = new AdRequest.Builder();
        // A test device is registered only when logging is enabled.
        if (Logger.loggingEnabled)
            builder.addTestDevice("5A51FB464CCEA69FB05D6E6A5A7929A4");

        rewardedAd.loadAd(
                getString(R.string.admob_playab_trial_extend_adunit_id),
                builder.build());
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickShowAd(View view) {
        try {
            // Taps before a load completes, or after a failed load, do nothing.
            if (!rewardedAd.isLoaded())
                return;

            rewardedAd.show();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickNotNow(View view) {
        try {
            finish();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // 259200000 ms is 3 × 86,400,000 ms, three days. If the trial ended yesterday, the new end
        // is now plus three days; if it ends in two days, the new end is five days from now.
        long now = System.currentTimeMillis();
        long trialEnd = NotificationUtils.getTrialEndDate(this).getTimeInMillis();
        // Extend by three days from whichever is later: now or the current trial end
        if (now > trialEnd)
            NotificationUtils.setTrialExpirationOverride(now + 259200000L);
        else
            NotificationUtils.setTrialExpirationOverride(trialEnd + 259200000L);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Every closed ad starts a fresh load, whether or not it was watched to the end, and dims the
     * button again.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Only the label changes, so the button stays dimmed, and no new load is started here.
        actionButton.setText(R.string.Error);
        Toast.makeText(this, "Failed To Load. CODE=" + errorCode, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        actionButton.setAlpha(1.0f);
        actionButton.setText(R.string.dialog_extend_trial_Watch);
    }

    @Override
    public void onPause() {
        try {
            rewardedAd.pause(this);
            super.onPause();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            rewardedAd.destroy(this);
            super.onDestroy();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

}
