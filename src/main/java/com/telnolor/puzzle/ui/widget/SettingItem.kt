/*
 * Builds a settings row declared in XML: it inflates an item layout into this RelativeLayout and
 * fills the row's icon and title from the SettingItem styleable attributes.
 */
package com.telnolor.puzzle.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.telnolor.puzzle.R
import com.telnolor.puzzle.drag.findView

class SettingItem : RelativeLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs)
    }

    fun initView(context: Context?, attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching and added at the end of initView, so the item root's layout
        // params are built for this RelativeLayout.
        val view = inflater.inflate(
            R.layout.item_setting,
            this, false
        )
        val obtainStyledAttributes: TypedArray? =
            context?.obtainStyledAttributes(attrs, R.styleable.SettingItem, 0, 0)
        val vIcon = view.findView<View>(R.id.iv_icon) as ImageView
        vIcon.setImageResource(obtainStyledAttributes?.getResourceId(0, 0) ?: 0)

        val vTitle = view.findView<View>(R.id.tv_title) as AppCompatTextView
        vTitle.setText(obtainStyledAttributes?.getResourceId(1, 0) ?: 0)

        // Recycled after both reads; the TypedArray must not be used after this point.
        obtainStyledAttributes?.recycle()
        addView(view)
    }

}
