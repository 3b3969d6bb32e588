/*
 * Hosts a puzzle view, a bottom tray showing up to four unfilled polygons, and the drag logic that
 * moves a floating chip from the tray onto its matching piece. loadPicture builds all of it: it
 * adds the PolygonPuzzleView, creates the DragHelper callback, gathers unfilled polygons into a
 * region-grouped shuffled pool, and adds a RecyclerView tray. Pressing a tray chip creates a
 * PolygonChipNew, adds it to this layout and captures it; the callback auto-scrolls the puzzle
 * near edges and, on release, places the piece if the chip's center touches it. The fields
 * isDraggering, currentDraggerId, currentPolygon, dragView and unusedPolygons are shared between
 * the tray listener and the callback, and draggerHelper stays null until loadPicture runs.
 */
package com.telnolor.puzzle.ui.widget

import android.content.Context
import android.support.v4.widget.ViewDragHelper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.telnolor.puzzle.R
import com.telnolor.puzzle.drag.DragHelper
import com.telnolor.puzzle.model.Polygon
import com.telnolor.puzzle.model.PolygonPicture
import java.util.Collections

class ColoredPolygonViewGroup : FrameLayout {

    /**
     * Pixel distance from this layout's edges within which the dragged chip's center starts
     * auto-scrolling the puzzle.
     */
    private val edgeThreshold = 120

    /**
     * Minimum horizontal move per drag step, in pixels, before a horizontal auto-scroll starts;
     * slower moves near an edge do not start one.
     */
    private val scrollMargin = 8f

    /**
     * In dp; converted with SizeUtils.dp2px for both the tray height and each tray item's height.
     */
    private val itemHeight = 50f

    /**
     * In dp; used as the tray's bottom margin and also as the floating chip's height and bottom
     * margin.
     */
    private val bottomMargin = 30f
    lateinit var bottomAdapter: BaseQuickAdapter<Polygon, BaseViewHolder>
    /**
     * At most one auto-scroll direction runs at a time: both flags are checked before starting
     * either, and both are reset on release and on ACTION_UP.
     */
    var isAutoScrollingHorizontal = false
    var isAutoScrollingVertical = false

    /**
     * viewdraghelper
     */
    var draggerHelper: DragHelper? = null
    /**
     * Floating chip created on each ACTION_DOWN in the tray; it is the only child tryCaptureView
     * accepts.
     */
    var dragView: PolygonChipNew? = null

    var polygonView: PolygonPuzzleView? = null

    var isDraggering = false
    /**
     * Id of the polygon being dragged, used for every piece query on polygonView.
     */
    var currentDraggerId = ""
    /**
     * Pool of pieces still to place, in region-grouped shuffled order; the tray always shows only
     * its first four.
     */
    var unusedPolygons: ArrayList<Polygon> = ArrayList()

    var currentPolygon: Polygon? = null

    /**
     * Invoked from onViewReleased when the pool becomes empty.
     */
    var completeListener: (() -> Unit)? = null

    /**
     * Must run before touch handling does anything, since draggerHelper and bottomAdapter are only
     * set here.
     */
    fun loadPicture(polygonPicture: PolygonPicture, completeListener: (() -> Unit)?) {
        this.completeListener = completeListener
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        polygonView = PolygonPuzzleView(context).apply {
            setPicture(polygonPicture, true)
        }
        addView(polygonView, -1, layoutParams)

        draggerHelper = DragHelper.create(this, 1f, object : DragHelper.DragCallback() {
            // Set when a release lands on the piece and consumed when the helper next reaches
            // STATE_IDLE.
            private var placed = false
            private var lastReleased: View? = null
            // Captures only dragView, so the puzzle view itself is never dragged; touching any
            // other child stops puzzle scrolling instead.
            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                placed = false
                isDraggering = (child === dragView)
                if (isDraggering) {
                    polygonView?.centerOnPiece(currentDraggerId)
                } else {
                    polygonView?.stopScroll()
                }
                return child === dragView
            }

            override fun onViewDragStateChanged(state: Int) {
                super.onViewDragStateChanged(state)

                // Once idle, after a successful placement with pieces left, the chip plays its
                // entrance animation. Otherwise the released chip is removed.
                if (state == ViewDragHelper.STATE_IDLE && placed && unusedPolygons.size > 0) {
                    dragView?.runEntranceAnimation()
                    placed = false
                } else if (state == ViewDragHelper.STATE_IDLE) {
                    removeView(lastReleased)
                }
            }

            override fun getViewHorizontalDragRange(child: View): Int {
                return 100
            }

            override fun getViewVerticalDragRange(child: View): Int {
                return 100
            }

            // Never clamps (returns left unchanged) and is used only to start and stop auto-scroll
            // from the chip's center x, width / 2 + left + translationX. Example: width 200, left
            // 0, translationX 0 gives center 100, below 120, so with dx = -10 (past -8)
            // scrollToRight is called; once the center is back between 120 and width - 120 the
            // scroll stops.
            override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {

                if (child.width / 2 + left + child.translationX < edgeThreshold && isDraggering && dx < -scrollMargin) {
                    if (!isAutoScrollingHorizontal && !isAutoScrollingVertical) {
                        isAutoScrollingHorizontal = true
                        polygonView?.scrollToRight()
                    }
                } else if (child.width / 2 + left + child.translationX > this@ColoredPolygonViewGroup.width - edgeThreshold && isDraggering && dx > scrollMargin) {
                    if (!isAutoScrollingHorizontal && !isAutoScrollingVertical) {
                        isAutoScrollingHorizontal = true
                        polygonView?.scrollToLeft()
                    }
                } else if (child.width / 2 + left + child.translationX > edgeThreshold && child.width / 2 + left + child.translationX < this@ColoredPolygonViewGroup.width - edgeThreshold && isAutoScrollingHorizontal) {
                    isAutoScrollingHorizontal = false
                    polygonView?.stopScroll()
                }
                return left
            }

            // Only the top edge starts vertical auto-scroll, with no dy check; any other position
            // stops a running vertical scroll.
            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                if (top + child.translationY + child.height / 2 < edgeThreshold && isDraggering) {
                    if (!isAutoScrollingHorizontal && !isAutoScrollingVertical) {
                        isAutoScrollingVertical = true
                        polygonView?.scrollToBottom()
                    }
                } else if (isAutoScrollingVertical) {
                    isAutoScrollingVertical = false
                    polygonView?.stopScroll()
                }
                return top
            }

            // Stops all scrolling, then tests whether the chip's center lies on its piece; only
            // then is the piece colored and removed from the pool.
            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                isAutoScrollingHorizontal = false
                isAutoScrollingVertical = false
                polygonView?.stopScroll()
                isDraggering = false
                val position = polygonView?.getPieceScreenPosition(currentDraggerId)
                lastReleased = releasedChild
                if (polygonView != null && polygonView!!.isTouchingPiece(releasedChild.x + releasedChild.width / 2f, releasedChild.y + releasedChild.height / 2f, currentDraggerId)) {

                    position?.let {
                        placed = true
                        // Settles the chip so its center lands on the piece's screen position;
                        // translationY is subtracted because the settle target is the layout top
                        // while the chip is drawn shifted. Example: position (500, 800), chip 200
                        // by 60, translationY -40 gives left 400 and top 800 - 30 + 40 = 810.
                        draggerHelper?.settleCapturedViewAt((it.x - releasedChild.width / 2f).toInt(), (it.y - releasedChild.height / 2f - releasedChild.translationY).toInt())
                        invalidate()
                    }
                    polygonView?.markPieceColored(currentDraggerId)
                    if (currentPolygon != null) {
                        unusedPolygons.remove(currentPolygon!!)
                        bottomAdapter.notifyDataSetChanged()
                    }
                }
                // Refreshes the tray after every release, placed or not, so a hidden tray item is
                // rebound and shown again.
                if (unusedPolygons.size > 4)
                    bottomAdapter.setNewData(unusedPolygons.subList(0, 4))
                else {
                    // An empty pool means the last piece was placed, so the completion listener
                    // and the share animation run.
                    if (unusedPolygons.size == 0) {
                        completeListener?.invoke()
                        polygonView?.animateAndShare()
                    }
                    bottomAdapter.setNewData(unusedPolygons.subList(0, unusedPolygons.size))
                }
                polygonView!!.clearSelection()
                polygonView!!.clearHighlights()
                super.onViewReleased(releasedChild, xvel, yvel)
            }

        })
        draggerHelper?.setSensitivity(100f)

        for (polygon: Polygon in polygonPicture.polygons) {
            if (!polygon.isFilled) {
                unusedPolygons.add(polygon)
            }
        }

        // Splits the picture into a max by max grid, at least 2 per side and growing by one per
        // 100 polygons. Example: 350 polygons gives max 3; with width 900 the columns start at 0,
        // 300 and 600, so a center x of 650 stops the downward loop at i = 2.
        val max = Math.max(2, polygonPicture.polygons.size / 100)
        val polygonRegions = LinkedHashMap<String, ArrayList<Polygon>>()
        val srcPolygons = unusedPolygons.iterator()
        while (srcPolygons.hasNext()) {
            var x = 0
            var y = 0
            val pp = srcPolygons.next()

            for (i in max - 1 downTo 0) {
                if (pp.centerPosition.x >= (polygonPicture.width / max) * i) {
                    x = i
                    break
                }
            }

            for (i in max - 1 downTo 0) {
                if (pp.centerPosition.y >= (polygonPicture.height / max) * i) {
                    y = i
                    break
                }
            }

            // Key is the column index followed by the row index, e.g. "21"; LinkedHashMap keeps
            // regions in the order they are first seen.
            val polygons = polygonRegions["" + x + y] ?: ArrayList()
            polygons.add(pp)
            polygonRegions["" + x + y] = polygons
        }

        // The pool is rebuilt region by region, each region shuffled, so the tray offers pieces
        // from one area before moving to the next.
        unusedPolygons.clear()

        for (polygons in polygonRegions.values){
            Collections.shuffle(polygons)

            unusedPolygons.addAll(polygons)
        }


        val recyclerView = RecyclerView(context)
        val endParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(itemHeight), Gravity.BOTTOM)
        endParams.bottomMargin = SizeUtils.dp2px(bottomMargin)
        // Tray scrolling is disabled; only the first four pool entries are ever bound.
        recyclerView.layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        bottomAdapter = object : BaseQuickAdapter<Polygon, BaseViewHolder>(R.layout.item_polygon) {
            override fun convert(holder: BaseViewHolder?, item: Polygon?) {
                bindItem(holder, item)
            }

            protected fun bindItem(holder: BaseViewHolder?, polygon: Polygon?) {

                val item = holder?.itemView

                item?.visibility = View.VISIBLE

                val layoutParams = item?.layoutParams

                // A quarter of the screen width per item so four items fill the tray.
                layoutParams?.width = ScreenUtils.getScreenWidth() / 4
                layoutParams?.height = SizeUtils.dp2px(itemHeight)
                item?.layoutParams = layoutParams

                val chip = holder?.getView<PolygonChipNew>(R.id.chip)

                chip?.setPolygon(polygon!!)

                chip?.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, event: MotionEvent): Boolean {
                        // Replaces any previous floating chip, builds a new one at the puzzle's
                        // scale, places it over the pressed tray item and captures it, then hides
                        // the tray item while it is dragged.
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            polygonView?.clearSelection()
                            removeView(dragView)
                            isDraggering = false

                            val polygonChipNew = PolygonChipNew(context)
                            polygonChipNew.setPolygon(polygon!!, polygonView!!.getFinalScale(), true)

                            val chipWidth = ScreenUtils.getScreenWidth() / 4 - context.resources.getDimensionPixelSize(R.dimen.item_chip_margin) * 2
                            val chipHeight = SizeUtils.dp2px(bottomMargin)

                            val chipLayoutParams = FrameLayout.LayoutParams(chipWidth, chipHeight, Gravity.BOTTOM)

                            // Left margin adds the tray, item and chip offsets so the floating
                            // chip starts exactly above the pressed chip.
                            chipLayoutParams.setMargins(recyclerView.left + item!!.left + chip!!.left, 0, 0, SizeUtils.dp2px(bottomMargin))

                            this@ColoredPolygonViewGroup.dragView = polygonChipNew
                            isDraggering = true

                            addView(polygonChipNew, chipLayoutParams)

                            // Captured directly with the first pointer's id, so the drag starts
                            // from this touch.
                            draggerHelper?.captureChildView(dragView!!, event.getPointerId(0))

                            currentPolygon = polygon
                            currentDraggerId = polygon.id
                            polygonView?.apply {
                                setCurPolygon(currentDraggerId)
                                highlightNearbyPieces(currentDraggerId)
                                zoomToPiece()
                                // Set again after zoomToPiece so the chip picks up getFinalScale
                                // as it stands after zooming.
                                polygonChipNew.setPolygon(polygon, polygonView!!.getFinalScale(), true)
                                centerOnPiece(currentDraggerId)
                                startHintAnimation()
                            }
                            item!!.visibility = View.INVISIBLE
                        } else if (event.action == MotionEvent.ACTION_UP) {
                            removeView(dragView)
                            isAutoScrollingHorizontal = false
                            isAutoScrollingVertical = false
                            polygonView?.stopScroll()
                            if (unusedPolygons.size > 4)
                                bottomAdapter.setNewData(unusedPolygons.subList(0, 4))
                            else
                                bottomAdapter.setNewData(unusedPolygons.subList(0, unusedPolygons.size))

                            draggerHelper?.cancel()
                            polygonView!!.clearSelection()
                            polygonView!!.clearHighlights()
                        }
                        // Consumes every event so the rest of the gesture reaches this listener.
                        return true
                    }
                })
            }
        }
        recyclerView.adapter = bottomAdapter
        addView(recyclerView, endParams)
        // Initial tray fill with at most four pieces.
        if (unusedPolygons.size > 4)
            bottomAdapter.setNewData(unusedPolygons.subList(0, 4))
        else
            bottomAdapter.setNewData(unusedPolygons.subList(0, unusedPolygons.size))
    }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * Lets the drag helper take over the gesture once it starts dragging a captured chip.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (draggerHelper != null) {
            draggerHelper!!.shouldInterceptTouchEvent(ev)
        } else super.onInterceptTouchEvent(ev)
    }

    /**
     * Always returns true so this layout keeps getting the gesture stream for the helper.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        draggerHelper?.processTouchEvent(event)
        return true
    }

    /**
     * Drives the settle animation frame by frame; when settling ends the helper goes idle and
     * onViewDragStateChanged keeps or removes the chip.
     */
    override fun computeScroll() {
        if (draggerHelper != null && draggerHelper!!.continueSettling(true)) {
            invalidate()
        }
    }


    val isUnusedEmpty: Boolean
        get() {
            return unusedPolygons.size == 0
        }


    /**
     * Persists colored pieces through polygonView; does nothing if loadPicture never ran.
     */
    fun release() {
        polygonView?.saveColored()
    }
}
