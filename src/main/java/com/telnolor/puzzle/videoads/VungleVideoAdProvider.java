/*
 * Vungle rewarded video on the single-placement base. Loads go through the static Vungle API only
 * once the SDK reports initialized, and failed loads retry after retryDelayMs through load, so the
 * base's request cap limits them. This object is the playback callback: the start counts a show,
 * and the end grants the reward if the view succeeded, then closes and loads again. Playback
 * errors notify failure.
 */
package com.telnolor.puzzle.videoads;

import com.common.log.Logger;
import com.telnolor.puzzle.analytics.EventAnalytics;
import com.telnolor.puzzle.config.AppConfigManager;
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker;
import com.unity3d.ads.misc.Utilities;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

/**
 * 封装Vungle激励视屏广告
 */
public class VungleVideoAdProvider extends BaseSingleAdProvider implements PlayAdCallback {

    private static String adTag = "VungleVideo";

    public VungleVideoAdProvider(String placementId, int maxShows, AdCallback listener) {
        super(placementId, maxShows, listener);
    }

    @Override
    protected void cancelPendingLoad() {
        // Removes delayed retries posted by the load error callback.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void requestLoad() {
        // Before initialization nothing is requested, though load has already counted the attempt.
        if (Vungle.isInitialized()) {
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementReferenceId) {
                }

                @Override
                public void onError(String placementReferenceId, Throwable throwable) {
                    try {
                        VungleException vungleException = (VungleException) throwable;
                        vungleException.getExceptionCode();
                    } catch (ClassCastException e) {
                        Logger.log(e.getMessage());
                    }
                    // Goes back through load so each retry is counted against maxRetries.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load(context);
                        }
                    }, retryDelayMs);
                }
            });
            Logger.log(adTag + " loadVideo");
        }
    }

    @Override
    protected boolean tryShow() {
        if (isReady()) {
            // Plays with a default AdConfig, with this object receiving playback events.
            Vungle.playAd(placementId, new AdConfig(), this);
            return true;
        } else {
            // Not ready means a load is requested; show still reports false.
            load(context);
            return false;
        }
    }

    @Override
    public boolean isReady() {
        return Vungle.canPlayAd(placementId);
    }

    @Override
    public void onAdEnd(String placementReferenceId, final boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        Logger.log("onAdEnd, wasSuccessfulView: " + wasSuccessfulView);
        // Listener work is posted to the main thread, while the reload below runs right away on
        // the calling thread.
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wasSuccessfulView) {
                    notifyRewarded(adTag);

                    EventAnalytics.INSTANCE.reportAdEvent("video_imp", "vungle", placementId, AppConfigManager.instance.getOrLoadConfig().getVideo_config().getVungleId());

                    // Successful and unsuccessful views both close; only a successful one first
                    // rewards and reports video_imp.
                    notifyClosed();
                } else {
                    notifyClosed();
                }
            }
        });
        load(context);
    }

    @Override
    public void onError(String placementReferenceId, Throwable throwable) {
        Logger.log("onError: " + placementReferenceId);
        AnalyticsTracker.instance.logWatchVideoError(adTag + ", " + placementReferenceId + ", " + throwable.getLocalizedMessage());
        try {
            VungleException vungleException = (VungleException) throwable;
            vungleException.getExceptionCode();
        } catch (ClassCastException e) {
            Logger.log(e.getMessage());
        }

        // Unlike a finished ad, a play error does not start a new load here.
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyFailed();
            }
        });
    }

    @Override
    public void onAdStart(String placementReferenceId) {
        // Counts toward maxShows and clears retryCount, so the next load starts a new request
        // cycle.
        notifyShown(adTag);
        Logger.log("onAdStart: " + placementReferenceId);
    }


}
