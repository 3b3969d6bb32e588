/*
 * Holds a tab's title and its selected and unselected icon resource ids for the tab layout
 * library.
 */
package com.telnolor.puzzle.ui.activity

import com.flyco.tablayout.listener.CustomTabEntity

class TabItem(private val title: String, private val selectedIcon: Int, private val unSelectedIcon: Int) : CustomTabEntity {
    override fun getTabTitle() = title

    override fun getTabSelectedIcon() = selectedIcon

    override fun getTabUnselectedIcon() = unSelectedIcon
}
