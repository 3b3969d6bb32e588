/*
 * Renders a polygon colouring puzzle on a SurfaceView, drawing every piece's outline or fill each
 * frame from a dedicated thread that startDrawing starts and stopDrawing stops. setPicture must
 * run first: it indexes the pieces by id, installs the pinch and drag detectors and restores the
 * saved colouring order, and every drawing or geometry method dereferences picture. Gestures, the
 * Scroller, the hint animators and markPieceColored change offsetX, offsetY, scale, alpha,
 * dashPhase and coloredIds on the main thread, while drawFrame reads them on the drawing thread.
 * Picture coordinates reach the screen by centring the picture, multiplying by getAdjustScale()
 * times scale, and translating by the view centre plus the pan offset.
 */
package com.telnolor.puzzle.ui.widget

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.graphics.PointF
import android.os.Environment
import android.support.v4.view.GestureDetectorCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.model.Polygon
import com.telnolor.puzzle.model.PolygonPicture
import com.telnolor.puzzle.model.PolygonSvgUtils
import com.telnolor.puzzle.ui.activity.ShareActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Implements Runnable itself, so the drawing thread's body is run() on this same object, and
 * registers itself as its own SurfaceHolder callback, whose three methods are empty.
 */
class PolygonPuzzleView(context: Context) : SurfaceView(context), SurfaceHolder.Callback,
    Runnable {
    var timeDisposable: Disposable? = null
    /**
     * 当前绘制动画执行到blockId
     */
    var currentShareAnimationProgress = 0
    /**
     * 绘制线程
     */
    var surfaceThread: Thread? = null
    /**
     * Holds the view's own holder; drawFrame checks it and its surface before every lock.
     */
    var surfaceHolder: SurfaceHolder? = null
    /**
     * Reassigned on every frame and shared between the lock in the try block and the unlock in
     * finally.
     */
    var canvas: Canvas? = null
    /**
     * 是否绘制
     */
    @Volatile
    private var drawing: Boolean = false

    /**
     * Only flips the flag; run() leaves its loop when it reads false, but no thread is started or
     * joined here.
     */
    fun setDrawing(drawing: Boolean) {
        this.drawing = drawing
    }
    /**
     * 拼图图片
     */
    private var picture: PolygonPicture? = null
    /**
     * 双指缩放绘制
     */
    private var scaleDetector: ScaleGestureDetector? = null
    /**
     * 绘制手势
     */
    private var gestureDetector: GestureDetectorCompat? = null
    /**
     * 横向偏移x
     */
    private var offsetX = 0f
    /**
     * 纵向偏移y
     */
    private var offsetY = 0f

    /**
     * 当前拼块
     */
    private var currentPolygon: Polygon? = null
    /**
     * Minimum length of one frame in milliseconds; drawFrame yields until this much time has
     * passed, so the loop draws at most about 50 frames per second.
     */
    val TIME_IN_FRAME = 20
    /**
     * Screen-pixel thresholds for zoomToPiece: a piece under 300 square pixels whose narrower side
     * is under 60 pixels gets zoomed.
     */
    private val minArea = 300f
    private val minSide = 60f
    /**
     * Radius in screen pixels around a piece centre that isTouchingPiece accepts.
     */
    private val touchRadius = 20
    /**
     * Bounds for the user zoom factor scale, kept by the pinch handler and by zoomToPiece's upper
     * clamp.
     */
    private val maxScale = 3f
    private val minScale = 1f
    // 拼图缩放比例
    private var scale = 1f

    /**
     * Margins used by getAdjustScale and the scroll limits; setPicture zeroes both unless
     * keepPosition is true.
     */
    private var paddingX = SizeUtils.dp2px(50f)
    private var paddingY = SizeUtils.dp2px(100f)

    // 所有拼块集合
    private val pieces: HashMap<String, Polygon> = HashMap()

    /**
     * Reused for every shape in drawFrame, so each shape resets it before building.
     */
    private val path = Path()


    /**
     * Single paint that getPolygonPaint reconfigures on each call.
     */
    private val fillPaint = Paint()

    // 辅助用的
    private val auxPaint = Paint()

    private val highlightPaint = Paint()
    private val dashPaint = Paint()
    private val dashIntervals = floatArrayOf(30f, 15f) // 每段虚线长度，间隔长度
    private val highlightColor = Color.parseColor("#7cfc00") // 虚线颜色

    private var dashPhase = 0f // 初始偏移
    private var dashWidth = 10f

    private var hintDisposable: Disposable? = null
    private val hintDuration = 3500L // 虚线动画时长
    private val alphaDuration = 500L // 透明度动画时长
    /**
     * Drives dashPhase from 0 to 315 in startHintAnimation, so the dash pattern slides along the
     * selected outline.
     */
    private val scaleAnimator = ValueAnimator.ofFloat(0f, 315f)
    private var alpha = 255 // 初始透明度
    /**
     * Pulses alpha between 255 and 0; updatePaints and drawFrame copy alpha into highlightPaint.
     */
    private val alphaAnimator = ValueAnimator.ofInt(255, 0)
    // 高亮显示的拼块id
    private var highlightIds = ArrayList<String>()
    // 临时目录
    private val tempDir =
        TelnolorApplication.appContext.filesDir.path + File.separator + "temp"
    /**
     * Piece ids in the order they were coloured, without duplicates; restored in setPicture, saved
     * by saveColored and replayed by the share drawing in drawFrame.
     */
    private var coloredIds = ArrayList<String>()
    // DCIM目录
    private val saveDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath

    // 骨架线画笔
    private val skeletonPaint: Paint = Paint()
    /**
     * Stroke width and colour for outlines of unfilled pieces, and the stroke width for filled
     * ones, in getPolygonPaint.
     */
    var strokeWidth = SizeUtils.dp2px(0.4f).toFloat()
    var skeletonLineColor= Color.rgb(204, 204, 204)
    // 滑动类
    private val mScroller: Scroller by lazy { Scroller(context) }

    // 是否以高度匹配
    private var fitToHeight = false

    // 是否可见
    private var hintVisible = false

    // 填色展示模式：只画骨架线，并按填色顺序绘制已填色拼块
    private var showColored = false

    /**
     * Only registers the surface callback at construction; drawing does not begin until
     * startDrawing.
     */
    init {
        setupSurfaceHolder()
    }

    override fun run() {
        // Re-reads the volatile flag each pass, so stopDrawing ends the loop after the current
        // frame.
        while (drawing) {
            // 为代码段增加状态锁，防止并发处理
            synchronized(this) {
                // Holds this view's monitor for the whole frame, so other code synchronizing on
                // the view waits between frames.
                drawFrame()
            }
        }
    }

    private fun setupSurfaceHolder() {
        surfaceHolder = holder
        surfaceHolder?.let {
            it.addCallback(this)
        }
        // 确保surface view能够获取焦点
        isFocusableInTouchMode = true
    }

    /**
     * 设置拼图数据
     */
    fun setPicture(polygonPicture: PolygonPicture, keepPosition: Boolean) {
        // Without keepPosition the picture is fitted with no margins on any side.
        if (!keepPosition) {
            paddingX = 0
            paddingY = 0
        }
        this.picture = polygonPicture
        this.picture?.polygons?.let {
            for (piece in it) {
                // A later piece with a repeated id replaces the earlier one in the lookup map.
                pieces[piece.id] = piece
                // 骨架
                this.skeletonPaint.color = Color.parseColor("#000000")
                this.skeletonPaint.style = Paint.Style.STROKE
                this.skeletonPaint.strokeWidth = 2f
                this.skeletonPaint.isAntiAlias = true
                this.skeletonPaint.isDither = true
            }
        }
        // A new detector pair is built on every call, replacing the previous listeners.
        scaleDetector =
            ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {

                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    return true
                }

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Multiplies the running factor and clamps it to 1..3; e.g. scale 2.5 with a
                    // factor of 1.4 gives 3.5, stored as 3.
                    scale = Math.min(maxScale, Math.max(scale * detector.scaleFactor, minScale))
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {
                }

            })
        // 拖动
        gestureDetector = GestureDetectorCompat(context, object : GestureDetector.OnGestureListener {
            override fun onShowPress(event: MotionEvent?) {
            }

            override fun onSingleTapUp(event: MotionEvent?): Boolean {
                return true
            }

            override fun onDown(event: MotionEvent?): Boolean {
                return true
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                return true
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent?,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                // The limits depend on the current zoom, so they are recomputed for every scroll
                // event.
                val maxX = getMaxScrollX()
                val maxY = getMaxScrollY()

                // distanceX is the previous position minus the new one, so subtracting it moves
                // the picture with the finger; e.g. offset 500, a drag 80 pixels right (distance
                // −80) and maxX 540 give 580, clamped to 540.
                offsetX = min(max(offsetX - distanceX, -maxX), maxX)
                offsetY = min(max(offsetY - distanceY, -maxY), maxY)
                return true
            }

            override fun onLongPress(event: MotionEvent?) {
            }

        })

        // Consumes every touch; the scale detector sees events only while two or more fingers are
        // down, the gesture detector sees them all.
        setOnTouchListener { _, event ->
            if (event.pointerCount >= 2) {
                scaleDetector?.onTouchEvent(event)
            }
            gestureDetector?.onTouchEvent(event)
            true
        }
        // 显示上次保存的时候颜色过的拼块
        val coloredIdListString = PolySharedPreference.getString("Colored_" + polygonPicture.pictureId, "")
        // The stored value is the JSON list saveColored writes under the same key; an empty or
        // missing entry keeps the current list.
        if (!coloredIdListString.isNullOrEmpty()) {
            coloredIds = Gson().fromJson(coloredIdListString, object : TypeToken<ArrayList<String>>() {}.type)
        }
    }

    // 设置高亮显示的拼块
    fun setCurPolygon(curPolygon: String) {
        // An unknown id clears the current piece, because the map lookup yields null.
        currentPolygon = pieces[curPolygon]
        updatePaints()
        invalidate()
    }

    /**
     * Called from setCurPolygon; the dash width and alpha it copies are the values current at that
     * moment.
     */
    private fun updatePaints() {
        dashPaint.apply {
            style = Paint.Style.STROKE
            color = highlightColor
            strokeWidth = dashWidth
            isAntiAlias = true
        }

        highlightPaint.apply {
            style = Paint.Style.FILL
            color = Color.parseColor(currentPolygon?.fillColor)
            isAntiAlias = true
            // Qualified so it reads the view's animated alpha, not the paint's own alpha property.
            alpha = this@PolygonPuzzleView.alpha
        }

    }
    fun getFinalScale(): Float {
        // Combined factor from picture units to screen pixels: the fit scale times the user zoom.
        return getAdjustScale() * scale
    }

    fun drawFrame() {
        // Covers a stop that lands between run()'s check and this call; run() then exits on its
        // next check.
        if (!drawing) {
            Thread.yield()
            return
        }

        // Skips the frame until the surface exists and is valid, since lockCanvas needs a valid
        // surface.
        if (surfaceHolder == null || surfaceHolder?.surface == null
            || !surfaceHolder!!.surface.isValid
        ) {
            Thread.yield()
            return
        }

        try {
            val startTime = System.currentTimeMillis()
            canvas = holder.lockCanvas()
            // Clears the whole surface each frame, because every shape is redrawn from scratch.
            canvas?.drawColor(Color.WHITE)

            // Recomputed per frame, so a change in the view's size is picked up.
            val adjustScale = getAdjustScale()

            // 画拼图
            val finalScale = adjustScale * scale
            val halfWidth = picture!!.width / 2f
            val halfHeight = picture!!.height / 2f
            // These locals shadow the pan fields: they are half the picture's scaled size,
            // subtracted to centre it, which is why the translate below names the fields
            // explicitly.
            val offsetX = halfWidth * finalScale
            val offsetY = halfHeight * finalScale
            // 画虚线边框
            dashWidth = 10f * scale / maxScale
            // 区域移动
            canvas?.translate(width / 2 + this@PolygonPuzzleView.offsetX, height / 2 + this@PolygonPuzzleView.offsetY)

            // 循环画所有正常块
            picture?.polygons?.let {
                // Every piece is drawn first, filled or outlined by getPolygonPaint; in
                // showColored mode only outlines, so the colouring replay below lands on a bare
                // sketch.
                for (polygon in it) {
                    path.reset()
                    // Same mapping as (p − half) × finalScale used below; e.g. a picture 1000 wide
                    // at finalScale 1.08 puts x = 0 at −540, the left edge of an unpanned
                    // 1080-pixel view.
                    path.moveTo(polygon.points[0].x * finalScale - offsetX, polygon.points[0].y * finalScale - offsetY)
                    for (i in 1 until polygon.points.size) {
                        path.lineTo(polygon.points[i].x * finalScale - offsetX, polygon.points[i].y * finalScale - offsetY)
                    }
                    path.close()
                    canvas?.drawPath(path, getPolygonPaint(polygon, showColored, false))
                }
            }
            // 画骨架
            path.reset()
            // Outlines of all highlighted ids go into one path and are stroked together with the
            // black skeleton paint; ids absent from pieces are skipped.
            highlightIds.forEach {
                pieces[it]?.run {
                    path.moveTo((points[0].x - halfWidth) * finalScale, (points[0].y - halfHeight) * finalScale)
                    for (i in 1 until points.size) {
                        path.lineTo((points[i].x - halfWidth) * finalScale, (points[i].y - halfHeight) * finalScale)
                    }
                    path.lineTo((points[0].x - halfWidth) * finalScale, (points[0].y - halfHeight) * finalScale)
                }
            }
            path.close()
            canvas?.drawPath(path, skeletonPaint)

            // 画虚线正在选择的块
            currentPolygon?.let {
                // The selected piece shows only after startHintAnimation's delay has set
                // hintVisible; it is filled in its own colour at the pulsing alpha, then outlined
                // with moving dashes.
                if (hintVisible) {
                    // A new effect is built each frame because a DashPathEffect's phase is fixed
                    // when it is constructed.
                    dashPaint.pathEffect = DashPathEffect(dashIntervals, dashPhase)
                    highlightPaint.alpha = alpha

                    path.reset()
                    path.moveTo((it.points[0].x - halfWidth) * finalScale, (it.points[0].y - halfHeight) * finalScale)
                    // Iterating all points after moveTo repeats the first point, which only adds a
                    // zero-length segment.
                    it.points.forEach { p ->
                        path.lineTo((p.x - halfWidth) * finalScale, (p.y - halfHeight) * finalScale)
                    }
                    path.close()
                    canvas?.drawPath(path, highlightPaint)
                    canvas?.drawPath(path, dashPaint)
                }
            }

            // Share replay: draws coloredIds[0] through coloredIds[currentShareAnimationProgress]
            // inclusive in full colour, so the progress must stay below coloredIds.size; an
            // out-of-range index throws and the frame ends in the catch block.
            if (showColored && coloredIds.size > 0 && currentShareAnimationProgress >= 0) {
                for (i in 0..currentShareAnimationProgress) {
                    // Also requires every stored id to be present in pieces, or the !! below
                    // throws.
                    val curRealPolygon = pieces[coloredIds[i]]
                    path.reset()
                    path.moveTo((curRealPolygon!!.points[0].x - halfWidth) * finalScale, (curRealPolygon.points[0].y - halfHeight) * finalScale)
                    for (j in 1 until curRealPolygon.points.size) {
                        path.lineTo((curRealPolygon.points[j].x - halfWidth) * finalScale, (curRealPolygon.points[j].y - halfHeight) * finalScale)
                    }
                    path.close()
                    canvas?.drawPath(path, getPolygonPaint(curRealPolygon, false, true))
                }
            }
            // 维持一定帧数
            while (System.currentTimeMillis() - startTime <= TIME_IN_FRAME && drawing) {
                // Yields in a loop rather than sleeping; e.g. a frame drawn in 8 ms spins about 12
                // ms more before it is posted.
                Thread.yield()
            }

        } catch (exception: Exception) {
            // 忽略绘制时的异常
        } finally {
            // Posting happens in finally, so a failed draw still releases the locked canvas.
            try {
                if (canvas != null && surfaceHolder != null) {
                    surfaceHolder?.unlockCanvasAndPost(canvas)
                }
            } catch (ex: Exception) {
                // 忽略解锁画布时的异常
            }

        }
    }

    // 获取某一块中心点相对视图中心的坐标
    fun getPieceCenter(coloredId: String): PointF {
        // An unknown id returns (0, 0), which is the view centre in these coordinates.
        val piece = pieces[coloredId]
        val adjustScale = getAdjustScale()
        val point = PointF()
        if (piece != null) {
            // Centre relative to the view centre, pan included; e.g. centre x 750 in a 1000-wide
            // picture, finalScale 1.08 and offsetX −100 give 250 × 1.08 − 100 = 170.
            point.x =
                (piece.centerPosition!!.x - picture!!.width / 2f) * adjustScale * scale + offsetX
            point.y =
                (piece.centerPosition!!.y - picture!!.height / 2f) * adjustScale * scale + offsetY
        }
        return point
    }

    fun getPieceScreenPosition(coloredId: String): PointF {
        val pieceInPicture = getPieceCenter(coloredId)
        // Adding half the view size turns centre-relative coordinates into view pixels.
        pieceInPicture.x = pieceInPicture.x + (width / 2).toFloat()
        pieceInPicture.y = pieceInPicture.y + (height / 2).toFloat()
        return pieceInPicture
    }


    // 点在这个区域内
    fun isTouchingPiece(x: Float, y : Float, coloredId: String) : Boolean {
        // Moves the touch into the same centre-relative frame as getPieceCenter; e.g. touch (550,
        // 970) in a 1080×1920 view becomes (10, 10), about 14 pixels from a centre at (0, 0),
        // inside the 20-pixel radius.
        val point = PointF(x - width / 2, y - height / 2)
        val pieceCenter = getPieceCenter(coloredId)
        val dis = sqrt(abs((point.x - pieceCenter.x) * (point.x - pieceCenter.x) + (point.y - pieceCenter.y) * (point.y - pieceCenter.y)).toDouble())
        return dis < touchRadius
    }

    /**
     * 填涂颜色
     */
    fun markPieceColored(coloredId: String) {
        // The flag makes getPolygonPaint fill the piece; the list entry fixes its place in the
        // replay order and is added once even if the piece is marked again.
        pieces[coloredId]?.let {
            it.isFilled = true
        }
        if (!coloredIds.contains(coloredId)) {
            coloredIds.add(coloredId)
        }
        invalidate()
    }

    /**
     * 获取初始缩放比例
     */
    private fun getAdjustScale(): Float {

        // Fit to width with paddingX on each side. If the scaled height then exceeds height -
        // 2 * paddingY, fit to height instead with paddingY on both sides. For example, a 1080×1920
        // view with zero padding and a 1000×2000 picture gives 1.08, then 2160 > 1920, so 1920 /
        // 2000 = 0.96.
        var adjustScale = (width - paddingX * 2).toFloat() / picture!!.width
        if (picture!!.height * adjustScale > height - paddingY * 2) {
            adjustScale = (height - paddingY * 2).toFloat() / picture!!.height
            // Read by getMaxScrollX and getMaxScrollY, which call this method first so the flag
            // reflects the current size.
            fitToHeight = true
        }
        return adjustScale
    }

    /**
     * Largest pan distance either way; in width-fit mode, e.g. a 1000-unit picture, fit 1.08,
     * scale 2 and zero padding give 1080 − 540 = 540.
     */
    fun getMaxScrollX(): Float {
        val adjustScale = getAdjustScale()
        // In both branches the limit grows linearly with scale and comes to zero at scale 1, so an
        // unzoomed picture cannot be dragged along that axis.
        return if (fitToHeight) {
            (picture!!.width / 2f * adjustScale * scale + (width - picture!!.width * adjustScale) / 2 * scale) - width / 2
        } else {
            picture!!.width / 2f * adjustScale * scale + paddingX * scale - width / 2
        }
    }

    fun getMaxScrollY(): Float {
        val adjustScale = getAdjustScale()
        return if (fitToHeight) {
            picture!!.height / 2f * adjustScale * scale + paddingY * scale - height / 2
        } else {
            (picture!!.height / 2f * adjustScale * scale + (height - picture!!.height * adjustScale) / 2 * scale) - height / 2
        }
    }

    private fun getPathEffect(): PathEffect {
        return DashPathEffect(dashIntervals, dashPhase)
    }

    /**
     * Returns the shared fillPaint set up for one piece: forceColor always fills with the piece
     * colour, otherwise showLineOnly gives a grey outline, otherwise isFilled chooses fill or
     * outline. The next call rewrites the same object, so the result must be used at once.
     */
    private fun getPolygonPaint(polygon: Polygon, showLineOnly : Boolean, forceColor: Boolean): Paint {
        if (forceColor) {
            fillPaint.color = Color.parseColor(polygon.fillColor)
            fillPaint.style = Paint.Style.FILL_AND_STROKE
            fillPaint.strokeWidth = strokeWidth
        } else {
            if (showLineOnly) {
                fillPaint.color = skeletonLineColor
                fillPaint.style = Paint.Style.STROKE
                fillPaint.strokeWidth = strokeWidth
            } else {
                if (polygon.isFilled) {
                    fillPaint.color = Color.parseColor(polygon.fillColor)
                    fillPaint.style = Paint.Style.FILL_AND_STROKE
                    fillPaint.strokeWidth = strokeWidth
                } else {
                    fillPaint.color = skeletonLineColor
                    fillPaint.style = Paint.Style.STROKE
                    fillPaint.strokeWidth = strokeWidth
                }
            }
        }
        fillPaint.isAntiAlias = true
        fillPaint.isDither = true
        return fillPaint
    }

    /**
     * 滚动到左边
     */
    fun scrollToLeft() {
        // Scroller works in integers, so offsets are multiplied by 100 here and divided by 100 in
        // computeScroll, keeping two decimal places.
        mScroller.forceFinished(true)
        val targetX = -getMaxScrollX()
        // The duration grows with distance; e.g. a 280-pixel move gives 280 / 7 × 1000 / 40 = 1000
        // ms.
        val duration = abs(targetX - offsetX) / 7 * 1000 / 40

        mScroller.startScroll((offsetX * 100).toInt(), (offsetY * 100).toInt(), ((targetX) * 100 - offsetX * 100).toInt(), 0, duration.toInt())
        postInvalidate()
    }

    /**
     * 滚动到右边
     */
    fun scrollToRight() {
        mScroller.forceFinished(true)
        getAdjustScale()
        val maxX = getMaxScrollX()
        val duration = abs(maxX - offsetX) / 7 * 1000 / 40

        // Only the horizontal delta is non-zero, so the vertical pan stays where it is.
        mScroller.startScroll((offsetX * 100).toInt(), (offsetY * 100).toInt(), ((maxX) * 100 - offsetX * 100).toInt(), 0, duration.toInt())
        invalidate()
    }

    /**
     * 滚动到底部
     */
    fun scrollToBottom() {
        mScroller.forceFinished(true)
        val maxY = getMaxScrollY()
        val duration = abs(maxY - offsetY) / 7 * 1000 / 40

        // Only the vertical delta is non-zero, so the horizontal pan stays where it is.
        mScroller.startScroll((offsetX * 100).toInt(), (offsetY * 100).toInt(), 0, ((maxY) * 100 - offsetY * 100).toInt(), duration.toInt())
        postInvalidate()
    }

    /**
     * 滚动到某一块
     */
    fun centerOnPiece(coloredId: String) {
        val piece = pieces[coloredId]
        val adjustScale = getAdjustScale()
        piece?.run {
            // Projects the piece's bounding box into view pixels and scrolls only when some edge
            // lies outside the view.
            if (
                (leftTopPoint.x - picture!!.width / 2f) * adjustScale * scale + offsetX + this@PolygonPuzzleView.width / 2 < 0 ||
                (rightBottomPoint.x - picture!!.width / 2f) * adjustScale * scale + offsetX + this@PolygonPuzzleView.width / 2 > this@PolygonPuzzleView.width ||
                (leftTopPoint.y - picture!!.height / 2f) * adjustScale * scale + offsetY + this@PolygonPuzzleView.height / 2 < 0 ||
                (rightBottomPoint.y - picture!!.height / 2f) * adjustScale * scale + offsetY + this@PolygonPuzzleView.height / 2 > this@PolygonPuzzleView.height) {
                // scrollBy negates its arguments, so passing the piece centre targets an offset of
                // minus that centre, bringing the centre to the middle of the view within the
                // scroll limits.
                scrollBy((centerPosition.x - picture!!.width / 2f) * adjustScale * scale, (centerPosition.y - picture!!.height / 2f) * adjustScale * scale)
            }
        }
    }

    /**
     * 滚动到指定偏移
     */
    fun scrollBy(x: Float, y: Float) {
        mScroller.forceFinished(true)
        val maxX = getMaxScrollX()
        val maxY = getMaxScrollY()
        // Targets are clamped to the scroll limits before the scroller starts; e.g. x = 700 with
        // maxX 540 targets −540.
        val startLeft = min(max(-x, -maxX), maxX)
        val startTop = min(max(-y, -maxY), maxY)

        // No duration is passed, so the Scroller's default applies.
        mScroller.startScroll((offsetX * 100).toInt(), (offsetY * 100).toInt(), ((startLeft - offsetX) * 100).toInt(), ((startTop - offsetY) * 100).toInt())
        postInvalidate()
    }

    /**
     * 停止滚动
     */
    fun stopScroll() {
        mScroller.forceFinished(true)
    }

    override fun computeScroll() {
        super.computeScroll()
        // While the scroller is still moving, copies its position back into the pan fields,
        // dividing out the factor of 100 used at start.
        if (mScroller.computeScrollOffset()) {
            offsetX = mScroller.currX / 100f
            offsetY = mScroller.currY / 100f
            invalidate()
        }
    }

    fun startHintAnimation() {
        // Cancelling first means a repeated call restarts the delay instead of stacking
        // animations.
        scaleAnimator.cancel()
        alphaAnimator.cancel()
        if (!PolySharedPreference.showHint) {
            return
        }
        // Hidden during the delay even if a previous hint was showing.
        hintVisible = false
        if (hintDisposable != null && !hintDisposable!!.isDisposed) {
            hintDisposable?.dispose()
        }
        // Delay in seconds from the app config, 5 when absent.
        val showHintPeriod = AppConfigManager.getConfig()?.ui_params_config?.showHintPeriod ?: 5
        hintDisposable = Observable.timer(showHintPeriod * 1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    hintVisible = true
                    scaleAnimator.apply {
                        duration = hintDuration
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.RESTART
                        interpolator = LinearInterpolator()
                        // Listeners are removed before adding, because the same animator objects
                        // are reused across calls.
                        removeAllUpdateListeners()
                        addUpdateListener {
                            dashPhase = it.animatedValue as Float // 从 0 到 315
                            invalidate()
                        }
                    }.start()

                    alphaAnimator.apply {
                        duration = alphaDuration
                        repeatCount = ValueAnimator.INFINITE
                        // REVERSE makes alpha fade out and back in, 500 ms each way.
                        repeatMode = ValueAnimator.REVERSE
                        interpolator = LinearInterpolator()
                        removeAllUpdateListeners()
                        addUpdateListener {
                            alpha = it.animatedValue as Int
                            invalidate()
                        }
                    }.start()
                }
    }

    /**
     * 缩放到合适区域
     */
    fun zoomToPiece() {
        if (!PolySharedPreference.autoZoomOutSwitch) {
            return
        }
        // Without a current piece the 10000 defaults put the area far above minArea, so no zoom
        // happens.
        val width = currentPolygon?.width ?: 10000f
        val height = currentPolygon?.height ?: 10000f
        var zoom = 0f
        val finalWidth = width * getFinalScale()
        val finalHeight = height * getFinalScale()
        // Sizes are in screen pixels; e.g. a piece 3 by 20 units at final scale 2 is 6 by 40 = 240
        // < 300 with width 6 < 60, so zoom = 60 / 6 = 10.
        if (finalWidth * finalHeight < minArea && finalWidth <= finalHeight && finalWidth < minSide) {
            // 宽不够，往宽了放大
            zoom = minSide / finalWidth
        } else if (finalWidth * finalHeight < minArea && finalWidth > finalHeight && finalHeight < minSide) {
            zoom = minSide / finalHeight
        }
        if (zoom != 0f) {
            // The zoom replaces scale rather than multiplying it, then is capped at 3; the example
            // above ends at scale 3.
            scale = zoom
            scale = min(scale, maxScale)
            invalidate()
        }

    }
    fun clearSelection() {
        // Disposing the timer keeps a pending hint from turning visible after the selection is
        // cleared.
        if (hintDisposable != null && !hintDisposable!!.isDisposed) {
            hintDisposable?.dispose()
        }
        hintVisible = false
        currentPolygon = null
        alphaAnimator.cancel()
        scaleAnimator.cancel()
        invalidate()
    }
    /**
     * 高亮显示附近的block
     */
    private var hintActive = false
    /**
     * Computes squared centre distances from the given piece to every piece, sorts ids by them,
     * and adds the unfilled ones among the ten nearest to highlightIds, followed by the given id;
     * entries accumulate across calls until clearHighlights. The id must exist in pieces whenever
     * pieces is non-empty, or the !! throws.
     */
    fun highlightNearbyPieces(curId : String) {
        hintActive = true
        val curPolygon = pieces[curId]
        val polygonIds = ArrayList(pieces.keys)
        val distances = ArrayList<Double>()

        for (i in 0 until pieces.size) {
            val connectedPiece = pieces[polygonIds[i]]!!
            distances.add((curPolygon!!.centerPosition.x - connectedPiece.centerPosition.x).toDouble().pow(2.0) + (curPolygon.centerPosition.y - connectedPiece.centerPosition.y).toDouble().pow(2.0))
        }
        // Exchange sort on the parallel lists: after pass i the smallest remaining distance sits
        // at i, so both lists end up ascending, at O(n²) cost in the number of pieces.
        for (i in polygonIds.indices) {
            for (j in i until polygonIds.size) {
                if (distances[i] > distances[j]) {
                    val tempDistance = distances[i]
                    distances[i] = distances[j]
                    distances[j] = tempDistance

                    val tempId = polygonIds[i]
                    polygonIds[i] = polygonIds[j]
                    polygonIds[j] = tempId
                }
            }
        }

        // The given piece has distance zero, so it takes one of the ten places.
        for (i in 0 until min(10, polygonIds.size)) {
            val nearbyPiece = pieces[polygonIds[i]]!!
            if (!nearbyPiece.isFilled) {
                highlightIds.add(polygonIds[i])
            }
        }
        if (curPolygon != null) {
            highlightIds.add(curPolygon.id ?: "")
        }
        invalidate()
    }

    fun clearHighlights() {
        highlightIds.clear()
        hintActive = false
        invalidate()
    }
    /**
     * 保存颜色
     */
    fun saveColored() {
        // An empty list is not written, so any saved entry is left in place.
        if (coloredIds.isNotEmpty()) {
            val coloredIdListString = Gson().toJson(coloredIds)
            PolySharedPreference.putString("Colored_" + picture?.pictureId!!, coloredIdListString)
        }
    }
    // 分享
    fun animateAndShare() {
        // Steps are sized so about 60 iterations bring scale back to 1 and the pan back to 0; at
        // scale 1 no step runs and sharing begins at once.
        val scaleStep = (scale - 1) / 60f
        val offsetXStep = offsetX / 60f
        val offsetYStep = offsetY / 60f
        val runnable = object : Runnable {
            override fun run() {
                while (scale > 1f) {
                    offsetX -= offsetXStep
                    offsetY -= offsetYStep
                    scale -= scaleStep
                    postInvalidate()
                    // About 5 ms per step, roughly 300 ms for the whole zoom-out, while the
                    // drawing thread renders the intermediate values.
                    Thread.sleep(5)
                }
                // Runs on this worker thread and needs the view's context to be an Activity, or
                // the cast throws.
                ShareActivity.start(context as Activity, PolygonSvgUtils.getColorFilePath(picture?.pictureId))
                // Joins the drawing thread from this worker, so the surface stops updating after
                // ShareActivity.start is called.
                this@PolygonPuzzleView.stopDrawing()
            }
        }
        val thread = Thread(runnable)
        thread.start()
    }

    /**
     * 结束线程绘制
     */
    fun stopDrawing() {
        // Clearing the flag first lets run() leave its loop so join can return; an interrupt while
        // waiting is ignored.
        drawing = false
        try {
            surfaceThread?.join()
        } catch (e: InterruptedException) {

        }
    }

    /**
     * 开始绘制
     */
    fun startDrawing() {
        // surface绘制
        drawing = true
        // Each call creates and starts a new thread whose body is run(); stopDrawing joins only
        // the thread stored here.
        surfaceThread = Thread(this)
        surfaceThread?.start()
    }

    /**
     * Left empty: drawing is driven by startDrawing and stopDrawing, and drawFrame checks surface
     * validity itself.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }
}
