/*
 * Shows an inflated guide whose chip the user drags onto a fixed target spot. Touch events go
 * through a DragHelper built in initView. Its callback lets only the chip be captured, and only
 * until it is placed. On release it either settles the chip at the target and reports onPlaced, or
 * settles it back to the origin recorded on first layout and reports onMissed. computeScroll keeps
 * redrawing while the helper is still settling.
 */
package com.telnolor.puzzle.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.SizeUtils;
import com.telnolor.puzzle.R;
import com.telnolor.puzzle.drag.DragHelper;

public class GuideView extends RelativeLayout {

    private ViewGroup container;
    private Point targetPoint;
    private int targetWidth;
    private int targetHeight;

    private ImageView chip;
    /**
     * (-1, -1) means not yet recorded; onLayout fills it from the chip's left/top, and a missed
     * drop settles back to it.
     */
    private Point chipOrigin = new Point(-1, -1);
    /**
     * Once true, tryCaptureView refuses the chip, so it cannot be dragged again; nothing here
     * resets it.
     */
    private boolean placed = false;

    /**
     * May stay null; every callback site checks for null and then skips the notification.
     */
    private GuideListener listener;

    private DragHelper dragHelper;

    public GuideView(Context context) {
        super(context);
        initView(context);
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setListener(GuideListener listener) {
        this.listener = listener;
    }

    /**
     * Target size is added at half to the top-left corner, e.g. at density 2: x = 106 + 96 / 2 =
     * 154 and y = 260 + 108 / 2 = 314 pixels.
     */
    public Point getTargetCenter() {
        return new Point(
                targetPoint.x + targetWidth / 2,
                targetPoint.y + targetHeight / 2
        );
    }

    private void initView(Context context) {
        //view大小
        targetWidth = SizeUtils.dp2px(48);
        targetHeight = SizeUtils.dp2px(54);
        //目标
        targetPoint = new Point();
        targetPoint.x = SizeUtils.dp2px(53);
        targetPoint.y = SizeUtils.dp2px(130);
        //初始化
        LayoutInflater.from(context).inflate(R.layout.view_guide, this);
        container = findViewById(R.id.guide_group);
        chip = findViewById(R.id.guide_chip);
        dragHelper = DragHelper.create(container, new DragHelper.DragCallback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // onClick fires for each successful capture, that is, each time the unplaced chip
                // is touched.
                boolean result = chip == child && !placed;
                if (result && listener != null) {
                    listener.onClick();
                }
                return result;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // The position is returned unchanged, so the chip can be dragged anywhere with no
                // bounds.
                return top;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xVel, float yVel) {
                super.onViewReleased(releasedChild, xVel, yVel);

                if (isOnTarget(releasedChild)) {
                    dragHelper.settleTo(targetPoint.x - 1, targetPoint.y - 1);
                    placed = true;
                    if (listener != null) {
                        listener.onPlaced();
                    }
                } else {
                    dragHelper.settleTo(chipOrigin.x, chipOrigin.y);
                    if (listener != null) {
                        listener.onMissed();
                    }
                }
                // Redrawing leads to computeScroll, which keeps the settle animation running until
                // the helper reports it is done.
                invalidate();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Consuming every event keeps the rest of the gesture flowing to the helper after the
        // initial down.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // remember the chip's initial position once, so a missed drop can return there
        if (chipOrigin.x == -1 && chipOrigin.y == -1) {
            chipOrigin.x = chip.getLeft();
            chipOrigin.y = chip.getTop();
        }
    }

    /**
     * Compares the chip's top-left corner, not its center, with the target corner in pixels. An
     * offset of (12, 16) gives sqrt(144 + 256) = 20, which is not below 20, so it counts as a
     * miss.
     */
    private boolean isOnTarget(View view) {
        final double distance = Math.sqrt(
                (view.getX() - targetPoint.x) * (view.getX() - targetPoint.x)
                        + (view.getY() - targetPoint.y) * (view.getY() - targetPoint.y)
        );
        return distance < 20D;
    }
}
