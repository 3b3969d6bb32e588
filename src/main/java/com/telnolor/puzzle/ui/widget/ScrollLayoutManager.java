/*
 * Gives the carousel its own smooth scrolling. Each request builds a fresh LinearSmoothScroller
 * aimed at the position and overrides both the distance it travels and its speed.
 */
package com.telnolor.puzzle.ui.widget;

import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;

/**
 * Carousel layout manager whose smooth scroll moves by the carousel's own
 * getOffsetForCurrentView(view) and not the scroller's default.
 */
public class ScrollLayoutManager extends CarouselLayoutManager {

    public ScrollLayoutManager(int orientation) {
        super(orientation);
    }

    public ScrollLayoutManager(int orientation, boolean circle) {
        super(orientation, circle);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                // Both axes call the same getOffsetForCurrentView(view). The orientation check
                // gives 0 on the axis that does not scroll.
                if (!canScrollVertically()) {
                    return 0;
                }
                return ScrollLayoutManager.this.getOffsetForCurrentView(view);
            }

            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                if (!canScrollHorizontally()) {
                    return 0;
                }
                return ScrollLayoutManager.this.getOffsetForCurrentView(view);
            }

            @Override
            protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                // Milliseconds per pixel, 4.8 times the default 25F. At 480 dpi this gives 0.25 ms
                // per pixel, so 1000 pixels take about 250 ms.
                return 120F / displayMetrics.densityDpi;
            }

        };
        // The scroller needs the target before it starts, so it can find the view and call the
        // distance methods above.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
