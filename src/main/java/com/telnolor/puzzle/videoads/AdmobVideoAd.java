/*
 * Supplies the AdMob rewarded-video hooks for the multi-placement base class and listens to the
 * SDK itself. The ad object comes from MobileAds.getRewardedVideoAdInstance, is created only when
 * none exists and is dropped by destroyAd; each load asks for currentPlacement with the same
 * content-rating extra as the interstitial. Callbacks become notify calls: shown when playback
 * starts, rewarded plus an impression report on reward, closed followed by a new load on close. A
 * failed load is retried for the same placement after retryDelayMs.
 */
package com.telnolor.puzzle.videoads;

import android.content.Context;
import android.os.Bundle;

import com.blankj.utilcode.util.AppUtils;
import com.common.log.Logger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker;
import com.telnolor.puzzle.analytics.EventAnalytics;
import com.telnolor.puzzle.config.AppConfigManager;

import java.util.List;

public class AdmobVideoAd extends BaseMultiAdProvider implements RewardedVideoAdListener {
    private static String TAG = "AdmobVideo";

    private RewardedVideoAd rewardedVideoAd;

    public AdmobVideoAd(List<String> adUnitIds, List<Integer> retryCounts, AdCallback listener) {
        super(adUnitIds, retryCounts, listener);
    }

    @Override
    public void pause() {
        // Forwarded only when both an ad object and a context exist.
        if (rewardedVideoAd != null && context != null) {
            rewardedVideoAd.pause(context);
        }
    }

    @Override
    public void resume() {
        if (rewardedVideoAd != null && context != null) {
            rewardedVideoAd.resume(context);
        }
    }

    @Override
    protected boolean tryShow() {
        // Not loaded: starts a load of the current placement and returns false.
        if (!isReady()) {
            loadPlacement(context, currentPlacement);
            return false;
        }

        rewardedVideoAd.show();
        return true;
    }

    @Override
    public boolean isReady() {
        return (rewardedVideoAd != null && rewardedVideoAd.isLoaded());
    }

    @Override
    protected boolean needsNewAd() {
        return rewardedVideoAd == null;
    }

    /**
     * One ad object serves every placement; the unit id reaches the SDK only through
     * currentPlacement in requestLoad, and registering this class routes all callbacks below here.
     */
    @Override
    protected void createAd(Context context, String adUnitId) {
        if (needsNewAd()) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            rewardedVideoAd.setRewardedVideoAdListener(this);
        }
    }

    @Override
    protected void requestLoad() {
        final Bundle extras = new Bundle();
        // MA by default, G when the configured version code is set and below the app's, as in
        // AdmobInterstitialAd.
        String rating = "MA";
        if (AppConfigManager.instance.getConfig().getVideo_config().getVersionCode() != null && AppConfigManager.instance.getConfig().getVideo_config().getVersionCode() < AppUtils.getAppVersionCode()) {
            rating = "G";
        }
        extras.putString("max_ad_content_rating", rating);
        rewardedVideoAd.loadAd(currentPlacement, new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        Logger.log(TAG + " loadVideo");
    }

    /**
     * Clears pending handler work first, so a queued retry cannot reload after destroy; the ad
     * object is destroyed and cleared only when a context exists.
     */
    @Override
    protected void destroyAd() {
        handler.removeCallbacksAndMessages(null);
        if (rewardedVideoAd != null && context != null) {
            rewardedVideoAd.destroy(context);
            rewardedVideoAd = null;
        }
    }

    //////////// Listener //////////////////////

    @Override
    public void onRewardedVideoAdLoaded() {
        Logger.log("onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Logger.log("onRewardedVideoAdOpened");
    }

    /**
     * Shown is reported when playback starts, not when the ad opens.
     */
    @Override
    public void onRewardedVideoStarted() {
        notifyShown(TAG);
        Logger.log("onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Reports closed first, then starts loading the next ad.
        Logger.log("onRewardedVideoAdClosed");
        notifyClosed();
        load(context);
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Logger.log("onRewarded");
        // The reward is reported here only, not again when the video completes.
        notifyRewarded(TAG);

        EventAnalytics.INSTANCE.reportAdEvent("video_imp", "admob", currentPlacement, AppConfigManager.instance.getOrLoadConfig().getVideo_config().getAdmobId());

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Logger.log("onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        AnalyticsTracker.AdAnalytics.logAdError(TAG + ", " + i);

        // Retries the same placement after retryDelayMs; destroyAd removes this pending retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPlacement(context, currentPlacement);
            }
        }, retryDelayMs);
        Logger.log("onRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Logger.log("onRewardedVideoCompleted");
    }

}
