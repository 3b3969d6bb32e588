/*
 * Builds intents for the app's support actions: a feedback mail whose subject carries the
 * installed version, and the app's store page.
 */
package com.telnolor.puzzle.drag

import android.content.Context
import android.content.Intent
import android.net.Uri

object SupportHelper {
    private const val FEEDBACK_EMAIL = "support@telnolor.example"

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    @Suppress("DEPRECATION")
    fun getAppVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    // opens the mail app on a message to support, naming the app version
    fun sendFeedbackEmail(context: Context) {
        // ACTION_SENDTO with a mailto address lets mail apps handle the intent.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL"))
        // With version name "1.2" and version code 12, the subject is "TelnoLor feedback (V
        // 1.2.12)".
        intent.putExtra(Intent.EXTRA_SUBJECT, "TelnoLor feedback (V ${getAppVersionName(context)}.${getAppVersionCode(context)})")
        // This flag lets a context that is not an activity, such as the application, start the
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    // opens the app's store page
    fun openStorePage(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
