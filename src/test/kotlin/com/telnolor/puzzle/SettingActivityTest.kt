/*
 * One Robolectric test opens the settings screen and checks three things: the version label, that
 * the feedback item starts a mailto send intent whose subject carries the version, and that the
 * subscription item opens the VIP screen.
 */
package com.telnolor.puzzle

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.telnolor.puzzle.ui.activity.GetVipActivity
import com.telnolor.puzzle.ui.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Test
    fun showsTheVersionAndOpensFeedbackMailAndTheVipScreen() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("V 1.0.1", activity.findViewById<TextView>(R.id.tv_version).text.toString())

        activity.findViewById<View>(R.id.setting_item_suggest).performClick()
        // nextStartedActivity returns and removes the latest start, so each click is checked on
        // its own.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The subject repeats the version text shown in the label.
        assertEquals("TelnoLor feedback (V 1.0.1)", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        activity.findViewById<View>(R.id.setting_item_subscription).performClick()
        assertEquals(GetVipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
