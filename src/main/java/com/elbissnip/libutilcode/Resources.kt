package com.elbissnip.libutilcode

import android.content.Context

// the whole text of a raw resource
fun readInputStream(context: Context, rawResId: Int): String =
    context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
