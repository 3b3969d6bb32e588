/*
 * Facebook rewarded video implementation of the multi-placement base, acting as its own SDK
 * listener. The hooks keep a single RewardedVideoAd: created per placement, requested only when
 * not already loaded and valid, and destroyed with pending retries cleared. SDK callbacks feed the
 * base: impressions count toward the show limit, completion grants the reward, and errors and
 * closes schedule the next load after retryDelayMs.
 */
package com.telnolor.puzzle.videoads;

import android.content.Context;

import com.common.log.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker;
import com.telnolor.puzzle.TelnolorApplication;
import com.telnolor.puzzle.R;
import com.telnolor.puzzle.analytics.EventAnalytics;

import java.util.List;

/**
 * 封装Facebook视频广告
 */
public class FacebookRewardedVideoProvider extends BaseMultiAdProvider implements RewardedVideoAdListener {

    private static String adTag = "FacebookRewardedVideo";

    private RewardedVideoAd rewardedVideoAd;

    public FacebookRewardedVideoProvider(List<String> placementIds, List<Integer> limits, AdCallback listener) {
        super(placementIds, limits, listener);
    }

    @Override
    protected boolean needsNewAd() {
        // A null ad, before the first load or after destroyAd, makes loadPlacement create one.
        return rewardedVideoAd == null;
    }

    @Override
    protected void createAd(Context context, String placementId) {
        rewardedVideoAd = new RewardedVideoAd(context, placementId);
        rewardedVideoAd.setAdListener(this);
    }

    @Override
    protected void requestLoad() {
        // loadPlacement guarantees the ad exists here; the request is skipped when a valid ad is
        // already loaded, so repeated calls don't reload a ready ad.
        if (!rewardedVideoAd.isAdLoaded() || rewardedVideoAd.isAdInvalidated()) {
            rewardedVideoAd.loadAd();
            Logger.log(adTag + " loadVideo");
            AnalyticsTracker.instance.logStartFacebookLoaded();
        }
    }

    @Override
    protected void destroyAd() {
        // Clearing the handler first drops queued retries that would otherwise act on the ad being
        // torn down.
        handler.removeCallbacksAndMessages(null);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }

    @Override
    protected boolean tryShow() {
        if (!isReady()) {
            // A not-ready show turns into a load of the current placement and reports false.
            loadPlacement(context, currentPlacement);
            return false;
        }

        rewardedVideoAd.show();
        return true;
    }

    @Override
    public boolean isReady() {
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated();
    }

    @Override
    public void onRewardedVideoCompleted() {
        Logger.log("onRewardedVideoCompleted");
        notifyRewarded(adTag);

        EventAnalytics.INSTANCE.reportAdEvent("video_imp", "fb_an", currentPlacement, TelnolorApplication.appContext.getString(R.string.facebook_app_id));
    }

    @Override
    public void onError(Ad ad, final AdError error) {
        Logger.log("Rewarded video ad failed to load: " + error.getErrorMessage());
        AnalyticsTracker.instance.logFacebookLoadFailed(error.getErrorCode() + ", " + error.getErrorMessage());
        AnalyticsTracker.instance.logWatchVideoError(adTag + ", " + error.getErrorCode() + ", " + error.getErrorMessage());
        if (error != null) {
            // These listed codes skip the remaining retries on this id and move to the next after
            // the delay; other errors retry the same id, counted by loadPlacement.
            if (error.getErrorCode() == 1001 || error.getErrorCode() == 1002) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPlacement();
                    }
                }, retryDelayMs);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPlacement(context, currentPlacement);
                    }
                }, retryDelayMs);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPlacement(context, currentPlacement);
                }
            }, retryDelayMs);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Logger.log("onAdLoaded");

        AnalyticsTracker.instance.logFacebookLoaded();
    }

    @Override
    public void onAdClicked(Ad ad) {
        Logger.log("onAdClicked");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.log("onLoggingImpression");
        // The impression, not completion, is what counts toward the placement's show limit and
        // clears retryCount.
        notifyShown(adTag);

        AnalyticsTracker.instance.logFacebookImpression();
    }

    @Override
    public void onRewardedVideoClosed() {
        Logger.log("Rewarded video ad closed!");
        // After closing, the current placement is requested again; if its show limit is now
        // reached, the next show call moves to the next id.
        notifyClosed();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPlacement(context, currentPlacement);
            }
        }, retryDelayMs);
    }
}
