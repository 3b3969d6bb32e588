/*
 * Builds a centered, fixed-width dialog from one inflated layout: its close button dismisses the
 * dialog and its three action views pass clicks on to optional callbacks. The constructor inflates
 * the layout and wires every listener, so the text, image and callback setters may be called any
 * time after construction. The listeners read the callback fields when tapped, so a callback set
 * later still takes effect. Each setter looks its view up in rootView and does nothing if that
 * view is absent or of another type.
 */
package com.telnolor.puzzle.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.PictureDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.telnolor.puzzle.R
import com.telnolor.puzzle.drag.findView

class CommonDialog : Dialog {
    /**
     * Assigned in initView, which the constructor calls; reading it before that throws.
     */
    lateinit var rootView: View
    private var actionCallback: (() -> Unit)? = null
    private var action2Callback: (() -> Unit)? = null
    private var endActionCallback: (() -> Unit)? = null

    fun getActionCallback(): (() -> Unit)? {
        return actionCallback
    }

    fun setActionCallback(callback: (() -> Unit)?) {
        this.actionCallback = callback
    }

    fun getAction2Callback(): (() -> Unit)? {
        return action2Callback
    }

    fun setAction2Callback(callback: (() -> Unit)?) {
        this.action2Callback = callback
    }

    fun getEndActionCallback(): (() -> Unit)? {
        return endActionCallback
    }

    fun setEndActionCallback(callback: (() -> Unit)?) {
        this.endActionCallback = callback
    }

    constructor(context: Context?) : super(context) {
        initView(context)
    }

    fun initView(context: Context?) {
        // Inflated without a parent, so the layout root's own layout params are not applied; the
        // width comes from the window attributes below instead.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null)
        setContentView(rootView)

        window?.apply {
            setGravity(Gravity.CENTER)

            attributes?.apply {
                // Screen width less 27 dp on each side; e.g. a 1080 px screen at 3x density gives
                // 1080 - 162 = 918 px.
                width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(27f) * 2
            }
            // Transparent so only the layout's own background shows instead of the window's
            // default one.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
        rootView.findView<View>(R.id.iv_close)?.setOnClickListener {
            dismiss()
        }
        // None of the three action listeners dismisses the dialog; a callback must call dismiss()
        // itself if the dialog should close.
        rootView.findView<View>(R.id.rl_action)?.setOnClickListener { actionCallback?.invoke() }
        rootView.findView<View>(R.id.action2)?.setOnClickListener { action2Callback?.invoke() }
        rootView.findView<View>(R.id.tv_endAction)?.setOnClickListener { endActionCallback?.invoke() }
    }

    fun setCenterImage(pictureDrawable: PictureDrawable) {
        (rootView.findView<View>(R.id.iv_center_image) as? ImageView)?.apply {
            setImageDrawable(pictureDrawable)
        }
    }

    fun setDescription(description: String) {
        (rootView.findView<View>(R.id.tv_description) as? TextView)?.apply {
            text = description
        }
    }


    fun setActionText(actionText: String) {
        (rootView.findView<View>(R.id.tv_action) as? TextView)?.apply {
            text = actionText
        }
    }

    /**
     * The second action view is made visible only here, so it shows up once a text is given for
     * it.
     */
    fun setAction2Text(actionText: String) {
        rootView.findView<View>(R.id.action2)?.apply {
            visibility = View.VISIBLE
        }
        (rootView.findView<View>(R.id.action2_text) as? TextView)?.apply {
            text = actionText
        }
    }

    fun setActionDrawable(id: Int) {
        (rootView.findView<View>(R.id.iv_action_drawable) as? ImageView)?.apply {
            visibility = View.VISIBLE
        }
        (rootView.findView<View>(R.id.iv_action_drawable) as? ImageView)?.apply {
            setImageResource(id)
        }
    }

    public fun setOutsideTouchEnabled(b: Boolean) {
        setCanceledOnTouchOutside(b)
    }
}
