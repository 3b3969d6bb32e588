/*
 * Callback contract for the drag guide: tap, missed drop, successful placement.
 */
package com.telnolor.puzzle.ui.widget;

public interface GuideListener {

    void onClick();

    void onMissed();

    void onPlaced();

}
