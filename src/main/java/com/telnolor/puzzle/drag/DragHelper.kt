/*
 * Wraps a ViewDragHelper for a parent view and forwards touch, capture and settle calls to the
 * current helper. The callback given on creation decides which child may be dragged and where it
 * may go.
 */
package com.telnolor.puzzle.drag

import android.support.v4.widget.ViewDragHelper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * Drags a parent's children on the support library's ViewDragHelper; setSensitivity rebuilds the
 * helper, because ViewDragHelper takes its sensitivity (touch slop / sensitivity) only on creation.
 */
class DragHelper private constructor(private val parent: ViewGroup, sensitivity: Float,
                                     private val callback: DragCallback) {

    abstract class DragCallback : ViewDragHelper.Callback()

    private var helper = ViewDragHelper.create(parent, sensitivity, callback)

    /**
     * The new helper keeps the same parent and callback but none of the old helper's drag state,
     * so a drag in progress is dropped.
     */
    fun setSensitivity(sensitivity: Float) {
        helper = ViewDragHelper.create(parent, sensitivity, callback)
    }

    fun captureChildView(child: View, pointerId: Int) = helper.captureChildView(child, pointerId)

    fun settleCapturedViewAt(left: Int, top: Int) = helper.settleCapturedViewAt(left, top)

    fun settleTo(left: Int, top: Int) = settleCapturedViewAt(left, top)

    /**
     * Returns true while the captured view is still moving; the caller keeps calling it on each
     * frame, for example from computeScroll, until it returns false.
     */
    fun continueSettling(deferCallbacks: Boolean) = helper.continueSettling(deferCallbacks)

    fun shouldInterceptTouchEvent(event: MotionEvent) = helper.shouldInterceptTouchEvent(event)

    fun processTouchEvent(event: MotionEvent) = helper.processTouchEvent(event)

    fun cancel() = helper.cancel()

    companion object {
        @JvmStatic
        fun create(parent: ViewGroup, sensitivity: Float, callback: DragCallback) =
            DragHelper(parent, sensitivity, callback)

        // A sensitivity of 1 keeps ViewDragHelper's normal touch slop.
        @JvmStatic
        fun create(parent: ViewGroup, callback: DragCallback) = create(parent, 1f, callback)
    }
}
