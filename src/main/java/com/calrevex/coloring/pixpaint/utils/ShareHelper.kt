package com.calrevex.coloring.pixpaint.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.content.FileProvider
import com.crashlytics.android.Crashlytics
import java.io.File

object ShareHelper {
    private const val ANY_PACKAGE = "more"

    fun getAnyPackage(): String {
        return ANY_PACKAGE
    }


    fun shareVideo(activity: Activity?, text: String, previewFile: File, packageName: String, from: String): Boolean {
        if (activity == null) return false

        try {
            val photoURI = FileProvider.getUriForFile(activity, "com.telnolor.puzzle.fileprovider", previewFile)
            val mIntent = Intent(Intent.ACTION_SEND)
            mIntent.type = "video/*"
            // Setting the package limits both the chooser and the permission query in
            // grantUriPermissions to that single app.
            if (packageName != ANY_PACKAGE) {
                mIntent.`package` = packageName
            }

            mIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            mIntent.putExtra(Intent.EXTRA_TEXT, text)

            grantUriPermissions(photoURI, mIntent, activity)

            activity.startActivityForResult(Intent.createChooser(mIntent, "share to"), 1)
            return true
        } catch (e: Exception) {
            Crashlytics.log(e.message)
            return false
        }

    }

    fun grantUriPermissions(photoURI: Uri, intent: Intent, activity: Activity?) {
        // A null activity or a null query result leaves no permission granted.
        val resInfoList = activity?.packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        resInfoList?.forEach { resolveInfo ->
            val packageName = resolveInfo.activityInfo.packageName
            activity?.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity?.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
