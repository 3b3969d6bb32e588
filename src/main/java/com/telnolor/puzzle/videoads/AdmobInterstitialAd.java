/*
 * Drives one AdMob interstitial for the AdProvider interface: load builds the ad and its listener
 * once, then requests an ad with a content-rating extra. Failed loads retry after three seconds
 * until the attempt counter passes three, a successful load resets the counter, and each close
 * requests the next ad. show displays a loaded ad or starts a load instead.
 */
package com.telnolor.puzzle.videoads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.blankj.utilcode.util.AppUtils;
import com.common.log.Logger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker;
import com.telnolor.puzzle.analytics.EventAnalytics;
import com.telnolor.puzzle.config.AppConfigManager;

public class AdmobInterstitialAd implements AdProvider {
    private static String TAG = "AdmobInterstitialAd";

    protected Context context;
    /**
     * Counts loadAd calls since the last reset; onAdLoaded, resetRetryCount and the cap in load
     * set it back to 0.
     */
    protected int loadAttempts = 0;
    protected String adUnitId;

    private InterstitialAd interstitialAd;
    private AdCallback listener;

    public AdmobInterstitialAd(String adUnitId, int maxRetries, AdCallback listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /**
     * Counts 0 to 3 each let a request through; at 4 the call returns and resets to 0, so a chain
     * of failures stops after four requests. The listener is made only on the first call, so its
     * retry and reload reuse the context captured then.
     */
    @Override
    public void load(final Context c) {
        if (c == null || loadAttempts > 3) {
            loadAttempts = 0;
            return;
        }

        this.context = c;
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    resetRetryCount();
                    Logger.log("onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Logger.log("onAdFailedToLoad：" + i);
                    AnalyticsTracker.AdAnalytics.logAdError(TAG + ", " + i);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load(c);
                        }
                    }, 3000);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Logger.log("onAdOpened");
                    // The interstitial reports both shown and rewarded when it opens; no separate
                    // reward event exists.
                    if (listener != null) {
                        listener.onShown(TAG);
                        listener.onRewarded(TAG);
                    }

                    EventAnalytics.INSTANCE.reportAdEvent("interstitial_imp", "admob", adUnitId, AppConfigManager.instance.getOrLoadConfig().getVideo_config().getAdmobId());
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.log("onAdClosed");
                    if (listener != null) {
                        listener.onClosed();
                    }

                    load(c);
                }
            });
        }

        final Bundle extras = new Bundle();
        // G only when the configured version code is set and below the app's, e.g. configured 10
        // with app 11 gives G, while 11 with 11 keeps MA.
        String rating = "MA";
        if (AppConfigManager.instance.getConfig().getVideo_config().getVersionCode() != null && AppConfigManager.instance.getConfig().getVideo_config().getVersionCode() < AppUtils.getAppVersionCode()) {
            rating = "G";
        }
        extras.putString("max_ad_content_rating", rating);
        interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());

        loadAttempts++;
        Logger.log(TAG + " loadVideo");
    }

    /**
     * True only when a loaded ad was shown; otherwise starts a load, which returns at once while
     * context is still null before the first load.
     */
    @Override
    public boolean show() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                return true;
            }
        } else {
            load(context);
        }
        return false;
    }

    @Override
    public boolean isReady() {

        return (interstitialAd != null && interstitialAd.isLoaded());
    }
    @Override
    public void resetRetryCount() {
        loadAttempts = 0;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }

}
