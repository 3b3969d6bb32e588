package com.telnolor.puzzle.videoads;

import android.app.Activity;

import com.common.log.Logger;
import com.telnolor.puzzle.analytics.EventAnalytics;
import com.telnolor.puzzle.config.AppConfigManager;
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.misc.Utilities;

/**
 * 封装Unity激励视屏广告
 */
public class UnityVideoAdProvider extends BaseSingleAdProvider implements IUnityAdsListener {

    private static String adTag = "UnityVideo";

    public UnityVideoAdProvider(String placementId, int maxShows, AdCallback listener) {
        super(placementId, maxShows, listener);
    }

    /**
     * Nothing to cancel, because this class schedules no delayed retries.
     */
    @Override
    protected void cancelPendingLoad() {
        // 不做任何事情
    }

    @Override
    protected void requestLoad() {
        // No explicit load is requested here. Readiness comes only from UnityAds.isReady.
        UnityAds.setListener(this);
        Logger.log(adTag + " loadVideo");
    }

    @Override
    protected boolean tryShow() {
        if (isReady()) {
            // context must be an Activity. It is the last one passed to load.
            UnityAds.show((Activity) context, placementId);
            return true;
        } else
            return false;
    }

    @Override
    public boolean isReady() {
        return UnityAds.isReady(placementId);
    }

    @Override
    public void onUnityAdsReady(String s) {
        Logger.log("onUnityAdsReady, s= " + s);
    }

    /**
     * Implement to receive when a video ad starts.
     * At this point, it's describe that user started the ad.
     *
     * @param s Placement id
     */
    @Override
    public void onUnityAdsStart(String s) {
        Logger.log("onUnityAdsStart, s= " + s);
        // Counts against maxShows and restores the retry budget.
        notifyShown(adTag);

    }

    /**
     * Implement to receive when a video ad finishes playing.
     *
     * @param placement Placement id
     * @param state     Necessary result of the ad after playing
     *                  Enum contains ERROR, SKIPPED, COMPLETED.
     */
    @Override
    public void onUnityAdsFinish(final String placement, final UnityAds.FinishState state) {
        Logger.log("onUnityAdsFinish, s= " + state);
        // Listener calls are moved to the UI thread.
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    // An error only reports failure. No close is sent, so the last ad time is not
                    // updated.
                    case ERROR:
                        notifyFailed();

                        AnalyticsTracker.instance.logWatchVideoError(adTag + ", " + placement);
                        break;
                    case SKIPPED:
                        notifyClosed();
                        break;
                    case COMPLETED:
                        // A completed video sends reward, report and close in that order. A
                        // skipped video only closes.
                        notifyRewarded(adTag);

                        EventAnalytics.INSTANCE.reportAdEvent("video_imp", "unity", placementId, AppConfigManager.instance.getOrLoadConfig().getVideo_config().getUnityId());

                        notifyClosed();
                        break;
                    default:
                        break;
                }
            }
        });

        // Runs on the calling thread without waiting for the posted callbacks. It uses one retry.
        load(context);
    }

    /**
     * Implement to know if there are any errors related to ads.
     *
     * @param error   Show the enum error type.
     * @param message Detail error message
     */
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        Logger.log("onUnityAdsError, s= " + message);
        AnalyticsTracker.instance.logWatchVideoError(adTag + ", " + error.toString() + ", " + message);
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Play errors report failure but schedule no reload.
                notifyFailed();
            }
        });
    }
}
