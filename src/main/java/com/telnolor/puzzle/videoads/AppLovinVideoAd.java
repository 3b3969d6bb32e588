/*
 * Provides AppLovin rewarded videos through the single-ad base class and acts as its own preload
 * listener. requestLoad creates the incentivized ad on first use and preloads it; a failed preload
 * retries load(context) after retryDelayMs. tryShow shows a ready ad with reward and display
 * listeners, recording whether the reward was verified; on hide it reports rewarded, an impression
 * and closed, then preloads again. cancelPendingLoad drops queued retries and the ad object.
 */
package com.telnolor.puzzle.videoads;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.common.log.Logger;
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker;
import com.telnolor.puzzle.TelnolorApplication;
import com.telnolor.puzzle.R;
import com.telnolor.puzzle.analytics.EventAnalytics;

import java.util.Map;

public class AppLovinVideoAd extends BaseSingleAdProvider implements AppLovinAdLoadListener {
    private static String TAG = "AppLovinVideo";

    /**
     * Created lazily in requestLoad and released in cancelPendingLoad.
     */
    private AppLovinIncentivizedInterstitial incentivizedAd;
    // Whether the reward of the ad on show was verified.
    private boolean rewardVerified;

    public AppLovinVideoAd(String adUnitId, int maxRetries, AdCallback listener) {
        super(adUnitId, maxRetries, listener);
    }

    @Override
    protected void cancelPendingLoad() {
        // Removes queued retries first so none runs load afterwards; a failure from dismiss is
        // only logged, and the reference is cleared either way.
        handler.removeCallbacksAndMessages(null);
        if (incentivizedAd != null) {
            try {
                incentivizedAd.dismiss();
            } catch (Exception e) {
                Logger.log(e.getLocalizedMessage());
            }
            incentivizedAd = null;
        }
    }

    @Override
    protected void requestLoad() {
        // An existing ad object is reused, so repeated loads preload the same instance.
        if (incentivizedAd == null) {
            incentivizedAd = AppLovinIncentivizedInterstitial.create(context);
        }

        incentivizedAd.preload(this);
        Logger.log(TAG + " loadVideo");
    }

    @Override
    protected boolean tryShow() {
        if (isReady()) {
            // Reset before each show so a verification from an earlier ad cannot mark this one
            // rewarded.
            rewardVerified = false;

            // A verified reward is recorded for adHidden; each declined, rejected, over-quota or
            // failed validation calls notifyFailed.
            incentivizedAd.show(context, new AppLovinAdRewardListener() {
                @Override
                public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
                    Logger.log("userRewardVerified");
                    rewardVerified = true;
                }

                @Override
                public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
                    Logger.log("userOverQuota");
                    notifyFailed();
                }

                @Override
                public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
                    Logger.log("userRewardRejected");
                    notifyFailed();
                }

                @Override
                public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
                    Logger.log("validationRequestFailed");
                    notifyFailed();
                }

                @Override
                public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
                    Logger.log("userDeclinedToViewAd");
                    notifyFailed();
                }

            }, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    notifyShown(TAG);
                    Logger.log("adDisplayed");
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    // A hidden ad reports rewarded only when its reward was verified, then
                    // closed, then preloads the next one.
                    if (rewardVerified) {
                        notifyRewarded(TAG);
                    }

                    // The impression is reported on every hide, whether or not the reward was
                    // verified.
                    EventAnalytics.INSTANCE.reportAdEvent("video_imp", "applovin", "default", TelnolorApplication.appContext.getString(R.string.applovin_app_id));

                    notifyClosed();
                    load(context);
                }
            });

            return true;
        }

        // Not ready: starts a load and reports that nothing was shown.
        load(context);
        return false;
    }

    @Override
    public boolean isReady() {
        return (incentivizedAd != null && incentivizedAd.isAdReadyToDisplay());
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        // Receiving an ad only logs; readiness is read later through isAdReadyToDisplay in
        // isReady.
        Logger.log("adReceived");
    }

    @Override
    public void failedToReceiveAd(int i) {
        // Logs and tracks the error code, then retries load(context) after retryDelayMs;
        // cancelPendingLoad removes this retry.
        Logger.log("failedToReceiveAd:" + i);
        AnalyticsTracker.AdAnalytics.logAdError(TAG + ", " + i);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                load(context);
            }
        }, retryDelayMs);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
