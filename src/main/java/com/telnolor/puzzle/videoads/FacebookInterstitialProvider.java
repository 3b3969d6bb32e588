/*
 * Wraps one Facebook interstitial with a self-driving reload loop. The ad object and its listener
 * are created on the first load with a usable context, and later loads reuse them. Dismissals and
 * most errors trigger further loads, and show falls back to loading when nothing is ready.
 * retryCount caps back-to-back requests and is cleared when an ad loads; impressions are reported
 * to the listener as rewards.
 */
package com.telnolor.puzzle.videoads;

import android.content.Context;
import android.os.Handler;

import com.common.log.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker;
import com.telnolor.puzzle.TelnolorApplication;
import com.telnolor.puzzle.R;
import com.telnolor.puzzle.analytics.EventAnalytics;

/**
 * 封装Facebook 插页广告
 */
public class FacebookInterstitialProvider implements AdProvider {

    private static String adTag = "FacebookInterstitialAd";

    private AdCallback listener;

    protected String placementId;

    private InterstitialAd interstitialAd;

    protected Context context;

    /**
     * Counts requests since the last successful load; see load for the cap.
     */
    protected int retryCount = 0;

    private Handler handler = new Handler();

    public FacebookInterstitialProvider(String placementId, AdCallback listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void load(final Context context) {
        // Past the cap the counter resets and this call returns, so with retryCount at 4 one call
        // is skipped and the next starts a fresh cycle of requests.
        if (context == null || retryCount > 3) {
            retryCount = 0;
            return;
        }
        this.context = context;
        if (interstitialAd == null) {
            // The listener below captures this call's context, so later reloads from callbacks use
            // the first context even if load is called with another.
            interstitialAd = new InterstitialAd(context, placementId);
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    Logger.log("onInterstitialDisplayed");
                    if (FacebookInterstitialProvider.this.listener != null) {
                        FacebookInterstitialProvider.this.listener.onShown(adTag);
                    }
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    Logger.log("onInterstitialDismissed");
                    if (FacebookInterstitialProvider.this.listener != null) {
                        FacebookInterstitialProvider.this.listener.onClosed();
                    }
                    load(context);
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    String s = "";
                    if (error != null) {
                        s = error.getErrorMessage();
                    }
                    Logger.log(error.getErrorCode() + " onError：" + s);

                    AnalyticsTracker.instance.logWatchVideoError(adTag + ", " + s);

                    // These listed codes end the loop with no retry; any other error reloads after
                    // 3 seconds.
                    if (error.getErrorCode() == 1001 || error.getErrorCode() == 1002 || error.getErrorCode() == 7002) {
                        return;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load(context);
                        }
                    }, 3000);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Logger.log("onAdLoaded");
                    // A successful load clears the retry cap so the next failure cycle starts from
                    // zero.
                    resetRetryCount();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Logger.log("onAdClicked");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger.log("onLoggingImpression");
                    if (listener != null) {
                        // The impression itself is reported to the listener as a reward, along
                        // with an interstitial_imp analytics event.
                        listener.onRewarded(adTag);
                    }

                    EventAnalytics.INSTANCE.reportAdEvent("interstitial_imp", "fb_an", placementId, TelnolorApplication.appContext.getString(R.string.facebook_app_id));
                }
            });
        }
        // Dropping pending callbacks cancels a queued retry so it does not fire on top of this
        // request.
        handler.removeCallbacksAndMessages(null);
        interstitialAd.loadAd();
        retryCount++;
    }

    @Override
    public boolean show() {
        if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            interstitialAd.show();
            return true;
        }
        // With no ready ad a load is attempted; a null context here just resets the counter.
        load(context);
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated();
    }

    @Override
    public void resetRetryCount() {
        this.retryCount = 0;
    }
}
