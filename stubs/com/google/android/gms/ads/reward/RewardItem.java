// Stand-in for the play-services-ads reward: never handed out, since no video is ever shown.
package com.google.android.gms.ads.reward;

/**
 * Lacks the library's getType and getAmount.
 */
public interface RewardItem {
}
