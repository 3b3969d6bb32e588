/*
 * Saves the show-hint switch state to PolySharedPreference and logs the toggle to analytics as
 * "Switch On" or "Switch Off" when the settings dialog switch changes.
 */
package com.telnolor.puzzle.ui.activity

import android.widget.CompoundButton
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.setShowHint

internal object ShowHintListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setShowHint(PolySharedPreference, isChecked)
        AnalyticsTracker.instance.logToggleShowHintAfter2Seconds(if (isChecked) "Switch On" else "Switch Off")
    }
}
