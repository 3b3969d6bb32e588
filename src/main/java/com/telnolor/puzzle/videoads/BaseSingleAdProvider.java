/*
 * Ad base bound to one placement id, with a cap on shows and on consecutive load requests. load
 * counts each request and goes quiet once the cap is passed, until resetRetryCount or a shown ad
 * clears the counter. Subclasses supply the SDK calls through the abstract hooks and report events
 * through the notify methods, which forward to the listener.
 */
package com.telnolor.puzzle.videoads;

import android.content.Context;
import android.os.Handler;

import com.telnolor.puzzle.PolySharedPreference;

/**
 * 基础封装： 单一广告ID，不会切换
 */
public abstract class BaseSingleAdProvider implements AdProvider {

    // 最大重试次数
    protected static int maxRetries = 3;
    // 失败重试延迟时间
    protected static int retryDelayMs = 1000;
    // 监听广告事件
    protected AdCallback listener;

    protected String placementId;

    protected int maxShows;

    protected Context context;
    // 累计重试次数
    protected int retryCount = 0;
    // 累计广告展示次数
    protected int shownCount = 0;

    /**
     * The no-argument Handler binds to the constructing thread's Looper; subclasses may post
     * delayed retries on it.
     */
    protected Handler handler = new Handler();

    public BaseSingleAdProvider(String placementId, int maxShows, AdCallback listener) {
        this.placementId = placementId;  // 广告ID
        this.maxShows = maxShows;// 一次广告拉取，允许展示次数
        this.listener = listener;
    }

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    public void resume() {
        // do nothing
    }

    @Override
    public void load(Context context) {
        // A null context cancels pending retries instead of loading.
        if (context == null) {
            cancelPendingLoad();
            return;
        }

        this.context = context;
        // With maxRetries 3, calls seeing retryCount 0 to 3 request a load; the fifth returns
        // silently until the counter is cleared.
        if (retryCount > maxRetries)
            return;

        retryCount++;

        requestLoad();
    }

    @Override
    public boolean show() {
        // Past maxShows, show never plays and only requests a load. notifyShown counts each show.
        if (shownCount < maxShows) {
            return tryShow();
        } else {
            load(context);
            return false;
        }
    }

    @Override
    public void destroy() {
        cancelPendingLoad();
        context = null;
    }


    protected void notifyRewarded(String adTag) {
        if (listener != null)
            listener.onRewarded(adTag);
    }

    protected void notifyFailed() {
        if (listener != null)
            listener.onFailed();
    }

    /**
     * The listener is told first, then finishAdCycle updates the stored last-show time.
     */
    protected void notifyClosed() {
        if (listener != null)
            listener.onClosed();
        finishAdCycle();
    }

    protected void notifyShown(String adTag) {
        shownCount++;
        retryCount = 0;
        if (listener != null)
            listener.onShown(adTag);
    }


    protected void finishAdCycle() {
        PolySharedPreference.INSTANCE.updateLastShowAdTime();
    }

    @Override
    public void resetRetryCount() {
        this.retryCount = 0;
    }

    protected abstract void cancelPendingLoad();

    protected abstract void requestLoad();

    protected abstract boolean tryShow();

}
