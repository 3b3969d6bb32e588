/*
 * Shows the splash screen while the remote config is fetched, stores ad interval bounds from it,
 * then starts billing and the ad SDKs before leaving for the guide or the main screen. Leaving is
 * gated by two flags shared between the handler timers and the Vungle callback. After one second
 * it leaves if Vungle has already reported. If Vungle reports after that second it leaves at once,
 * and a three-second timer leaves regardless. navigateNext checks isFinishing, and finish() sets
 * it, so only the first trigger opens a screen. onDestroy cancels the timers and the config
 * subscription.
 */
package com.telnolor.puzzle.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.applovin.sdk.AppLovinSdk
import com.common.log.Logger
import com.google.android.gms.ads.MobileAds
import com.fennozo.iaphelper.IapHelper
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.videoads.VideoAdManager
import com.telnolor.puzzle.setMaxAdInterval
import com.telnolor.puzzle.setMinAdInterval
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.config.ConfigRepository
import com.telnolor.puzzle.ui.fragment.IgnoringErrorConsumer
import com.telnolor.puzzle.model.VideoType
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class SplashActivity : AppCompatActivity(), IUnityAdsListener {

    /**
     * Set by either Vungle callback, success or error, and read by the one-second timer.
     */
    private var vungleInitDone = false
    /**
     * Set by the one-second timer and read by the Vungle callbacks, so whichever of the two
     * finishes second triggers navigation.
     */
    private var minDelayPassed = false
    /**
     * Bound to the looper of the thread that constructs the activity (the main thread), so the
     * posted navigation runs there.
     */
    private val handler = Handler()
    /**
     * Kept so onDestroy can dispose the config fetch.
     */
    private var fetchDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A "collapse_key" extra is taken as the sign that the app was opened from a push message.
        val key = this.intent.getStringExtra("collapse_key")
        if (key != null) {
            AnalyticsTracker.logOpenAppFromPushMessage()
        }

        // Success and error both call initAds, so billing and ads start either way; on error
        // initAds reads AppConfigManager.config as it stands.
        fetchDisposable = AppConfigManager.fetchConfig().subscribe(
            {
                if (AppConfigManager.config != null) {
                    // A missing video_config or value falls back to defaults: for example, a null
                    // min_ad_interval stores 15, and a null max_ad_interval stores 200.
                    setMinAdInterval(
                        PolySharedPreference, AppConfigManager.config!!.video_config?.min_ad_interval
                        ?: 15
                    )
                    setMaxAdInterval(
                        PolySharedPreference, AppConfigManager.config!!.video_config?.max_ad_interval
                        ?: 200
                    )
                }
                initAds()
            },
            {
                initAds()
            }
        )

        // the picture config replaces the stored one when it arrives (HomeFragment listens)
        ConfigRepository.fetchPictureConfig().subscribe({ }, IgnoringErrorConsumer)

        // leave after one second once Vungle is ready, or after three seconds at the latest
        handler.postDelayed(
            {
                minDelayPassed = true
                if (vungleInitDone) {
                    navigateNext()
                }
            },
            1000
        )

        // This is the fallback when Vungle never reports or video_config is null; in that case
        // Vungle.init never runs and vungleInitDone stays false.
        handler.postDelayed(
            {
                navigateNext()
            },
            3000
        )
    }

    private fun initAds() {
        // The public key is null when the config or its iap_config is missing.
        IapHelper.One.initWithActivity(this, AppConfigManager.config?.iap_config?.publicKey)
        // Owned subscriptions arrive on the main thread and set the VIP flag; errors are ignored,
        // leaving the stored flag unchanged.
        IapHelper.One
            .getOwnedSubscripTion()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(VideoAvailabilityConsumer(), IgnoringErrorConsumer)

        // Without video_config none of the video SDKs start, and navigation waits for the
        // three-second timer.
        if (AppConfigManager.config?.video_config != null) {
            VideoAdManager.preloadVideos()

            MobileAds.initialize(this, AppConfigManager.config!!.video_config!!.admobId)
            AppLovinSdk.initializeSdk(this)
            UnityAds.initialize(
                this,
                AppConfigManager.config!!.video_config!!.unityId,
                this
            )

            // Distinct Vungle placement ids are collected from three lists, and entries of other
            // types are skipped; e.g. [A vungle, B admob] then [A vungle, C vungle] gives [A, C].
            val pids = ArrayList<String>()
            AppConfigManager.config!!.video_config!!.videoPlacementIds?.forEach {
                if (TextUtils.equals(it.type, VideoType.VUNGLE.value) && !pids.contains(it.pid)) {
                    pids.add(it.pid)
                }
            }
            AppConfigManager.config!!.video_config!!.rewardedVideoPlacementIds?.forEach {
                if (TextUtils.equals(it.type, VideoType.VUNGLE.value) && !pids.contains(it.pid)) {
                    pids.add(it.pid)
                }
            }
            AppConfigManager.config!!.video_config!!.startPaintingPids?.forEach {
                if (TextUtils.equals(it.type, VideoType.VUNGLE.value) && !pids.contains(it.pid)) {
                    pids.add(it.pid)
                }
            }

            // Uses the application context instead of the activity.
            Vungle.init(
                pids,
                AppConfigManager.config!!.video_config!!.vungleId,
                TelnolorApplication.appContext,
                object : InitCallback {
                    override fun onSuccess() {
                        Logger.log("Vungle onSuccess")
                        // An error also counts as done, so a failed init does not hold the splash
                        // for the full three seconds.
                        vungleInitDone = true
                        // Before the one-second mark nothing happens here, and the timer navigates
                        // when it fires.
                        if (minDelayPassed && !isFinishing) {
                            navigateNext()
                        }
                    }

                    override fun onAutoCacheAdAvailable(p0: String?) {
                        Logger.log("Vungle onAutoCacheAdAvailable：$p0")
                    }


                    override fun onError(p0: Throwable?) {
                        Logger.log("Vungle onError: ${p0?.localizedMessage}")
                        vungleInitDone = true
                        if (minDelayPassed && !isFinishing) {
                            navigateNext()
                        }
                    }

                })
        }
    }

    /**
     * Removing callbacks stops pending timers from navigating after the activity is destroyed, and
     * disposing the fetch keeps a late config from starting billing and ads on it.
     */
    override fun onDestroy() {
        super.onDestroy()
        IapHelper.One.onDestroy(this)
        handler.removeCallbacksAndMessages(null)
        fetchDisposable?.dispose()
    }

    /**
     * Later calls from the other timer or the Vungle callback are no-ops once finish() has run,
     * because isFinishing is then true.
     */
    private fun navigateNext() {
        if (!isFinishing) {
            // showGuide picks the guide screen over the main screen.
            if (PolySharedPreference.showGuide) {
                GuideActivity.start(this)
            } else {
                MainActivity.start(this)
            }
            finish()
        }
    }

    /**
     * This activity is the listener passed to UnityAds.initialize, and each Unity ad event is
     * ignored.
     */
    override fun onUnityAdsReady(p0: String?) {
    }

    override fun onUnityAdsFinish(p0: String?, p1: UnityAds.FinishState?) {
    }

    override fun onUnityAdsError(p0: UnityAds.UnityAdsError?, p1: String?) {
    }

    override fun onUnityAdsStart(p0: String?) {
    }

}
