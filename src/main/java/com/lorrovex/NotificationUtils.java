/*
 * Handles the one-time in-app upgrade through the Play Billing client, the banner ad shown to
 * non-upgraded users, the filter limit, and the trial end date. A single static BillingClient is
 * created on demand by checkPurchases or launchPurchaseFlow, used for ownership queries, price
 * lookups, purchases and acknowledgements, and closed and nulled by endBillingConnection when a
 * flow finishes. checkPurchases records the result in purchaseState and in the settings' speech
 * mode (2 owned, 1 not owned), and updateBanner and checkFilterLimit read that speech mode. The
 * trial end is the later of first install plus ten days and a stored override loaded once into a
 * cached field.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotificationUtils {
    /**
     * Receives purchase results only for clients built by launchPurchaseFlow; clients built by
     * checkPurchases use a listener that ignores updates.
     */
    private static class BillingUpdateListener implements PurchasesUpdatedListener {
        Activity activity;
        BillingClient billingClient;

        public BillingUpdateListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            try {
                // A response of OK with a null list takes the else branch, so showPurchaseError
                // shows a dialog with the OK code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase: list) {
                        if (purchase.getSkus().contains(productId)) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Acknowledging before the confirmation dialog; this must precede
                                // endBillingConnection below, because acknowledgePurchase reads
                                // the static client that endBillingConnection nulls.
                                acknowledgePurchase(purchase);
                                new AlertDialog.Builder(activity).setMessage(R.string.dialog_Completed)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        }).show();
                            }
                        }
                    }
                    try {
                        // Runs after any OK update, even when no purchase matched productId; a
                        // failure here is swallowed so the connection still gets closed.
                        MainActivity.instance.onPurchaseCompleted();
                    } catch (Exception ex) {
                        // ignored
                    }
                    endBillingConnection();
                } else {
                    showPurchaseError(activity, billingResult.getResponseCode());
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    /**
     * Shared by every method here and null after endBillingConnection; each entry point builds a
     * new client when it finds none ready.
     */
    private static BillingClient billingClient;
    /**
     * 0 before any successful check, 1 when the product is not owned, 2 when it is owned;
     * isTrialEndedAt acts only on 1.
     */
    public static int purchaseState;
    /**
     * Replaced by a test product id whenever Logger.loggingEnabled is true at the start of
     * checkPurchases or launchPurchaseFlow, and never switched back.
     */
    private static String productId = "lorrovex_full_upgrade";
    /**
     * Empty until a SKU details query succeeds, so the upgrade dialog in checkFilterLimit can show
     * no price.
     */
    private static String price = "";
    /**
     * Pinned filters allowed without the upgrade; checkFilterLimit blocks only when the count
     * exceeds it.
     */
    public static int maxFilters = 3;

    /**
     * Returns on the first purchased entry carrying productId and acknowledges it on the way;
     * pending purchases are skipped.
     */
    private static boolean findOwnedPurchase(String productId, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(productId)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    acknowledgePurchase(purchase);
                    return true;
                }
            }
        }
        return false;
    }

    private static void acknowledgePurchase(final Purchase purchase) {
        // Only purchased, not yet acknowledged purchases are sent; a failed acknowledgement is
        // only logged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Logger.logError(new RuntimeException("no acknowledgement"));
                            }
                        }
                    });
        }
    }

    /**
     * Sets purchaseState and speech mode from the store's record of owned purchases. With a ready
     * client it queries synchronously; owned closes the connection, not owned starts a price-only
     * lookup that closes it afterwards. Without a ready client it connects and calls itself again
     * with limitTries set.
     */
    public static void checkPurchases(final Activity activity, final DbClient settingsManager, final boolean limitTries) {
        if (Logger.loggingEnabled) productId = "lorrovex_full_upgrade_test1";
        try {
            if (billingClient != null && billingClient.isReady()) {
                // get purchase data
                try {
                    Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (findOwnedPurchase(productId, purchaseResult.getPurchasesList())) {
                            purchaseState = 2;
                            // Speech mode is written and sent only when it differs, so repeated
                            // checks do not resend unchanged settings.
                            if (settingsManager.getSettings().getSpeechMode() != 2) {
                                settingsManager.getSettings().setSpeechMode(2);
                                settingsManager.sendSettings();
                            }
                            endBillingConnection();
                            return;
                        } else {
                            // start trial
                            purchaseState = 1;
                            if (settingsManager.getSettings().getSpeechMode() != 1) {
                                settingsManager.getSettings().setSpeechMode(1);
                                settingsManager.sendSettings();
                            }
                            // findQuote true only stores the price and then ends the connection;
                            // no purchase screen is shown.
                            launchPurchaseFlow(activity, true, false);
                        }
                    }
               } catch (Exception aEx) {
                   Logger.logError(aEx);
               }
            } else {
                // start connection and try again
                if (!limitTries) {
                    billingClient = BillingClient.newBuilder(activity)
                            .enablePendingPurchases()
                            .setListener(new PurchasesUpdatedListener() {
                                @Override
                                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                                    // no action
                                }
                            })
                            .build();
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            try {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    checkPurchases(activity, settingsManager, true);
                                }
                            } catch (Exception ex) {
                                Logger.logError(ex);
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // no action
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Returns the banner the caller must keep and pass back next time. Only speech mode 1 shows
     * ads; any other mode hides the container without destroying an existing banner.
     */
    public static AdView updateBanner(final Context context, DbClient settingsManager, AdView currentBanner, final LinearLayout container) {
        AdView result = currentBanner;
        try {
            if (settingsManager.getSettings().getSpeechMode() != 1) {
                container.setVisibility(View.GONE);
            } else {
                // With a banner already present nothing is done, so the container keeps whatever
                // visibility it had.
                if (currentBanner == null) {
                    result = new AdView(context);
                    result.setAdSize(AdSize.BANNER);
                    result.setAdUnitId(context.getString(R.string.admob_main_activity_banner_adunit_id));
                    result.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            try {
                                // The container becomes visible only after an ad actually loads,
                                // so a failed load leaves no empty space.
                                container.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                Logger.logError(ex);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdLeftApplication() {
                        }
                    });
                    container.addView(result);
                    // Create an ad request.
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // Start loading the ad in the background.
                    result.loadAd(builder.build());
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        return result;
    }

    /**
     * Always returns null so the caller can assign it back and updateBanner will build a fresh
     * banner next time.
     */
    public static AdView destroyBanner(final Context context, AdView currentBanner, final LinearLayout container) {
        if (currentBanner != null) {
            try {
                container.removeView(currentBanner);
                currentBanner.pause();
                currentBanner.destroy();
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
        return null;
    }

    /**
     * findQuote true fetches only the price and then closes the connection; false opens the
     * purchase screen, whose outcome arrives in BillingUpdateListener. connected marks a call made
     * after connecting, so a client that is still not ready does not trigger another connection.
     */
    public static void launchPurchaseFlow(final Activity activity, final boolean findQuote, final boolean connected) {
        if (Logger.loggingEnabled) productId = "lorrovex_full_upgrade_test1";
        try {
            if (billingClient != null && billingClient.isReady()) {
                List<String> skuList = new ArrayList<>();
                skuList.add(productId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        try {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                // Only the first returned SKU is used, since the request names a
                                // single product.
                                price = list.get(0).getPrice();
                                if (findQuote) {
                                    endBillingConnection();
                                } else {
                                    // launch purchase flow
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(list.get(0))
                                            .build();
                                    BillingResult response = billingClient.launchBillingFlow(activity, billingFlowParams);
                                    // A failure to open the purchase screen is reported at once;
                                    // success is reported later through the client's listener.
                                    if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        showPurchaseError(activity, response.getResponseCode());
                                    }
                                }
                            } else {
                                // show error message
                                if (!findQuote) {
                                    showPurchaseError(activity, billingResult.getResponseCode());
                                } else {
                                    endBillingConnection();
                                }
                            }
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                });
            } else {
                if (!connected) {
                    BillingUpdateListener updateListener = new BillingUpdateListener(activity);
                    billingClient = BillingClient.newBuilder(activity)
                            .enablePendingPurchases()
                            .setListener(updateListener)
                            .build();
                    // Hands the new client to the listener before connecting, so it is set before
                    // any update can arrive.
                    updateListener.billingClient = billingClient;
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            try {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    launchPurchaseFlow(activity, findQuote, true);
                                } else {
                                    // show error message
                                    if (!findQuote) {
                                        showPurchaseError(activity, billingResult.getResponseCode());
                                    } else {
                                        endBillingConnection();
                                    }
                                }
                            } catch (Exception ex) {
                                Logger.logError(ex);
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }

    }

    /**
     * Always closes the billing connection first; a user cancellation then ends quietly, and any
     * other code is shown by appending its number directly after the localized message.
     */
    private static void showPurchaseError(Activity activity, int errorCode) {
        try {
            endBillingConnection();
            if (errorCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                String data = activity.getString(R.string.dialog_Could_not_complete_plus_error) + errorCode;
                new AlertDialog.Builder(activity).setMessage(data)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Nulling the field makes the next billing call build and connect a new client.
     */
    private static void endBillingConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public static String getPrice() {
        return price;
    }

    /**
     * Returns false and shows the upgrade dialog when a non-upgraded user has more pinned filters
     * than maxFilters; otherwise, or on any exception, returns true. For example, 4 pinned
     * non-general groups exceed 3 and block, while exactly 3 pass.
     */
    public static boolean checkFilterLimit(final Activity activity, DbClient settingsManager) {
        try {
            if (settingsManager.getSettings().getSpeechMode() != 2) {
                int numFilters = countActiveFilters(settingsManager.getChats());
                if (numFilters > maxFilters) {
                    String data = activity.getString(R.string.dialog_Filters_limit) + "\n\n" +
                            activity.getString(R.string.dialog_One_time_fee) + " " + NotificationUtils.getPrice() + "\n\n" +
                            activity.getString(R.string.dialog_UpgradeQ) + "\n\n";
                    new AlertDialog.Builder(activity).setMessage(data)
                            .setPositiveButton(R.string.dialog_Upgrade, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passes connected false so a new billing connection is made
                                    // if the previous one was closed.
                                    NotificationUtils.launchPurchaseFlow(activity, false, false);
                                }
                            }).setNegativeButton(R.string.dialog_Not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    }).show();
                    return false;
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        return true;
    }

    /**
     * Counts only groups that are pinned and not general; the general group is never counted
     * against the limit.
     */
    private static int countActiveFilters(List<ChatGroup> groups) {
        int total = 0;
        for (ChatGroup group: groups) {
            if (group.pinned && !group.isGeneral()) total++;
        }
        return total;

    }

    // stored override of the trial end time, -1 until loaded
    private static long trialExpirationOverride = -1;

    /**
     * True only while purchaseState is 1 and time is later than the trial end; in states 0 and 2
     * it is always false.
     */
    public static boolean isTrialEndedAt(Context context, long time) {
        if (purchaseState == 1) {
            Calendar expirationDate = getTrialEndDate(context);
            if (time > expirationDate.getTime().getTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If reading the install time throws, the error is logged and the current time is returned, so
     * the trial appears to end now.
     */
    public static Calendar getTrialEndDate(Context context) {
        Calendar expiresAt = Calendar.getInstance();
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, which still fits in an int before
            // widening to long.
            long timeAt10DaysInMs = 10 * 24 * 60 * 60 * 1000;
            long expiresInMs = firstInstallTime + timeAt10DaysInMs;
            long override = getTrialExpirationOverride();
            // The later of the two wins: an override earlier than install plus ten days has no
            // effect.
            if (expiresInMs > override) {
                expiresAt.setTimeInMillis(expiresInMs);
            }
            else {
                expiresAt.setTimeInMillis(override);
            }

        } catch (Exception ex) {
            Logger.logError(ex);
        }
        return expiresAt;
    }

    private static long getTrialExpirationOverride() {
        if (trialExpirationOverride == -1) {
            // Loaded from the preference only while the cache still holds -1; later calls reuse
            // the cached value.
            trialExpirationOverride = (Long) Logger.getPref(2, "EXTEND_TRIAL_EXPIRATION");
        }
        return trialExpirationOverride;
    }

    /**
     * Writing the cache here means later getTrialEndDate calls see the new time without reading
     * the preference again.
     */
    public static void setTrialExpirationOverride(long time) {
        trialExpirationOverride = time;
        Logger.putPref(2, "EXTEND_TRIAL_EXPIRATION", Long.valueOf(trialExpirationOverride));
    }

    /**
     * True once the current time is past first install plus the given number of calendar days. If
     * the install time cannot be read, counting starts from now, so a positive day count gives
     * false.
     */
    public static boolean isTrialWithinDays(Context context, int days) {
        Calendar beginDate = Calendar.getInstance();
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            beginDate.setTimeInMillis(firstInstallTime);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        // Adding by calendar day rather than fixed milliseconds lets the date follow local clock
        // changes.
        beginDate.add(Calendar.DAY_OF_MONTH, days);
        return System.currentTimeMillis() > beginDate.getTime().getTime();
    }

    /**
     * Formats the trial end with the device's locale date and time formats, joined by " - ".
     */
    public static String getTrialEndText(Context context) {
        Calendar date = getTrialEndDate(context);
        java.text.DateFormat df = DateFormat.getDateFormat(context);
        java.text.DateFormat tf = DateFormat.getTimeFormat(context);
        Date expiration = date.getTime();
        return df.format(expiration) + " - " + tf.format(expiration);
    }
}
