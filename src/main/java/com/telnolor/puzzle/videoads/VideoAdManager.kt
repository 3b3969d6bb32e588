/*
 * Chooses and shows full-screen video or interstitial ads from several networks for three
 * placement types, each backed by an ordered provider list. preloadVideos builds the providers
 * from the remote video config and wires each one to the shared callback, and attachActivity then
 * loads them all. showVideo applies the VIP, per-install-day timing, ratio and interval gates
 * before calling requestAd. requestAd tries providers in list order and stores the caller's
 * listener. Provider events come back through callback, which fails over to later providers or
 * forwards to that listener, and a delayed handler message reloads a type when nothing of that
 * type could show.
 */
package com.telnolor.puzzle.videoads

import android.app.Activity
import android.os.Handler
import android.os.Message
import com.blankj.utilcode.util.AppUtils
import com.common.log.Logger
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.isVip2
import com.telnolor.puzzle.launchTime
import com.telnolor.puzzle.lastShowAdTime
import com.telnolor.puzzle.minAdInterval
import com.telnolor.puzzle.maxAdInterval
import com.telnolor.puzzle.model.DateSetting
import com.telnolor.puzzle.model.PlaceVideoConfig
import com.telnolor.puzzle.model.VideoPlacementId
import com.telnolor.puzzle.model.VideoType

object VideoAdManager {
    /**
     * Type codes double as Handler message what values, so a pending reload for one type can be
     * checked with hasMessages(type).
     */
    val typeFirst = 1
    val typeSecond = 2
    val typeThird = 3

    /**
     * Set by attachActivity and reused by delayed reloads; it stays null if attachActivity
     * returned early for a VIP user.
     */
    private var activity: Activity? = null
    /**
     * The callback of the caller whose ad is being shown; requestAd sets it, and it is cleared
     * when every provider for that request has failed.
     */
    private var listener: AdCallback? = null
    private var currentType = typeFirst
    /**
     * The provider that last returned true from show(); the failover in callback uses it to find
     * where to continue in the list.
     */
    private var currentAd: AdProvider? = null

    // 延迟后重新加载对应类型的广告
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg?.let {
                when (msg.what) {
                    typeFirst -> {
                        // Reached only after requestAd found no provider able to show for this
                        // type. Every provider in the list is reset and loaded again, including
                        // ones shared with other lists.
                        firstAds.forEach { video ->
                            video.resetRetryCount()
                            video.load(activity)
                        }
                    }
                    typeSecond -> {
                        rewardedAds.forEach { video ->
                            video.resetRetryCount()
                            video.load(activity)
                        }
                    }
                    typeThird -> {
                        startPaintingAds.forEach { video ->
                            video.resetRetryCount()
                            video.load(activity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Providers are keyed by pid, except the grouped AdMob and Facebook rewarded providers, which
     * are keyed by their VideoType value. The three lists below hold references into this map, so
     * one provider can sit in several lists.
     */
    private val adsByPid = mutableMapOf<String, AdProvider>()
    /**
     * Each list keeps the config order, which is the priority order used by requestAd and by the
     * failover.
     */
    private val firstAds = mutableListOf<AdProvider>()
    private val rewardedAds = mutableListOf<AdProvider>()
    private val startPaintingAds = mutableListOf<AdProvider>()

    /**
     * Loads providers only after preloadVideos has filled adsByPid.
     */
    fun attachActivity(activity: Activity) {
        if (PolySharedPreference.isVip2) {
            return
        }
        VideoAdManager.activity = activity
        for (provider in adsByPid.values) {
            provider.load(activity)
        }
    }

    /**
     * Returns true as soon as any provider of the type reports ready; an unknown type gives false.
     */
    fun isAdReady(type: Int): Boolean {
        when (type) {
            typeFirst -> {
                firstAds.forEach {
                    if (it.isReady()) return true
                }
            }
            typeSecond -> {
                rewardedAds.forEach {
                    if (it.isReady()) return true
                }
            }
            typeThird -> {
                startPaintingAds.forEach {
                    if (it.isReady()) return true
                }
            }
        }
        return false
    }

    /**
     * A VIP user is skipped, and the config must be enabled with type "video". The DateSetting
     * whose day equals daysSinceInstall decides timing, and if several match, the last one wins.
     * With a disabled or missing config nothing is shown or logged.
     */
    fun showVideo(type: Int, config: PlaceVideoConfig?, logReason: String, listener: AdCallback? = null) {
        if (PolySharedPreference.isVip2) {
            AnalyticsTracker.instance.logVideoNotPlay(logReason, "isVip")
            return
        }
        Logger.log("$config")
        if (config?.enabled == 1 && config.type == "video") {
            val day = PolySharedPreference.daysSinceInstall
            var timing: DateSetting? = null
            config.timing?.forEach {
                if (day == it.day) {
                    timing = it
                }
            }
            // Used when the caller passes no listener, so the start and the reward are still
            // logged under logReason.
            val logListener = AdLogListener(logReason)
            if (timing != null) {
                val cur = System.currentTimeMillis()
                // 如果开启倒计时了，在倒计时结束前，不展示视频
                val diff = cur - PolySharedPreference.launchTime
                // begin is in seconds after launchTime. With begin 120, an ad is considered only
                // once more than 120000 ms have passed; earlier calls return without logging
                // anything.
                if (diff > timing!!.begin * 1000L) {
                    // 需要立刻弹出广告？
                    if (isMaxIntervalExceeded()) {
                        // 如果超出最大广告时长间隔
                        requestAd(type, listener ?: logListener, logReason)
                    } else if (isMinIntervalPassed()) {
                        // r runs from 0 to 99 and passes when r <= ratio, so ratio 30 lets 31 of
                        // 100 draws through, and any ratio of 99 or more always passes.
                        var r = (Math.random() * 100).toInt()
                        if (r <= timing!!.ratio) {
                            // 展示视频
                            requestAd(type, listener ?: logListener, logReason)
                        } else {
                            AnalyticsTracker.instance.logVideoNotPlay(logReason, "over_radio")
                        }
                    } else {
                        AnalyticsTracker.instance.logVideoNotPlay(logReason, "in_min_ad_interval")
                    }

                }
            } else {
                // With no timing entry for today, the first ad ever passes because
                // isMinIntervalPassed returns true when lastShowAdTime is 0. When the interval
                // blocks the ad, no reason is logged.
                if (isMaxIntervalExceeded() || isMinIntervalPassed()) {
                    // 如果没有配置时间显示，且超出最大间隔或者达到最小间隔，必须显示广告
                    requestAd(type, listener ?: logListener, logReason)
                }
            }
        }
    }

    /**
     * A VIP caller gets an immediate reward and close, so a reward flow completes without an ad.
     */
    fun requestAd(type: Int, callback: AdCallback?, logReason: String = "") {
        if (PolySharedPreference.isVip2) {
            callback?.onRewarded("Vip")
            callback?.onClosed()
            return
        }

        // Stored before any show() call, so provider events arriving through callback reach this
        // caller.
        listener = callback
        currentType = type
        val adList = when (type) {
            typeFirst -> firstAds
            typeSecond -> rewardedAds
            typeThird -> startPaintingAds
            else -> null
        }

        // show() is called on providers in order until one returns true; later providers are not
        // asked. An unknown type gives a null list and goes straight to the failure path.
        val ad = adList?.firstOrNull { it.show() }
        if (ad != null) {
            currentAd = ad
        } else {
            // At most one reload per type is pending, so repeated failures within the 60 seconds
            // do not stack messages.
            if (!handler.hasMessages(type)) {
                handler.sendEmptyMessageDelayed(type, 60_000)
            }
            if (logReason.isNotEmpty()) {
                AnalyticsTracker.instance.logVideoNotPlay(logReason, "noVideo")
            }

            // The listener is cleared after the failure is reported, so later provider events for
            // this request are not forwarded.
            listener?.onFailed()
            listener = null
        }
    }

    // 判断两次广告之间的时间间隔是否超过最小间隔
    private fun isMinIntervalPassed(): Boolean {
        // 如果没有弹出过广告
        if (PolySharedPreference.lastShowAdTime == 0L) {
            return true
        }
        // 获取当前时间
        val currentTime = System.currentTimeMillis()
        // 计算自上次弹出广告以来的时间间隔
        val timeElapsedSinceLastAd = currentTime - PolySharedPreference.lastShowAdTime
        // 判断时间间隔是否超过最小广告间隔
        return timeElapsedSinceLastAd >= PolySharedPreference.minAdInterval * 1000
    }

    // 判断是否超过最大间隔
    private fun isMaxIntervalExceeded(): Boolean {
        // Unlike the minimum check, an ad never shown counts as not exceeding the maximum, so the
        // first ad with a timing entry still goes through the ratio draw.
        if (PolySharedPreference.lastShowAdTime == 0L) {
            return false
        }
        val currentTime = System.currentTimeMillis()
        val timeElapsedSinceLastAd = currentTime - PolySharedPreference.lastShowAdTime
        // 判断时间间隔是否超过最大间隔
        return timeElapsedSinceLastAd > PolySharedPreference.maxAdInterval * 1000
    }

    /**
     * Each list is walked in turn, so a provider shared by several lists receives the call once
     * per list.
     */
    fun pauseAll() {
        rewardedAds.forEach { it.pause() }
        firstAds.forEach { it.pause() }
        startPaintingAds.forEach { it.pause() }
    }

    fun resumeAll() {
        rewardedAds.forEach { it.resume() }
        firstAds.forEach { it.resume() }
        startPaintingAds.forEach { it.resume() }
    }

    fun destroyAll() {
        rewardedAds.forEach { it.destroy() }
        firstAds.forEach { it.destroy() }
        startPaintingAds.forEach { it.destroy() }
    }

    /**
     * Does nothing until the remote config holds a video_config, and must run before
     * attachActivity for providers to be loaded there.
     */
    fun preloadVideos() {
        if (AppConfigManager.instance.config?.video_config != null) {
            // admob 特殊处理
            loadPlacements(callback)
        }
    }

    /**
     * The single callback handed to every provider. It keeps no state of its own and routes events
     * to whichever listener requestAd stored last.
     */
    private val callback = object : AdCallback {

        override fun onFailed() {
            val ads = when (currentType) {
                typeFirst -> firstAds
                typeSecond -> rewardedAds
                typeThird -> startPaintingAds
                else -> firstAds
            }
            // Example: with list [A, B, C] and currentAd A, index is 0, so B and then C are tried.
            // If currentAd is C, or comes from another list, the request ends with onFailed.
            val index = ads.indexOf(currentAd)
            if (index < 0 || index >= ads.size - 1) {
                // 没有下一个Ads了
                listener?.onFailed()
                listener = null
                return
            }
            var hasShow = false
            // Stops at the first provider whose show() returns true; that provider becomes
            // currentAd, so a later failure continues after it.
            for (i in index until ads.size - 1) {
                // 尝试弹出下一个
                val nextAd = ads[i + 1]
                if (nextAd.show()) {
                    currentAd = nextAd
                    hasShow = true
                    break
                }
            }
            if (!hasShow) {
                listener?.onFailed()
                listener = null
            }
        }

        // Reward, shown and closed events are forwarded without clearing the listener; only a
        // failure clears it.
        override fun onRewarded(type: String) {
            listener?.onRewarded(type)
        }

        override fun onShown(type: String) {
            listener?.onShown(type)
        }

        override fun onClosed() {
            // 视频播放结束
            listener?.onClosed()
        }

    }

    /**
     * Registers providers from all three placement lists, then fills the lists in config order;
     * the listener passed in is the shared callback.
     */
    private fun loadPlacements(listener: AdCallback?) {
        if (AppConfigManager.instance.config?.video_config != null) {
            // A later launch builds the lists again from the config, not behind destroyed providers.
            firstAds.clear()
            rewardedAds.clear()
            startPaintingAds.clear()
            val placements = mutableMapOf<String, MutableMap<String, VideoPlacementId>>()
            registerPlacements(placements, AppConfigManager.instance.config!!.video_config!!.videoPlacementIds?.toMutableList(), listener)
            registerPlacements(placements, AppConfigManager.instance.config!!.video_config!!.rewardedVideoPlacementIds?.toMutableList(), listener)
            registerPlacements(placements, AppConfigManager.instance.config!!.video_config!!.startPaintingPids?.toMutableList(), listener)
            // Each grouped network gets a single provider holding all its pids, which replaces any
            // earlier provider under the same key.
            for (map in placements.keys) {
                val placement = placements[map]
                if (map == VideoType.FACEBOOK.value) {
                    val pids = placement!!.keys.toMutableList()
                    // Keys and values come from the same insertion-ordered map, so limitTime[i]
                    // belongs to pids[i]. A pid repeated across lists keeps its first position but
                    // takes the limitTime of its last entry.
                    val limitTime = placement!!.values.map { it.limitTime }
                    adsByPid[map] = FacebookRewardedVideoProvider(pids, limitTime, listener)
                } else if (map == VideoType.ADMOB.value) {
                    val pids = placement!!.keys.toMutableList()
                    val limitTime = placement!!.values.map { it.limitTime }
                    adsByPid[map] = AdmobVideoAd(pids, limitTime, listener)
                }
            }

            collectAds(AppConfigManager.instance.config!!.video_config!!.videoPlacementIds, firstAds)
            collectAds(AppConfigManager.instance.config!!.video_config!!.rewardedVideoPlacementIds, rewardedAds)
            collectAds(AppConfigManager.instance.config!!.video_config!!.startPaintingPids, startPaintingAds)
        }
    }

    /**
     * Puts AdMob and Facebook rewarded entries into the grouped map and creates one provider per
     * pid for the other types. An existing provider for a pid is kept, so a pid listed in several
     * lists shares one instance.
     */
    private fun registerPlacements(
        placements: MutableMap<String, MutableMap<String, VideoPlacementId>>,
        videoPlacementIds: List<VideoPlacementId>?,
        listener: AdCallback?
    ) {
        if (videoPlacementIds != null) {
            // When video_config.versionCode is set and the app version is higher, only AdMob
            // rewarded and AdMob interstitial entries are used. For example, versionCode 50 with
            // app version 51 drops Vungle, AppLovin, Unity and Facebook, while app version 50
            // keeps them.
            videoPlacementIds.forEach {
                // 如果可以做版本区分
                if (AppConfigManager.instance.config?.video_config?.versionCode != null && AppUtils.getAppVersionCode() > AppConfigManager.instance.config?.video_config?.versionCode!!) {
                    // 需要个admob特殊处理
                    if (it.type == VideoType.ADMOB.value) {
                        var placement = placements[it.type]
                        if (placement == null) {
                            placement = mutableMapOf()
                        }
                        placement[it.pid] = it
                        placements[it.type] = placement
                    } else if (it.type == VideoType.ADMOB_INTERSTITIAL.value) {
                        if (adsByPid[it.pid] == null) {
                            adsByPid[it.pid] = AdmobInterstitialAd(it.pid, it.limitTime, listener)
                        }
                    }
                } else {
                    if (it.type == VideoType.ADMOB.value) {
                        var placement = placements[it.type]
                        if (placement == null) {
                            placement = mutableMapOf()
                        }
                        placement[it.pid] = it
                        placements[it.type] = placement
                    } else if (it.type == VideoType.FACEBOOK.value) {
                        var placement = placements[it.type]
                        if (placement == null) {
                            placement = mutableMapOf()
                        }
                        placement[it.pid] = it
                        placements[it.type] = placement
                    } else if (it.type == VideoType.VUNGLE.value) {
                        if (adsByPid[it.pid] == null) {
                            adsByPid[it.pid] = VungleVideoAdProvider(it.pid, it.limitTime, listener)
                        }
                    } else if (it.type == VideoType.APPLOVIN.value) {
                        if (adsByPid[it.pid] == null) {
                            adsByPid[it.pid] = AppLovinVideoAd(it.pid, it.limitTime, listener)
                        }
                    } else if (it.type == VideoType.UNITY.value) {
                        if (adsByPid[it.pid] == null) {
                            adsByPid[it.pid] = UnityVideoAdProvider(it.pid, it.limitTime, listener)
                        }
                    } else if (it.type == VideoType.ADMOB_INTERSTITIAL.value) {
                        if (adsByPid[it.pid] == null) {
                            adsByPid[it.pid] = AdmobInterstitialAd(it.pid, it.limitTime, listener)
                        }
                    } else if (it.type == VideoType.FACEBOOK_INTERSTITIAL.value) {
                        if (adsByPid[it.pid] == null) {
                            adsByPid[it.pid] = FacebookInterstitialProvider(it.pid, listener)
                        }
                    }
                }

            }
        }
    }

    /**
     * Follows the same version rule as registerPlacements to pick providers from adsByPid. Grouped
     * providers are looked up by type and added once per list, at the position of their first
     * entry. Per-pid providers are added for every entry, so a pid repeated in one list appears
     * twice.
     */
    private fun collectAds(placementIds: List<VideoPlacementId>?, adsList: MutableList<AdProvider>) {
        if (placementIds != null) {
            placementIds.forEach {
                // 如果可以做版本区分
                if (AppConfigManager.instance.config?.video_config?.versionCode != null && AppUtils.getAppVersionCode() > AppConfigManager.instance.config?.video_config?.versionCode!!) {
                    // 需要个admob特殊处理
                    if (it.type == VideoType.ADMOB.value) {
                        val admob: AdProvider? = adsByPid[it.type]
                        if (admob != null && !adsList.contains(admob)) {
                            adsList.add(admob)
                        }
                    } else if (it.type == VideoType.ADMOB_INTERSTITIAL.value) {
                        adsByPid[it.pid]?.let { it1 -> adsList.add(it1) }
                    }
                } else {
                    if (it.type == VideoType.FACEBOOK.value) {
                        val facebook = adsByPid[it.type]
                        if (facebook != null && !adsList.contains(facebook)) {
                            adsList.add(facebook)
                        }
                    } else if (it.type == VideoType.ADMOB.value) {
                        val admob: AdProvider? = adsByPid[it.type]
                        if (admob != null && !adsList.contains(admob)) {
                            adsList.add(admob)
                        }
                    } else if (it.type == VideoType.VUNGLE.value) {
                        adsByPid[it.pid]?.let { it1 -> adsList.add(it1) }
                    } else if (it.type == VideoType.APPLOVIN.value) {
                        adsByPid[it.pid]?.let { it1 -> adsList.add(it1) }
                    } else if (it.type == VideoType.UNITY.value) {
                        adsByPid[it.pid]?.let { it1 -> adsList.add(it1) }
                    } else if (it.type == VideoType.ADMOB_INTERSTITIAL.value) {
                        adsByPid[it.pid]?.let { it1 -> adsList.add(it1) }
                    } else if (it.type == VideoType.FACEBOOK_INTERSTITIAL.value) {
                        adsByPid[it.pid]?.let { it1 -> adsList.add(it1) }
                    }
                }

            }
        }
        // Logs the config version, the app version and the resulting list after each of the three
        // collectAds calls.
        Logger.log("config: ${AppConfigManager.instance.config?.video_config?.versionCode}, " +
                "version=${AppUtils.getAppVersionCode()}, source= $adsList")
    }

}
