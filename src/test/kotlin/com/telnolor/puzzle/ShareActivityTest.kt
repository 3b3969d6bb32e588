/*
 * Robolectric tests of the share screen shown after a picture is finished. openFinishedPicture
 * writes a two-piece SVG and the list of coloured ids the colouring screen would leave, then opens
 * the screen on it; openEmpty opens the screen with no picture at all. The tests cover the MP4
 * export to DCIM, the share chooser and the hashtag copy. They also cover the share tips, governed
 * by the configured daily limit and the day's share count, and the rating prompt on home and back,
 * limited per day, by count and by app version.
 */
package com.telnolor.puzzle

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.drag.TimeUtils
import com.telnolor.puzzle.model.DataAppConfig
import com.telnolor.puzzle.model.UIParamsConfig
import com.telnolor.puzzle.ui.activity.MainActivity
import com.telnolor.puzzle.ui.activity.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A finished two-piece picture (red left, blue right) as the colouring screen leaves it. */
    private fun openFinishedPicture(colouredIds: String = "[\"a\",\"b\"]"): ShareActivity {
        // Both pieces are 100 x 100 squares side by side: a is red on the left and b is blue on
        // the right.
        val file = File(app.filesDir, "color/pic.svg").apply { parentFile!!.mkdirs() }
        file.writeText("<svg xmlns=\"http://www.w3.org/2000/svg\"><g>" +
            "<polygon id=\"a\" fill=\"#FF0000\" points=\"0 0 100 0 100 100 0 100\"/>" +
            "<polygon id=\"b\" fill=\"#0000FF\" points=\"100 0 200 0 200 100 100 100\"/></g></svg>")
        // The coloured ids are stored as a JSON list under "Colored_" plus the file name; the
        // empty string is the nothing-coloured case.
        PolySharedPreference.putString("Colored_pic.svg", colouredIds)
        val intent = Intent(app, ShareActivity::class.java).putExtra(ShareActivity.getFilePathKey(), file.path)
        return Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
    }

    /**
     * Without the file path extra, no picture is loaded.
     */
    private fun openEmpty() = Robolectric.buildActivity(ShareActivity::class.java).setup().get()

    private fun click(activity: ShareActivity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Polls for up to 300 rounds of 100 ms, about 30 s, because the save toast arrives only once
     * the export has finished.
     */
    private fun waitForToast() {
        for (step in 0 until 300) {
            if (ShadowToast.getTextOfLatestToast() != null) break
            TestSupport.runFor(100)
        }
    }

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun downloadExportsAnMp4IntoDcimAndMoreSharesItThroughTheFileProvider() {
        // The export writes to external storage and is only attempted with these permissions
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openFinishedPicture()
        TestSupport.runFor(500) // the colouring replay
        val painting = activity.findViewById<View>(R.id.imageViewPainting)
        // The view is drawn into its own bitmap so the replayed colours can be sampled.
        val bitmap = Bitmap.createBitmap(painting.width, painting.height, Bitmap.Config.ARGB_8888)
        painting.draw(Canvas(bitmap))
        // A quarter of the way across lies in the left piece, and three quarters across lies in
        // the right one.
        assertEquals(Color.RED, bitmap.getPixel(painting.width / 4, painting.height / 2))
        assertEquals(Color.BLUE, bitmap.getPixel(painting.width * 3 / 4, painting.height / 2))

        click(activity, R.id.iv_download)
        waitForToast()
        assertEquals(activity.getString(R.string.save_toast), ShadowToast.getTextOfLatestToast())
        // The working copy of the video, which the share intent also points at.
        val video = File(Environment.getExternalStorageDirectory(), "polygisaw/temp.mp4")
        // Bytes 4 to 8 of an MP4 file hold the "ftyp" box type.
        assertEquals("ftyp", String(video.readBytes().copyOfRange(4, 8)))
        // single() demands exactly one file in DCIM: the saved copy.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()!!.single()
        assertTrue(saved.name, saved.name.endsWith("polyJisawpic.mp4"))
        // Equal lengths show that the DCIM file is a copy of the working video.
        assertEquals(video.length(), saved.length())
        assertTrue("pp_Share where=download Version=1.0" in events())

        click(activity, R.id.iv_more)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/*", send.type)
        // No package is set, so any app able to take a video can be picked.
        assertNull(send.`package`)
        // The video is shared through the file provider's content URI rather than as a file path.
        assertEquals(Uri.parse("content://com.telnolor.puzzle.fileprovider/video/temp.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        // After the download and the share, the day's share count stands at 1.
        assertEquals(1, PolySharedPreference.socialShareCountPerDay)
    }

    @Test
    fun aPictureWithNothingColouredStillExportsItsVideo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // An empty coloured list still yields an MP4.
        val activity = openFinishedPicture("")
        click(activity, R.id.iv_download)
        waitForToast()
        assertEquals(activity.getString(R.string.save_toast), ShadowToast.getTextOfLatestToast())
        assertEquals("ftyp", String(File(Environment.getExternalStorageDirectory(), "polygisaw/temp.mp4").readBytes().copyOfRange(4, 8)))
    }

    @Test
    fun withoutStoragePermissionTheVideoButtonsAskForIt() {
        val activity = openEmpty()
        click(activity, R.id.iv_download)
        // Without the grants, the download button asks for storage under request code 11 and
        // writes nothing.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(11, request.requestCode)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in request.requestedPermissions)
        assertFalse(File(Environment.getExternalStorageDirectory(), "polygisaw/temp.mp4").exists())
    }

    @Test
    fun captionCopyPutsTheHashtagOnTheClipboard() {
        val activity = openEmpty()
        // The tag label copies the hashtag and shows a toast.
        click(activity, R.id.tv_pixpaint_tag)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("#TelnoLor", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareTipsShowWhileTodaysSharesAreUnderTheConfiguredLimit() {
        // Each call opens a fresh activity, which reads the preferences at creation.
        fun tipsShown() = openEmpty().findViewById<View>(R.id.rl_share_tips).visibility == View.VISIBLE
        AppConfigManager.setConfig(DataAppConfig(UIParamsConfig(socialSharedRewardPerDay = 2), null, null))
        PolySharedPreference.shareTime = TimeUtils.getTime()
        // One share today is under the limit of 2, so the tips show; at 2 they hide.
        PolySharedPreference.socialShareCountPerDay = 1
        assertTrue(tipsShown())
        PolySharedPreference.socialShareCountPerDay = 2
        assertFalse(tipsShown())

        // another day: the count starts again
        PolySharedPreference.shareTime = twoDaysAgo()
        // An old share time resets the count to 0 and stamps today's date, and 0 is under 2.
        assertTrue(tipsShown())
        assertEquals(0, PolySharedPreference.socialShareCountPerDay)
        assertTrue(TimeUtils.isToday(PolySharedPreference.shareTime))

        // With a limit of 0, the tips stay hidden even after the reset.
        AppConfigManager.setConfig(DataAppConfig(UIParamsConfig(socialSharedRewardPerDay = 0), null, null))
        PolySharedPreference.shareTime = twoDaysAgo()
        assertFalse(tipsShown())
    }

    /**
     * Two days before now, 2 x 86,400,000 ms, in the preference's date format.
     */
    private fun twoDaysAgo() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() - 2 * 86_400_000L))

    /**
     * Counts every dialog shown during the test, so the number only grows.
     */
    private fun promptsShown() = ShadowDialog.getShownDialogs().size

    @Test
    fun ratingPromptShowsAtMostTwiceAndNotTwiceADayElseGoesHome() {
        val activity = openEmpty()
        // The first exit shows the prompt instead of leaving the screen.
        click(activity, R.id.home)
        assertEquals(1, promptsShown())
        assertNull(shadowOf(activity).nextStartedActivity)

        click(activity, R.id.home) // same day: no prompt
        assertEquals(1, promptsShown())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A last prompt two days back allows a second prompt.
        PolySharedPreference.lastTime = twoDaysAgo()
        click(activity, R.id.back)
        assertEquals(2, promptsShown())
        assertNull(shadowOf(activity).nextStartedActivity)

        PolySharedPreference.lastTime = twoDaysAgo() // a new day, but two prompts were shown
        // Two prompts in total block a third one even on a new day, so home goes straight to the
        // main screen.
        click(activity, R.id.home)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        PolySharedPreference.setVip(true) // makes the returnHome ad request visible as "not played"
        click(activity, R.id.back)
        assertEquals(2, promptsShown())
        // Under VIP, the returnHome ad is not played and logs the isVip reason before the screen
        // goes home.
        assertTrue(events().toString(), "pp_VideoNotPlay reason=isVip where=returnHome Version=1.0" in events())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewAppVersionReArmsThePromptOnlyIfNotRated() {
        val activity = openEmpty()
        // Puts the prompt at its limit: two shown, the last one today, stored under an older
        // version.
        fun afterTwoPromptsTodayOnVersion09() {
            PolySharedPreference.showDialogCount = 2
            PolySharedPreference.lastTime = TimeUtils.getTime()
            PolySharedPreference.versionId = "0.9"
        }
        afterTwoPromptsTodayOnVersion09()
        click(activity, R.id.home)
        // A different version resets the count, so the prompt shows again and the stored version
        // becomes 1.0.
        assertEquals(1, promptsShown())
        assertEquals("1.0", PolySharedPreference.versionId)

        // "rate 5 stars" opens the store page and marks the app rated
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(-1).performClick()
        // Runs the work posted by the click before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.telnolor.puzzle"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(PolySharedPreference.alreadyRateUs)

        afterTwoPromptsTodayOnVersion09()
        click(activity, R.id.home)
        // Once the app is rated, a version change no longer re-arms the prompt: the count stays at
        // one prompt and home opens the main screen.
        assertEquals(1, promptsShown())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
