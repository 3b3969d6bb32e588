// Stand-in for the carousel LayoutManager of azoft's CarouselLayoutManager library: items in one
// row or column with the current item centred and its neighbours to each side.
package com.azoft.carousellayoutmanager;

import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    // Changes a child's look after it is laid out; diff is its distance from the centre in items.
    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private final int orientation;
    private final boolean circleLayout;
    private PostLayoutListener postLayoutListener;
    // The item position at the centre; fractional while between items.
    private double position;
    // The size of one item along the orientation, known after the first layout.
    private int itemSize;

    public CarouselLayoutManager(int orientation) {
        this(orientation, false);
    }

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void scrollToPosition(int position) {
        this.position = position;
        requestLayout();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == VERTICAL ? scrollBy(dy, recycler) : 0;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        int count = getItemCount();
        if (getChildCount() == 0 || itemSize == 0 || count == 0) {
            return 0;
        }
        double target = position + (double) delta / itemSize;
        if (!circleLayout) {
            target = Math.max(0, Math.min(count - 1, target));
        }
        int consumed = circleLayout ? delta : (int) Math.round((target - position) * itemSize);
        position = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler);
    }

    // Lays out the centre item and as many neighbours as fit, the nearest drawn on top.
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        if (count > 0) {
            if (circleLayout) {
                position -= Math.floor(position / count) * count;
            } else {
                position = Math.max(0, Math.min(count - 1, position));
            }
            int center = (int) Math.round(position);
            View centerView = addSlot(recycler, center, count);
            int size = orientation == HORIZONTAL
                    ? getDecoratedMeasuredWidth(centerView) + margins(centerView, true)
                    : getDecoratedMeasuredHeight(centerView) + margins(centerView, false);
            if (size > 0) {
                itemSize = size;
            }
            layoutSlot(centerView, center);

            int space = orientation == HORIZONTAL
                    ? getWidth() - getPaddingLeft() - getPaddingRight()
                    : getHeight() - getPaddingTop() - getPaddingBottom();
            int side = itemSize == 0 ? 0 : space / 2 / itemSize + 2;
            int before = side;
            int after = side;
            if (circleLayout) {
                // Each position is shown once, so the neighbours are shared between both sides.
                int more = count / 2;
                int less = (count - 1) / 2;
                after = Math.min(side, position >= center ? more : less);
                before = Math.min(side, position >= center ? less : more);
            }
            for (int d = 1; d <= Math.max(before, after); d++) {
                if (d <= before && (circleLayout || center - d >= 0)) {
                    layoutSlot(addSlot(recycler, center - d, count), center - d);
                }
                if (d <= after && (circleLayout || center + d < count)) {
                    layoutSlot(addSlot(recycler, center + d, count), center + d);
                }
            }
        }
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
    }

    private View addSlot(RecyclerView.Recycler recycler, int slot, int count) {
        int adapterPosition = ((slot % count) + count) % count;
        View view = recycler.getViewForPosition(adapterPosition);
        addView(view, 0);
        measureChildWithMargins(view, 0, 0);
        return view;
    }

    private int margins(View view, boolean horizontal) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }

    private void layoutSlot(View view, int slot) {
        int width = getDecoratedMeasuredWidth(view) + margins(view, true);
        int height = getDecoratedMeasuredHeight(view) + margins(view, false);
        float diff = (float) (slot - position);
        int shift = Math.round(diff * itemSize);
        int centerX = layoutCenterX() + (orientation == HORIZONTAL ? shift : 0);
        int centerY = layoutCenterY() + (orientation == VERTICAL ? shift : 0);
        int left = centerX - width / 2;
        int top = centerY - height / 2;
        layoutDecoratedWithMargins(view, left, top, left + width, top + height);
        if (postLayoutListener != null) {
            postLayoutListener.transformChild(view, diff, orientation);
        }
    }

    private int layoutCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
    }

    private int layoutCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    // The layout's centre minus the view's centre along the orientation: scrolling by minus this
    // value brings the view to the centre.
    public int getOffsetForCurrentView(View view) {
        if (orientation == HORIZONTAL) {
            return layoutCenterX() - (getDecoratedLeft(view) + getDecoratedRight(view)) / 2;
        }
        return layoutCenterY() - (getDecoratedTop(view) + getDecoratedBottom(view)) / 2;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        int count = getItemCount();
        if (count == 0) {
            return null;
        }
        double diff = targetPosition - position;
        if (circleLayout) {
            // The shorter way round.
            diff -= Math.floor(diff / count) * count;
            if (diff > count / 2.0) {
                diff -= count;
            }
        }
        float direction = (float) Math.signum(diff);
        return orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }
}
