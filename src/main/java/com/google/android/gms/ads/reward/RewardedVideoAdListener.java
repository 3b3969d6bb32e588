package com.google.android.gms.ads.reward;

/**
 * Callback interface for the events of a rewarded video ad.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdFailedToLoad(int i);

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoCompleted();
}
