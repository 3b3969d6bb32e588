// Stand-in for the Unity Ads SDK's UnityAds: every placement is ready once initialized and not
// playing, and show() plays at once (start, then finish COMPLETED).
package com.unity3d.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED
    }

    private static boolean initialized;
    private static boolean playing;
    // The listener given to initialize and the one given to setListener are both told, so neither
    // call replaces the other whatever order they come in.
    private static IUnityAdsListener initListener;
    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener initListener) {
        UnityAds.initListener = initListener;
        initialized = true;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static boolean isReady(String placementId) {
        return initialized && !playing;
    }

    public static void show(Activity activity, String placementId) {
        if (!initialized) {
            for (IUnityAdsListener l : listeners()) {
                l.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "show before initialize");
            }
            return;
        }
        playing = true;
        for (IUnityAdsListener l : listeners()) {
            l.onUnityAdsStart(placementId);
        }
        playing = false;
        for (IUnityAdsListener l : listeners()) {
            l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }

    private static List<IUnityAdsListener> listeners() {
        List<IUnityAdsListener> list = new ArrayList<>();
        if (initListener != null) {
            list.add(initListener);
        }
        if (listener != null && listener != initListener) {
            list.add(listener);
        }
        return list;
    }
}
