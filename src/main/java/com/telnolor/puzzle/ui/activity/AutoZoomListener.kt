/*
 * Saves the auto-zoom-out switch state to PolySharedPreference and logs the toggle to analytics,
 * as "Switch On" or "Switch Off", when the settings dialog switch changes.
 */
package com.telnolor.puzzle.ui.activity

import android.widget.CompoundButton
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.setAutoZoomOutSwitch

internal object AutoZoomListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setAutoZoomOutSwitch(PolySharedPreference, isChecked)
        AnalyticsTracker.instance.logToggleAutoZoomIn(if (isChecked) "Switch On" else "Switch Off")
    }
}
