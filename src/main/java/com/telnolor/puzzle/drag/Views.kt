/*
 * Short helpers for finding views and hiding the status bar, each also published under a JvmName
 * for Java callers.
 */
package com.telnolor.puzzle.drag

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * The caller chooses T; the result is null when no view has that id.
 */
fun <T : View> View.findView(id: Int): T? = findViewById(id)

@JvmName("findViewIn")
fun findView(view: View, id: Int): View? = view.findView(id)

// hides the status bar
fun Activity.setFullscreen() {
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

@JvmName("setFullscreenOf")
fun setFullscreen(activity: Activity) = activity.setFullscreen()
