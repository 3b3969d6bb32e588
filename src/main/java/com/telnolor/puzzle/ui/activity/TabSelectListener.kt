/*
 * Callback for a tab selection, given the tab's position.
 */
package com.telnolor.puzzle.ui.activity

interface TabSelectListener {

    fun onTabSelected(position: Int)
}
