/*
 * Runs a coloring session for one polygon picture, keyed by the picture's file name. onCreate
 * loads saved JSON progress if present, otherwise parses the picture file, and hands it to
 * colored_view_group. onPause writes the progress back under the same key, saves a progress SVG
 * and adds the session time to a stored per-picture duration. recordCompletion later reads that
 * duration back. Video ads are shown when painting starts and on back press, and a settings dialog
 * edits two preference switches.
 */
package com.telnolor.puzzle.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.gson.Gson
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.drag.findView
import com.telnolor.puzzle.drag.setFullscreen
import com.telnolor.puzzle.model.PolygonPicture
import com.telnolor.puzzle.model.PolygonSvgUtils
import com.telnolor.puzzle.setFinishPictureCount
import com.telnolor.puzzle.videoads.AdCallback
import com.telnolor.puzzle.videoads.VideoAdManager
import java.io.FileInputStream
import kotlinx.android.synthetic.main.activity_poly_color.*

/**
 * Activity for coloring a polygon picture; progress is saved when paused
 */
class PolyColorActivity : AppCompatActivity() {

    companion object {
        /**
         * The path travels as the "file_path" extra; onCreate reads it with !!, so starting
         * without it throws.
         */
        fun start(context: Context, filePath: String) {
            val intent = Intent()
            intent.setClass(context, PolyColorActivity::class.java)
            intent.putExtra("file_path", filePath)
            context.startActivity(intent)
        }
    }

    private lateinit var filePath: String

    // Created once and reused; each showSettingDialog call inflates a fresh view and sets it as
    // the content.
    private var settingDialog: Dialog? = null

    // Start of the current timed stretch; onPause moves it forward for unfinished pictures, so
    // elapsed time is never counted twice.
    private var startTime = 0L

    private var shareRequested: Boolean = false

    fun setShareRequested(requested: Boolean) {
        shareRequested = requested
    }

    private lateinit var polygonPicture: PolygonPicture

    private val handler = Handler()

    private val timeoutRunnable = Runnable {
        onTimeout()
    }

    private fun onTimeout() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullscreen(this)
        setContentView(R.layout.activity_poly_color)

        // Set timeout
        handler.postDelayed(timeoutRunnable, 300000L)

        // Initialize ads
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.setVisibility(android.view.View.VISIBLE)
            }
        })

        // Load picture data
        filePath = intent.getStringExtra("file_path")!!
        val fileName = FileUtils.getFileName(filePath)
        // Saved progress wins over the file, so a partly colored picture resumes where it was; the
        // key matches the one onPause writes.
        val jsonStr = PolySharedPreference.getString("progress" + fileName, "")
        if (!jsonStr.isNullOrEmpty()) {
            polygonPicture = Gson().fromJson(jsonStr, PolygonPicture::class.java)
        } else if (!filePath.isNullOrEmpty() && FileUtils.isFileExists(filePath)) {
            // use closes the stream after parsing; the !! throws if the reader returns null.
            polygonPicture =
                FileInputStream(filePath).use { PolygonSvgUtils.readPolygonPicture(it, FileUtils.getFileName(filePath)) }!!
        } else {
            // neither saved progress nor the picture file: nothing to colour
            finish()
            return
        }

        // Must run after polygonPicture is assigned, since the view group loads it directly.
        initSurfaceView()

        iv_back.setOnClickListener {
            onBackPressed()
        }

        // Check if picture is completed
        val isCompleted = colored_view_group.isUnusedEmpty
        // isUnusedEmpty serves as the completed test, so a finished picture opens with the
        // completed icon.
        if (isCompleted) {
            iv_setting_or_complete.setImageResource(R.drawable.ic_complected)
        } else {
            iv_setting_or_complete.setImageResource(R.drawable.ic_setting_black)
        }

        iv_setting_or_complete.setOnClickListener {
            // Checked at click time, so a picture finished during this session switches the button
            // from settings to sharing.
            if (colored_view_group.isUnusedEmpty) {
                // Picture completed - go to share
                setShareRequested(true)
                ShareActivity.start(this, filePath)
            } else {
                // Show settings
                showSettingDialog()
            }
        }

        startTime = System.currentTimeMillis()
        showStartAd()
    }

    // Paired with stopDrawing in onPause.
    override fun onResume() {
        super.onResume()
        // Restart drawing when activity resumes
        colored_view_group?.polygonView?.startDrawing()

    }

    // The quit ad shows only if this stretch reached waitingTime seconds, e.g. 45 s elapsed
    // against waitingTime 30 gives 45000 >= 30000. A missing config gives 0, so the ad always
    // shows.
    override fun onBackPressed() {
        super.onBackPressed()
        val time = System.currentTimeMillis() - startTime
        val waitingTime = AppConfigManager.instance.getConfig()?.video_config?.ad_quitPainting?.waitingTime ?: 0
        if (time >= waitingTime * 1000) {
            showQuitAd()
        }
    }

    private fun showStartAd() {
        // Minutes since install. If no install time was recorded (0), waitTime becomes 0 and the
        // user counts as brand new. Example: installed 150 minutes ago with switchTime 120 (the
        // default), so typeFirst is used.
        val minutes = (System.currentTimeMillis() - PolySharedPreference.installedTime) / (60 * 1000)
        val installedTime = PolySharedPreference.installedTime
        val waitTime = if (installedTime == 0L) 0L else minutes

        val switchTime = AppConfigManager.instance.getConfig()?.video_config?.ad_startPainting_switchTime ?: 120L
        // The comparison is strict: exactly 120 minutes still picks typeThird.
        val adType = if (waitTime > switchTime) {
            VideoAdManager.typeFirst
        } else {
            VideoAdManager.typeThird
        }

        val adWeight = AppConfigManager.instance.getConfig()?.video_config?.ad_startPainting
        VideoAdManager.showVideo(adType, adWeight, "startPainting", StartPaintingAdCallback())
    }

    private fun initSurfaceView() {
        // The lambda switches the icon to completed, logs the file name and records the completion
        // time and count.
        colored_view_group.loadPicture(polygonPicture) {
            iv_setting_or_complete.setImageResource(R.drawable.ic_complected)
            AnalyticsTracker.instance.logFinishOnePicture(FileUtils.getFileName(filePath))
            recordCompletion()
        }
    }

    private fun showQuitAd() {
        // Always typeFirst, with no callback, unlike the start ad.
        val adType = VideoAdManager.typeFirst
        val adWeight = AppConfigManager.instance.getConfig()?.video_config?.ad_quitPainting
        VideoAdManager.showVideo(adType, adWeight, "quitPainting")
    }

    // Every callback is a no-op; the start ad has no effect on the session.
    private class StartPaintingAdCallback : AdCallback {
        override fun onShown(adType: String) = Unit
        override fun onFailed() = Unit
        override fun onClosed() = Unit
        override fun onRewarded(adType: String) = Unit
    }

    // The switches are set from preferences before their listeners are attached, so setting
    // isChecked does not write preferences again or log a toggle.
    fun showSettingDialog() {
        if (settingDialog == null) {
            settingDialog = Dialog(this)
        }
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_setting, null)
        
        findView(dialogView, R.id.iv_close)?.setOnClickListener {
            settingDialog?.dismiss()
        }
        
        // Falls back to 5 when the config has no value; the number is formatted into the hint
        // text.
        val showHintPeriod = AppConfigManager.instance.getConfig()?.ui_params_config?.showHintPeriod ?: 5
        (findView(dialogView, R.id.tv_show_hint) as? AppCompatTextView)?.text =
            String.format(getString(R.string.show_hint_after_2_seconds), showHintPeriod)
        
        (findView(dialogView, R.id.sc_auto_zoom_out) as? SwitchCompat)?.isChecked = PolySharedPreference.autoZoomOutSwitch
        (findView(dialogView, R.id.sc_show_hint) as? SwitchCompat)?.isChecked = PolySharedPreference.showHint
        
        (findView(dialogView, R.id.sc_auto_zoom_out) as? SwitchCompat)?.setOnCheckedChangeListener(AutoZoomListener)
        (findView(dialogView, R.id.sc_show_hint) as? SwitchCompat)?.setOnCheckedChangeListener(ShowHintListener)

        settingDialog?.setContentView(dialogView)
        settingDialog?.window?.setGravity(android.view.Gravity.CENTER)
        // The dialog spans the screen width minus a 40dp margin on each side.
        settingDialog?.window?.attributes?.width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40f) * 2
        settingDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        settingDialog?.show()
    }

    override fun onPause() {
        super.onPause()

        // Stop drawing when activity pauses
        colored_view_group?.polygonView?.stopDrawing()
        
        // Save progress
        val gson = Gson()
        // Saved under the key onCreate reads first, so reopening the picture restores this state.
        val jsonStr = gson.toJson(polygonPicture)
        PolySharedPreference.putString("progress" + FileUtils.getFileName(filePath), jsonStr)
        
        PolygonSvgUtils.saveProgressSvg(polygonPicture, FileUtils.getFileName(filePath))

        // An unfinished picture keeps this session's time for recordCompletion.
        if (!colored_view_group.isUnusedEmpty) {
            val now = System.currentTimeMillis()
            val name = FileUtils.getFileName(filePath)
            // Example: 60000 ms stored plus a 30000 ms stretch stores 90000, and resetting
            // startTime keeps the next pause or recordCompletion from counting that stretch again.
            PolySharedPreference.setPictureDuration(name, PolySharedPreference.getPictureDuration(name) + now - startTime)
            startTime = now
        }

        // Runs after the picture has been saved.
        colored_view_group?.release()
    }

    override fun onDestroy() {
        // Drops the pending delayed runnable so it does not run after the activity is gone.
        handler.removeCallbacks(timeoutRunnable)
        super.onDestroy()
    }

    fun recordCompletion() {
        // Total time is the current stretch plus the durations stored at earlier pauses.
        val timeSpentMs = (System.currentTimeMillis() - startTime) + PolySharedPreference.getPictureDuration(FileUtils.getFileName(filePath)!!)
        // Integer division then +1, so 90000 ms and 90500 ms both report 91 seconds.
        val timeSpentSeconds = (timeSpentMs / 1000) + 1L

        AnalyticsTracker.instance.logFinishPictureTime(timeSpentSeconds)

        // The count is written first and then read back, so the milestone check sees the new
        // total.
        setFinishPictureCount(PolySharedPreference, PolySharedPreference.finishPictureCount + 1)
        val count = PolySharedPreference.finishPictureCount

        when (count) {
            // Only these milestone totals are logged; other counts pass silently.
            1,2,5,10,20,50,100,200 -> AnalyticsTracker.instance.logFinishPictureCount(count)
        }
    }
}
