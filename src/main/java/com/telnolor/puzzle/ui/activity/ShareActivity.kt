/*
 * Shows a finished polygon painting replaying its share animation, and lets the user export that
 * animation as a video to save or send to another app. onCreate loads the painting named in the
 * intent into imageViewPainting. The first share, download or more tap checks storage permission
 * and runs saveVideoObservable; later taps reuse videoFile through handleVideoResult. Shared
 * preferences hold the daily share count behind the tips banner and the rating state that home and
 * back both check before leaving. Home opens MainActivity only when no rating prompt is due, and
 * back also plays a video ad first.
 */
package com.telnolor.puzzle.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.blankj.utilcode.util.FileUtils
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.calrevex.coloring.pixpaint.utils.ShareHelper
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.videoads.VideoAdManager
import com.telnolor.puzzle.drag.SupportHelper
import com.telnolor.puzzle.drag.TimeUtils
import com.telnolor.puzzle.drag.setFullscreen
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.setAlreadyRateUs
import com.telnolor.puzzle.setLastTime
import com.telnolor.puzzle.setShareTime
import com.telnolor.puzzle.setShowDialogCount
import com.telnolor.puzzle.setSocialShareCountPerDay
import com.telnolor.puzzle.setVersionId
import com.telnolor.puzzle.model.PolygonSvgUtils
import com.telnolor.puzzle.ui.rate.RateDialogView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_share.*
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date

class ShareActivity : AppCompatActivity() {
    /**
     * Path of the painting file passed through start; handleVideoResult builds the saved video's
     * name from it.
     */
    private var filePath: String? = null
    private var saveDisposable: Disposable? = null
    private var loadDisposable: Disposable? = null
    private var placeholder: String? = ""

    /**
     * Set only after a successful export; from then on, shares reuse videoFile without exporting
     * again.
     */
    private var videoGenerated = false
    /**
     * Fixed temporary location for the exported video on external storage. Every save and share
     * reads this one file.
     */
    lateinit var videoFile: File
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullscreen()
        setContentView(R.layout.activity_share)

        filePath = intent.getStringExtra(KEY_FILE_PATH)

        videoFile = File(Environment.getExternalStorageDirectory().path + File.separator + "polygisaw" + File.separator + "temp.mp4")
        val filePath = intent.getStringExtra(KEY_FILE_PATH)
        // Only a non-empty path to an existing file is loaded; otherwise no picture is passed to
        // the view.
        if (filePath != null && filePath.isNotEmpty() && FileUtils.isFileExists(filePath)) {
            val inputStream = FileInputStream(filePath)
            val fileName: String = FileUtils.getFileName(filePath)
            // use closes the stream once parsing ends, even if readPolygonPicture throws.
            val polygonPicture = inputStream.use { PolygonSvgUtils.readPolygonPicture(it, fileName) }
            imageViewPainting.initPolygonPicture(polygonPicture!!, false)
            imageViewPainting.release()
        }

        tv_pixpaint_tag.text = Html.fromHtml(resources.getString(R.string.tap_pixpaint))
        // Copies the hashtag caption to the clipboard so the user can paste it into a post.
        tv_pixpaint_tag.setOnClickListener {
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("poly_caption", "#TelnoLor")
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, this.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show()
        }

        home.setOnClickListener {
            var versionName = packageManager.getPackageInfo(packageName, 0).versionName
            // When the installed version differs from the stored one and the user has not rated
            // yet, the count goes back to 0 and lastTime to "0". For example, a user prompted
            // twice on the old version is prompted again after an update, and the "0" value passes
            // the time check at once.
            if (versionName != PolySharedPreference.versionId && !PolySharedPreference.alreadyRateUs) {
                PolySharedPreference.setShowDialogCount(0)
                PolySharedPreference.setLastTime("0")
                PolySharedPreference.setVersionId(versionName)
            }

            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val now = System.currentTimeMillis()
            var curTime = formatter.format(Date(now))

            /**
             * 评分弹窗最多弹出两次，同一天内不再重复弹出
             */
            if (PolySharedPreference.showDialogCount < 2 && (PolySharedPreference.lastTime == "0" || !TimeUtils.isToday(PolySharedPreference.lastTime))) {
                // The user stays on this screen while the prompt is up. The raised count and the
                // time saved now send the next tap on the same day straight to MainActivity.
                promptRating()
                PolySharedPreference.setShowDialogCount(PolySharedPreference.showDialogCount + 1)
                PolySharedPreference.setLastTime(curTime)
            } else {
                MainActivity.start(this)
            }
        }
        back.setOnClickListener {
            onBackPressed()
        }
        player.setOnClickListener {
            // Stops any running share animation first, so each tap replays it from the start.
            imageViewPainting.stopShareAnimation()
            imageViewPainting.startShareAnimation()
        }
        iv_instagram.setOnClickListener {
            shareVideo("com.instagram.android")
        }
        iv_facebook.setOnClickListener {
            shareVideo("com.facebook.katana")
        }
        iv_download.setOnClickListener {
            // An empty package together with download true saves the video to DCIM instead of
            // sharing it.
            shareVideo("", true)
        }
        iv_more.setOnClickListener {
            shareVideo(ShareHelper.getAnyPackage())
        }

        initViews()
        initData()
        imageViewPainting.startShareAnimation()
    }

    override fun onStart() {
        super.onStart()
        // Checked again on each start, so the banner reflects a share made in another app before
        // the user returns.
        updateShareTipsVisibility()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    fun updateShareTipsVisibility() {
        val container: RelativeLayout = rl_share_tips
        val show = shouldShowShareTips()
        if (show) {
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Tells whether today's share reward is still open. On the day stored in shareTime, it
     * compares the daily limit with today's count: a limit of 3 and 1 share gives 3 - 1 = 2 > 0,
     * so true. On a new day it first stores the current time and sets the count to zero, then
     * shows the tips whenever the limit is positive. Without ui_params_config the limit stays 1.
     */
    fun shouldShowShareTips(): Boolean {
        return if (TimeUtils.isToday(PolySharedPreference.shareTime)) {
            var limit = 1
            val globalConfig = AppConfigManager.getOrLoadConfig().ui_params_config
            if (globalConfig != null) {
                limit = globalConfig.socialSharedRewardPerDay
            }
            limit - PolySharedPreference.socialShareCountPerDay > 0
        } else {
            PolySharedPreference.setShareTime(TimeUtils.getTime())
            PolySharedPreference.setSocialShareCountPerDay(0)
            var limit = 1
            val globalConfig = AppConfigManager.getOrLoadConfig().ui_params_config
            if (globalConfig != null)
                limit = globalConfig.socialSharedRewardPerDay
            limit > 0
        }
    }

    /**
     * Saves the video when download is true, and otherwise hands it to the app named by pkg.
     * Without write permission it only asks for read and write storage access, so the user must
     * tap again after granting it.
     */
    fun shareVideo(pkg: String, download: Boolean = false) {
        if (EasyPermissions.hasPermissions(this@ShareActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!videoGenerated) {
                // videoGenerated becomes true only on success. After an error the progress is
                // hidden and the next tap retries the export; a tap while it runs does nothing.
                if (saveDisposable?.isDisposed == false) return
                // Callbacks run on the main thread, as saveVideoObservable arranges, so they can
                // touch views directly.
                saveDisposable = saveVideoObservable().subscribe({ _ ->
                    videoGenerated = true
                    handleVideoResult(download, pkg)
                }, { throwable ->
                    rl_progress.setVisibility(View.GONE)
                    Toast.makeText(this, getString(R.string.generate_video_failed), Toast.LENGTH_SHORT).show()
                })
            } else {
                handleVideoResult(download, pkg)
            }
        } else {
            EasyPermissions.requestPermissions(this,
                getString(R.string.permission_request_for_storage),
                11,
                Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Runs on the main thread after the export. Download copies videoFile into DCIM under a new
     * name each time. Share raises today's share count, which shouldShowShareTips checks against
     * the daily limit, then passes the file to ShareHelper. Both paths hide the progress overlay.
     */
    private fun handleVideoResult(download: Boolean, pkg: String) {
        if (download) {
            val picsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            picsDir.absolutePath
                .let {
                    // Makes sure the DCIM folder exists before the copy below.
                    FileUtils.createOrExistsDir(it)
                }
            // The timestamp keeps the names apart. A painting file named cat.svg becomes "<current
            // millis>polyJisawcat.mp4", and ".png" is removed before ".svg".
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .absolutePath + File.separator +
                System.currentTimeMillis() + "polyJisaw" + FileUtils.getFileName(filePath).removeSuffix(".png").removeSuffix(".svg") + ".mp4"
            val target = File(path)
            FileUtils.copyFile(videoFile, target)
            Toast.makeText(this, this.getString(R.string.save_toast), Toast.LENGTH_SHORT).show()
            AnalyticsTracker.logShare("download")
        } else {
            AnalyticsTracker.logShare(pkg)
            PolySharedPreference.setSocialShareCountPerDay(PolySharedPreference.socialShareCountPerDay + 1)
            ShareHelper.shareVideo(this, "", videoFile, pkg, "")
        }
        rl_progress.visibility = View.GONE

    }

    /**
     * Builds the export stream: exportVideo runs on the IO scheduler and its result is delivered
     * on the main thread. The overlay is shown through post on the view's UI thread, and the
     * subscriber in shareVideo hides it on success or error.
     */
    fun saveVideoObservable(): Observable<Boolean> {
        rl_progress.post {
            rl_progress.visibility = View.VISIBLE
        }
        return imageViewPainting.exportVideo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the surface container and disposes any running subscriptions, so an export that
        // ends after the screen is gone cannot call back into its views.
        rl_surface_container.removeAllViews()
        saveDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        loadDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
    }

    private fun initData() {

    }

    private fun initViews() {
    }

    /**
     * Takes over the back key and does not call super. It either shows the rating prompt and keeps
     * this screen, or plays the return-home video ad and opens MainActivity. The version reset and
     * the rating limits are the same as for the home button.
     */
    override fun onBackPressed() {
        var versionName = packageManager.getPackageInfo(packageName, 0).versionName
        if (versionName != PolySharedPreference.versionId && !PolySharedPreference.alreadyRateUs) {
            PolySharedPreference.setShowDialogCount(0)
            PolySharedPreference.setLastTime("0")
            PolySharedPreference.setVersionId(versionName)
        }

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val now = System.currentTimeMillis()
        var curTime = formatter.format(Date(now))
        /**
         * 评分弹窗最多弹出两次，同一天内不再重复弹出
         */
        if (PolySharedPreference.showDialogCount < 2 && (PolySharedPreference.lastTime == "0" || !TimeUtils.isToday(PolySharedPreference.lastTime))) {
            promptRating()
            PolySharedPreference.setShowDialogCount(PolySharedPreference.showDialogCount + 1)
            PolySharedPreference.setLastTime(curTime)
        } else {
            //播放广告

            val video = VideoAdManager.typeFirst
            val config = AppConfigManager.getConfig()
            // Any missing part of the config chain gives null, and showVideo receives that null as
            // its settings.
            val returnHomeConfig = config?.video_config?.ad_returnHome
            VideoAdManager.showVideo(video, returnHomeConfig, "returnHome")
            MainActivity.start(this)
        }
    }

    /**
     * The positive button opens the store page, logs the rating and sets alreadyRateUs. That flag
     * stops the version-change reset in home and back, so no later version prompts again. The
     * negative button only closes the dialog; the caller has already counted this showing.
     */
    private fun promptRating() {
        val builder = AlertDialog.Builder(this)
            .setPositiveButton(R.string.rate5stars, { dialogInterface, _ ->
                SupportHelper.openStorePage(this)
                AnalyticsTracker.logRatedUs()
                PolySharedPreference.setAlreadyRateUs(true)
                dialogInterface.dismiss()
            })
            .setNegativeButton(R.string.ratelater, dialogInterface@ { dialog, _ ->
                dialog.dismiss()
            })
        val rateDialogView = RateDialogView(this)
        builder.setView(rateDialogView)
        val dialog = builder.show()
        // getButton is called after show because the dialog's buttons exist only once it has been
        // created.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.rate_position_color))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.rate_negative_color))

    }

    companion object {
        private const val KEY_IMAGE_ID = "imageID"
        private const val KEY_FILE_URL = "fileUrl"
        private const val KEY_SHOW_DIALOG = "show_dialog"
        private const val KEY_COMPLETE_ALL = "complete_all"
        private const val KEY_FILE_PATH = "filePath"
        private const val REQUEST_CODE = 100
        private const val REQUEST_CODE_OTHER = 101

        /**
         * Exposes the extra's key so other classes can read or set the file path without the
         * private constant.
         */
        fun getFilePathKey(): String {
            return KEY_FILE_PATH
        }

        fun getRequestCodeValue(): Int {
            return REQUEST_CODE
        }
        /**
         * Opens the share screen for the given painting file and waits for a result under
         * REQUEST_CODE 100.
         */
        fun start(activity: Activity, filePath: String) {
            val intent = Intent().apply {
                putExtra(getFilePathKey(), filePath)
                setClass(activity, ShareActivity::class.java)
            }
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
