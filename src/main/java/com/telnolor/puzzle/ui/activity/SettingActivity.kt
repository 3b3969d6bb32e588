/*
 * Settings screen with a white status bar, a toolbar whose back arrow acts like the system back
 * key, a version label, and rows that open a feedback email or the subscription screen.
 */
package com.telnolor.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.telnolor.puzzle.R
import com.telnolor.puzzle.drag.SupportHelper
import com.statusbar.util.StatusBarUtils
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        StatusBarUtils.setColor(this, resources.getColor(R.color.white), true)

        setSupportActionBar(my_toolbar)
        setTitle(R.string.settings)
        my_toolbar.setNavigationIcon(R.drawable.ic_arrow_left)
        my_toolbar.setNavigationOnClickListener(View.OnClickListener {
            onBackPressed()
        })
        // Joins the version name and version code with a dot, so name 1.4 and code 12 show as "V
        // 1.4.12".
        tv_version.text = "V " + SupportHelper.getAppVersionName(this) + "." + SupportHelper.getAppVersionCode(this)
        setting_item_suggest.setOnClickListener {
            SupportHelper.sendFeedbackEmail(this)
        }

        setting_item_subscription.setOnClickListener {
            GetVipActivity.start(this)
        }
    }

    companion object {
        /**
         * Launches the screen with an explicit intent, and it can be called from any Context.
         */
        fun start(context: Context) {
            context.startActivity(Intent().apply {
                setClass(context, SettingActivity::class.java)
            })
        }
    }
}
