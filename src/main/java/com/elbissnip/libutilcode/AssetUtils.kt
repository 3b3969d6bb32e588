/*
 * Opens a named asset file, decodes it into a bitmap and closes the stream afterwards.
 */
package com.elbissnip.libutilcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

// loads bitmaps from the app's assets
object AssetUtils {
    @JvmStatic
    fun getBitmap(context: Context, assetName: String): Bitmap =
        context.assets.open(assetName).use { BitmapFactory.decodeStream(it) }
}
