/*
 * Rewarded ad base that falls back through an ordered list of placement ids, each with its own
 * show limit. Loads and subclass retries pass through loadPlacement, which creates or swaps the
 * concrete ad via the abstract hooks and then requests it. loadNextPlacement advances when retries
 * or the show limit run out, and stops at the last id.
 */
package com.telnolor.puzzle.videoads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.telnolor.puzzle.PolySharedPreference;

import java.util.List;

/**
 * 基础封装，多广告ID，使用策略如下：
 * 1. 先尝试拉取 placementIDs[0]， 若加载失败（除1001、1002错误码外），延迟后重试三次，每次加载之间间隔一段时间
 * 2. 若重试三次后，还未加载成功，切换 placementIDs[1]
 * 3. 若placementIDs 列表重试遍，都未能加载成功，则停止加载
 */
public abstract class BaseMultiAdProvider implements AdProvider {

    // 最大重试次数（除1001、1002错误码）
    protected static int maxRetries = 3;
    // 失败重试延迟时间
    protected static int retryDelayMs = 1000;
    // 监听广告事件
    protected AdCallback listener;

    /**
     * Ordered fallback ids; lookups use indexOf, so a repeated id resolves to its first position.
     */
    protected List<String> placementIds;
    // 每个广告ID，一次广告拉取，允许展示次数
    protected List<Integer> limits;
    // 当前加载的广告ID
    protected String currentPlacement;

    protected int currentLimit;

    protected Context context;
    // 累计重试次数（除1001、1002错误码）
    protected int retryCount = 0;
    // 累计广告展示次数
    protected int showCount = 0;

    /**
     * The no-argument Handler binds to the constructing thread's Looper; subclasses post delayed
     * retries on it.
     */
    protected Handler handler = new Handler();

    /**
     * Both lists must be non-empty and index-aligned, since the first entry of each is read here
     * and limits is later indexed by a placement's position.
     */
    public BaseMultiAdProvider(List<String> placementIds, List<Integer> limits, AdCallback listener) {
        this.placementIds = placementIds;
        this.limits = limits;
        this.currentPlacement = placementIds.get(0);
        this.currentLimit = limits.get(0);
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
        loadPlacement(context, currentPlacement);
    }

    protected void loadPlacement(Context context, String placementId) {
        if (context == null) {
            destroyAd();
            return;
        }
        this.context = context;
        // retryCount rises by one per call and resets when a new ad object is made, so with
        // maxRetries 3 the call that finds it at 4 moves on instead of requesting again.
        if (retryCount > maxRetries)
            loadNextPlacement();
        else {
            retryCount++;
            if (needsNewAd()) {
                this.currentPlacement = placementId;
                currentLimit = limits.get(placementIds.indexOf(currentPlacement));
                createAd(context, placementId);
                retryCount = 0;
                showCount = 0;
            } else {
                // The ad exists but the id has changed, as from loadNextPlacement, so the old ad
                // is torn down first.
                if (!TextUtils.equals(placementId, currentPlacement)) {
                    destroyAd();
                    this.currentPlacement = placementId;
                    currentLimit = limits.get(placementIds.indexOf(currentPlacement));
                    createAd(context, placementId);
                    retryCount = 0;
                    showCount = 0;
                }
            }
            requestLoad();
        }
    }

    @Override
    public boolean show() {
        // showCount is cleared only when a new ad object is created, so on the last placement this
        // branch keeps returning false.
        if (showCount < currentLimit)
            return tryShow();
        else {
            loadNextPlacement();
            return false;
        }
    }

    @Override
    public void destroy() {
        destroyAd();
        context = null;
    }

    protected void loadNextPlacement() {
        // Does nothing on the last id, which ends the fallback chain.
        if (!TextUtils.equals(currentPlacement, placementIds.get(placementIds.size() - 1))) {
            retryCount = 0;
            loadPlacement(context, placementIds.get(placementIds.indexOf(currentPlacement) + 1));
        }
    }

    protected void notifyRewarded(String adTag) {
        if (listener != null)
            listener.onRewarded(adTag);
    }

    protected void notifyShown(String adTag) {
        showCount++;
        retryCount = 0;
        if (listener != null)
            listener.onShown(adTag);
    }

    protected void notifyClosed() {
        if (listener != null)
            listener.onClosed();
        finishAdCycle();
    }

    protected void finishAdCycle() {
        PolySharedPreference.INSTANCE.updateLastShowAdTime();
    }

    @Override
    public void resetRetryCount() {
        this.retryCount = 0;
    }

    protected abstract boolean needsNewAd();

    protected abstract void createAd(Context context, String placementId);

    protected abstract void requestLoad();

    protected abstract boolean tryShow();

    protected abstract void destroyAd();
}
