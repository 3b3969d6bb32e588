/*
 * Draws a PolygonPicture's polygons centred in the view, with pinch zoom, drag panning, a dashed
 * highlight on a selected polygon and a timed share animation that fills coloured polygons one by
 * one; it also renders the colouring order into PNG frames and encodes them into a video.
 * initPolygonPicture must run first: it fills polygonsById, installs the gesture handlers, loads
 * the coloured-id order from preferences and subscribes the sampled subject that turns gesture
 * events into invalidate calls on the main thread. onDraw, getMaxScrollX/Y and getFinalScale all
 * build on getAdjustScale times the user zoom, so they share fitByHeight, scale and the offsets.
 * exportVideo returns an Observable whose subscription renders frames on a five-thread pool and
 * counts finished files on the main thread before it starts the encode.
 */
package com.telnolor.puzzle.ui.widget

import VideoHandle.EpEditor
import VideoHandle.OnEditorListener
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.os.Environment
import android.support.v4.view.GestureDetectorCompat
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Scroller
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SizeUtils
import com.elbissnip.libutilcode.AssetUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.model.Polygon
import com.telnolor.puzzle.model.PolygonPicture
import com.telnolor.puzzle.PolySharedPreference
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PolygonView : View {

    /**
     * Gson cannot see a generic type at runtime, so this subclass captures ArrayList<String> and
     * lets fromJson build a list of ids.
     */
    private class StringListTypeToken : TypeToken<ArrayList<String>>()

    /**
     * Holds the interval subscription from startShareAnimation; it is disposed either by the
     * interval itself once every coloured id has been shown, or by stopShareAnimation.
     */
    var timeDisposable: Disposable? = null

    /**
     * Set to true by getAdjustScale when the height is the limiting side; getMaxScrollX/Y read it
     * to choose their formula.
     */
    private var fitByHeight = false

    /**
     * True while the share animation runs; onDraw then strokes every base polygon as a skeleton
     * and draws the coloured polygons over it.
     */
    private var animating = false
    /**
     * Must be true, together with a non-null selectedPolygon, for onDraw to draw the selection
     * fill and dashed outline.
     */
    private var highlightSelected = false

    /**
     * 分享动画进度，用于渲染已完成的Polygon.
     */
    var currentShareAnimationProgress: Int = 0

    /**
     * Line width in pixels for 0.4dp; every polygonPaint variant and skeletonPaint use it.
     */
    var strokeWidth = SizeUtils.dp2px(0.4f).toFloat()

    var skeletonLineColor = Color.rgb(204, 204, 204)

    /**
     * Gesture callbacks push values here instead of calling invalidate directly; the subscription
     * made in initPolygonPicture throttles them.
     */
    var invalidatePublishSubject: PublishSubject<Int> = PublishSubject.create()

    var disposableSubject: Disposable? = null

    private val sizeLimitLarge = 300f
    private val sizeLimitSmall = 60f

    /**
     * Pixels left free in export frames, split over both sides: a 640 frame fits the picture into
     * 620, so 10 px remain at each edge.
     */
    private val padding = 20

    // 缩放系数
    private val maxScale = 3.0f
    private val minScale = 1.0f
    /**
     * User zoom factor, kept within minScale..maxScale by onScale and multiplied onto the fit
     * scale everywhere.
     */
    private var scale = minScale

    /**
     * Space kept on each side when fitting the picture to the view; both margins become 0 when
     * initPolygonPicture gets returnScale = false.
     */
    private var horizontalMargin: Int = SizeUtils.dp2px(50f)
    private var verticalMargin: Int = SizeUtils.dp2px(100f)

    /**
     * Id lookup filled in initPolygonPicture; the share animation and export dereference it with
     * !!, so every id in coloredPolygonIds must be present here.
     */
    private var polygonsById = HashMap<String, Polygon>()

    /**
     * One Path reused for every figure in onDraw; each drawing step resets it before building its
     * shape.
     */
    private val path = Path()
    private val polygonPaint = Paint()
    private val skeletonPaint = Paint()
    private var selectionFillPaint = Paint()
    private val selectionStrokePaint = Paint()

    /**
     * Dash pattern for the selection outline: 30 px drawn, then 15 px gap.
     */
    private val dashIntervals = floatArrayOf(30.0f, 15.0f)

    private var dashPhase: Float = 0.0f

    private val highlightColor: Int = Color.parseColor("#7cfc00")
    private var highlightStrokeWidth: Float = 10.0f

    private val longDurationMs: Long = 3500L
    private val shortDurationMs: Long = 500L

    /**
     * Alpha for the selection fill, applied both in updateSelectionPaint and on every draw.
     */
    private var highlightAlpha: Int = 0xff

    private var angleAnimator = ValueAnimator.ofFloat(0.0f, 315.0f)
    private var fadeAnimator = ValueAnimator.ofInt(0xff, 0x00)

    /**
     * Ids whose outlines onDraw draws in black, all joined into a single path.
     */
    private var filledPolygonIds = ArrayList<String>()

    /**
     * The order in which polygons were coloured; it drives both the share animation and the
     * exported frames.
     */
    private var coloredPolygonIds = ArrayList<String>()

    /**
     * Frames are written here as pic<n>.png; export deletes the folder first so frames from an
     * earlier run cannot join the new video.
     */
    private val tempDir = TelnolorApplication.appContext.filesDir.path + File.separator + "temp"

    // ShareActivity's videoFile (polygisaw/temp.mp4) is shared and downloaded from here
    private val exportDir: String =
            Environment.getExternalStorageDirectory().path + File.separator + "polygisaw"

    private val borderPaint: Paint = Paint()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * 偏移量
     */
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * Must be set by initPolygonPicture before onDraw, the scroll limits or an export run, since
     * they dereference it with !!.
     */
    private var polygonPicture: PolygonPicture? = null

    private var scaleDetector: ScaleGestureDetector? = null

    private var gestureDetector: GestureDetectorCompat? = null

    private var selectedPolygon: Polygon? = null

    private val mScroller: Scroller by lazy {
        Scroller(context)
    }

    /**
     * Sets up the picture, gestures and saved colouring order.
     */
    fun initPolygonPicture(polygonPicture: PolygonPicture, returnScale: Boolean) {
        // sample(2 ms) passes on at most the latest value of each 2 ms window, so a burst of
        // gesture events leads to at most one invalidate per window, and that call happens on the
        // main thread.
        disposableSubject = invalidatePublishSubject.subscribeOn(Schedulers.newThread())
                .sample(2, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    invalidate()
                }

        // Without margins the picture touches the view edges on its fitted side.
        if (!returnScale) {
            horizontalMargin = 0
            verticalMargin = 0
        }

        this.polygonPicture = polygonPicture
        polygonPicture.polygons?.forEach {
            polygonsById[it.id] = it

            // These border settings are written once per polygon with the same values; if polygons
            // is null or empty, borderPaint keeps its default settings.
            borderPaint.color = Color.parseColor("#000000")
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = 2f
            borderPaint.isAntiAlias = true
            borderPaint.isDither = true
        }

        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleFactor = detector.scaleFactor
                // Clamps the zoom, e.g. scale 2.8 with factor 1.2 gives 3.36, which is clamped to
                // 3.0.
                scale = Math.min(maxScale, Math.max(scale * scaleFactor, minScale))

                Log.e("PolygonDebug", "onScale")
                invalidatePublishSubject.onNext(1)
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector?) {
            }
        })

        gestureDetector = GestureDetectorCompat(context, object : GestureDetector.OnGestureListener {
            override fun onShowPress(e: MotionEvent?) {
            }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                return true
            }

            override fun onDown(e: MotionEvent?): Boolean {
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                val xLimit = getMaxScrollX()
                val yLimit = getMaxScrollY()

                // distanceX is the previous position minus the current one, so subtracting it
                // moves the picture with the finger; the result stays within ±limit.
                offsetX = Math.min(Math.max(offsetX - distanceX, -xLimit), xLimit)
                offsetY = Math.min(Math.max(offsetY - distanceY, -yLimit), yLimit)

                Log.e("PolygonDebug", "onScroll")
                invalidatePublishSubject.onNext(1)
                return true
            }

            override fun onLongPress(e: MotionEvent?) {
            }

        })

        setOnTouchListener { _, event ->
            if (event.pointerCount >= 2) {
                scaleDetector?.onTouchEvent(event)
            }

            gestureDetector?.onTouchEvent(event)
            true
        }

        // An empty or missing value leaves coloredPolygonIds as the empty list.
        val coloredPolygonsJson = PolySharedPreference.getString("Colored_" + polygonPicture.pictureId, "")
        if (!coloredPolygonsJson.isNullOrEmpty()) {
            coloredPolygonIds = Gson().fromJson(coloredPolygonsJson, StringListTypeToken().type)
        }
    }

    /**
     * An id that is not in polygonsById makes selectedPolygon null, so onDraw skips the highlight.
     */
    fun setCurPolygon(curPolygon: String) {
        selectedPolygon = polygonsById[curPolygon]
        updateSelectionPaint()
        invalidate()
    }

    /**
     * The fill takes the selected polygon's own fillColor at highlightAlpha; the stroke takes
     * highlightColor and the current highlightStrokeWidth.
     */
    private fun updateSelectionPaint() {
        selectionStrokePaint.style = Paint.Style.STROKE
        selectionStrokePaint.color = highlightColor
        selectionStrokePaint.strokeWidth = highlightStrokeWidth
        selectionStrokePaint.isAntiAlias = true

        selectionFillPaint.style = Paint.Style.FILL
        selectionFillPaint.color = Color.parseColor(selectedPolygon?.fillColor)
        selectionFillPaint.isAntiAlias = true
        selectionFillPaint.alpha = highlightAlpha
    }

    /**
     * Layers, each covering the ones before it: base polygons, the combined black outline of
     * filled ids, the selection highlight, then the share-animation overlay.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val time = System.currentTimeMillis()
        // Fit scale times user zoom, e.g. a fit of 2 and a zoom of 1.5 map picture units to 3 px.
        var itemScale = getAdjustScale() * scale

        val halfWidth = polygonPicture!!.width / 2f
        val halfHeight = polygonPicture!!.height / 2f

        // Subtracting half the scaled picture size centres the picture on the origin; the
        // translate below then moves the origin to the view centre plus the pan offset.
        val xOffset = halfWidth * itemScale
        val yOffset = halfHeight * itemScale

        // Ranges from 10/3 px at zoom 1 to 10 px at zoom 3; selectionStrokePaint only picks up the
        // value when updateSelectionPaint runs.
        highlightStrokeWidth = (10 * scale) / maxScale
        canvas?.translate(width / 2 + offsetX, height / 2 + offsetY)

        polygonPicture?.polygons?.forEach {
            path.reset()
            // Each polygon needs at least one point, since points[0] is read directly.
            path.moveTo(it.points[0].x * itemScale - xOffset, it.points[0].y * itemScale - yOffset)
            for (i in 1 until it.points.size) {
                path.lineTo(it.points[i].x * itemScale - xOffset, it.points[i].y * itemScale - yOffset)
            }
            path.close()

            // While animating, the skeleton flag is true, so every base polygon is drawn as a grey
            // stroke and the overlay shows the progress.
            canvas?.drawPath(path, getPolygonPaint(it, animating, false))
        }

        path.reset()

        //绘制轮廓线
        filledPolygonIds.forEach {
            val p = polygonsById[it]

            p?.let {
                path.moveTo((p.points[0].x - halfWidth) * itemScale, (p.points[0].y - halfHeight) * itemScale)

                for (i in 1 until p.points.size) {
                    path.lineTo((p.points[i].x - halfWidth) * itemScale, (p.points[i].y - halfHeight) * itemScale)
                }

                path.lineTo((p.points[0].x - halfWidth) * itemScale, (p.points[0].y - halfHeight) * itemScale)
            }
        }

        path.close()
        canvas?.drawPath(path, borderPaint)

        Log.e("PolygonDebug0", (System.currentTimeMillis() - time).toString())

        //绘制选中多边形填充
        if (selectedPolygon != null && highlightSelected) {
            selectionStrokePaint.pathEffect = DashPathEffect(dashIntervals, dashPhase)
            selectionFillPaint.alpha = highlightAlpha

            path.reset()
            path.moveTo((selectedPolygon!!.points[0].x - halfWidth) * itemScale, (selectedPolygon!!.points[0].y - halfHeight) * itemScale)
            selectedPolygon!!.points.forEach {
                path.lineTo((it.x - halfWidth) * itemScale, (it.y - halfHeight) * itemScale)
            }
            path.close()

            canvas?.drawPath(path, selectionFillPaint)
            canvas?.drawPath(path, selectionStrokePaint)
        }

        //分享动画
        if (animating && coloredPolygonIds.size > 0 && currentShareAnimationProgress >= 0) {
            for (i in 0..currentShareAnimationProgress) {
                val p = polygonsById[coloredPolygonIds[i]]!!
                path.reset()
                path.moveTo((p.points[0].x - halfWidth) * itemScale, (p.points[0].y - halfHeight) * itemScale)
                for (j in 1 until p.points.size) {
                    path.lineTo((p.points[j].x - halfWidth) * itemScale, (p.points[j].y - halfHeight) * itemScale)
                }
                path.close()
                canvas?.drawPath(path, getPolygonPaint(p, false, true))
            }
        }
        Log.e("PolygonDebug1", (System.currentTimeMillis() - time).toString())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Fits by width first; if the resulting height is too tall, it fits by height instead.
     * Example: width 1080 with horizontalMargin 150 gives 780; a 400×800 picture gives 1.95, and
     * 1.95×800 = 1560 exceeds 1920 − 2×300 = 1320, so the result is 1320/800 = 1.65 and
     * fitByHeight becomes true.
     */
    private fun getAdjustScale(): Float {
        val maxWidth = width - (2 * horizontalMargin)
        var adjustScale = maxWidth.toFloat() / polygonPicture!!.width
        if (adjustScale * polygonPicture!!.height > (height - 2 * verticalMargin)) {
            adjustScale = (height - 2 * verticalMargin).toFloat() / polygonPicture!!.height
            fitByHeight = true
        }

        return adjustScale
    }

    /**
     * 获取x轴滚动上限(left 或 right)
     */
    fun getMaxScrollX(): Float {
        val adjustScale = getAdjustScale()
        return if (fitByHeight) {
            polygonPicture!!.width / 2f * adjustScale * scale + (width - polygonPicture!!.width * adjustScale) / 2f * scale - width / 2
        } else {
            polygonPicture!!.width / 2 * adjustScale * scale + horizontalMargin * scale - width / 2
        }
    }

    /**
     * 获取y轴滚动上限(top 或 bottom)
     */
    fun getMaxScrollY(): Float {
        val adjustScale = getAdjustScale()
        return if (fitByHeight) {
            polygonPicture!!.height / 2 * adjustScale * scale + verticalMargin * scale - height / 2
        } else {
            polygonPicture!!.height / 2f * adjustScale * scale + (height - polygonPicture!!.height * adjustScale) / 2f * scale - height / 2
        }
    }

    private fun getPathEffect() : PathEffect{
        return DashPathEffect(dashIntervals, dashPhase)
    }

    /**
     * filled wins over skeleton, and skeleton wins over the polygon's own isFilled. The single
     * shared polygonPaint is returned, so a caller must draw before the next call changes it.
     */
    private fun getPolygonPaint(polygon: Polygon, skeleton: Boolean, filled: Boolean): Paint {
        if (filled) {
            polygonPaint.color = Color.parseColor(polygon.fillColor)
            polygonPaint.style = Paint.Style.FILL_AND_STROKE
            polygonPaint.strokeWidth = strokeWidth
        } else {
            if (skeleton) {
                polygonPaint.color = skeletonLineColor
                polygonPaint.style = Paint.Style.STROKE
                polygonPaint.strokeWidth = strokeWidth
            } else {
                if (polygon.isFilled) {
                    polygonPaint.color = Color.parseColor(polygon.fillColor)
                    polygonPaint.style = Paint.Style.FILL_AND_STROKE
                    polygonPaint.strokeWidth = strokeWidth
                } else {
                    polygonPaint.color = skeletonLineColor
                    polygonPaint.style = Paint.Style.STROKE
                    polygonPaint.strokeWidth = strokeWidth
                }
            }
        }

        polygonPaint.isAntiAlias = true
        polygonPaint.isDither = true
        return polygonPaint
    }

    /**
     * Only the export path calls this, so skeletonPaint is set up just for the video frames.
     */
    private fun initSkeletonPaint() {
        skeletonPaint.color = skeletonLineColor //自定义颜色
        skeletonPaint.style = Paint.Style.STROKE
        skeletonPaint.strokeWidth = strokeWidth//线条宽度
        skeletonPaint.isAntiAlias = true
        skeletonPaint.isDither = true
    }

    /**
     * Scroller positions are divided by 100 to get pixel offsets.
     */
    override fun computeScroll() {
        super.computeScroll()

        if (mScroller.computeScrollOffset()) {
            offsetX = mScroller.currX / 100f
            offsetY = mScroller.currY / 100f

            invalidate()
        }
    }

    /**
     * The factor that maps picture units to view pixels, the same one onDraw uses as itemScale.
     */
    fun getFinalScale(): Float {
        return getAdjustScale() * scale
    }

    /**
     * The touch listener stays attached, but it calls the detectors through ?., so after this,
     * touches do nothing except get consumed.
     */
    fun release() {
        scaleDetector = null
        gestureDetector = null
        isEnabled = false
    }

    /**
     * Each subscription runs a full export: it deletes the frames, renders them again and encodes.
     * It emits true when the encode succeeds and an error when it fails.
     */
    fun exportVideo(): Observable<Boolean> {
        return Observable.create(VideoExportSubscriber())
    }

    private inner class VideoExportSubscriber : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            initSkeletonPaint()

            FileUtils.deleteDir(tempDir)
            FileUtils.createOrExistsDir(exportDir)

            // This logo is saved as 20 frames that close the video.
            val logo = AssetUtils.getBitmap(context, "telnolor_log.png")

            // Frames finish out of order, but each file name carries its index, so the encoder
            // still reads them in sequence.
            val fixedThreadPool = Executors.newFixedThreadPool(5)
            var progress = 0

            // Thins long colouring orders. Example: with 300 ids the step is 4, so indices 0, 4,
            // …, 296 (75 ids) plus the last id (299) give 76 frames; with 120 ids the step is 3,
            // which gives 40 + 1 = 41 frames.
            var step = 2
            val targetIds: ArrayList<String> = ArrayList()

            if (coloredPolygonIds.size < 100) {
                step = 1
            } else if (coloredPolygonIds.size < 250) {
                step = 3
            } else {
                step = 4
            }

            if (step > 1) {
                for (i in 0 until coloredPolygonIds.size) {
                    // Excluding the last index keeps it from being added twice when it is a
                    // multiple of step; an empty list takes the step-1 branch, so last() is never
                    // reached with no ids.
                    if (i % step == 0 && i < coloredPolygonIds.size - 1) {
                        targetIds.add(coloredPolygonIds[i])
                    }
                }
                targetIds.add(coloredPolygonIds.last())
            } else {
                targetIds.addAll(coloredPolygonIds)
            }

            // File layout for n = targetIds.size: pic0..pic(n-1) are progress frames,
            // pic(n)..pic(n+9) are copies of the last frame (none when n is 0), and the 20 logo
            // frames follow. The image2 input stops at the first missing number, so the numbers
            // must run without gaps from 0.
            val lastFrameCopies = if (targetIds.isEmpty()) 0 else 10
            for (i in 0 until 20) {
                fixedThreadPool.execute {
                    saveBitmap(logo, "pic" + (i+targetIds.size + lastFrameCopies))

                    post {
                        // progress is only changed inside post, on the main thread, so the counter
                        // is never updated from two threads. Whichever task posts last reaches the
                        // frame count and starts the encode, which is why both task kinds carry the
                        // same check.
                        progress++
                        if (progress >= targetIds.size + 20 + lastFrameCopies) {
                            // The encode only runs if the frame folder still exists.
                            if (File(tempDir).exists()) {
                                val mp4Path = exportDir + File.separator + "temp.mp4"

                                // Reads pic0.png onward in order and writes a 640×640 mpeg4 file
                                // with nearest-neighbour scaling at top quality to polygisaw/temp.mp4.
                                val command = "-f image2 -start_number 0 -i ${tempDir}/" + "pic" + "%000d.png -vf scale=640:640:flags=neighbor -vcodec mpeg4 -q:v 1 $mp4Path"
                                // The encoder's outcome is passed to the emitter: success emits
                                // true, failure emits an error; progress reports are ignored.
                                EpEditor.execCmd(command, 10L, object : OnEditorListener {
                                    override fun onSuccess() {
                                        emitter.onNext(true)
                                    }

                                    override fun onFailure() {
                                        emitter.onError(Throwable())
                                    }

                                    override fun onProgress(progress: Float) {}
                                })
                            }
                        }
                    }
                }
            }

            targetIds.forEach {
                // Each task creates its own Path, Paint and 640×640 bitmap because tasks run in
                // parallel; the shared path field is not touched here.
                fixedThreadPool.execute {
                    val path = Path()
                    val paint = Paint()

                    paint.style = Paint.Style.FILL_AND_STROKE
                    paint.strokeWidth = 0.6f
                    paint.isAntiAlias = true
                    paint.isDither = true

                    val bitmap: Bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.WHITE)

                    // Fits the whole picture into the padded frame, e.g. 400×200 gives
                    // min(620/400, 620/200) = 1.55.
                    val adjScale = Math.min((bitmap.width - padding).toFloat() / polygonPicture!!.width, (bitmap.height - padding).toFloat() / polygonPicture!!.height)
                    canvas!!.translate(bitmap.width / 2f, bitmap.height / 2f)
                    polygonPicture?.polygons?.forEach {
                        path.reset()
                        path.moveTo((it.points[0].x - polygonPicture!!.width / 2f) * adjScale,
                                (it.points[0].y - polygonPicture!!.height / 2f) * adjScale
                        )
                        for (i in 1 until it.points.size) {
                            path.lineTo((it.points[i].x - polygonPicture!!.width / 2f) * adjScale,
                                    (it.points[i].y - polygonPicture!!.height / 2f) * adjScale
                            )
                        }
                        path.close()

                        // Every frame first draws all polygons as grey skeleton strokes.
                        canvas!!.drawPath(path, skeletonPaint)
                    }

                    // The frame number is the id's position in targetIds; with duplicate ids,
                    // indexOf returns the first position.
                    val i = targetIds.indexOf(it)
                    // For frame i, targetIds[i] is coloredPolygonIds[i×step], so all ids up to
                    // that source index are filled. Example: step 4 and i = 3 fill indices 0..12,
                    // which is 13 polygons.
                    if (i < targetIds.size - 1) {
                        for (j in 0..i * step) {
                            path.reset()
                            val p = polygonsById[coloredPolygonIds[j]]!!
                            path.moveTo((p.points[0].x - polygonPicture!!.width / 2f) * adjScale,
                                    (p.points[0].y - polygonPicture!!.height / 2f) * adjScale
                            )
                            for (k in 1 until p.points.size) {
                                path.lineTo((p.points[k].x - polygonPicture!!.width / 2f) * adjScale,
                                        (p.points[k].y - polygonPicture!!.height / 2f) * adjScale
                                )
                            }
                            path.close()

                            paint.color = Color.parseColor(p.fillColor)
                            canvas!!.drawPath(path, paint)
                        }
                    } else {
                        // The last frame fills every coloured polygon, including those skipped by
                        // thinning.
                        coloredPolygonIds.forEach {
                            path.reset()
                            val p = polygonsById[it]!!
                            path.moveTo((p.points[0].x - polygonPicture!!.width / 2f) * adjScale,
                                    (p.points[0].y - polygonPicture!!.height / 2f) * adjScale
                            )
                            for (i in 1 until p.points.size) {
                                path.lineTo((p.points[i].x - polygonPicture!!.width / 2f) * adjScale,
                                        (p.points[i].y - polygonPicture!!.height / 2f) * adjScale
                                )
                            }
                            path.close()

                            paint.color = Color.parseColor(p.fillColor)
                            canvas!!.drawPath(path, paint)

                        }
                    }

                    saveBitmap(bitmap, "pic" + i)
                    bitmap.recycle()

                    // 最后一帧复制多份，使视频结尾停留
                    if (i >= targetIds.size - 1) {
                        val pic = tempDir + File.separator + "pic" + i + ".png"
                        if (FileUtils.isFileExists(pic)) {
                            for (j in 0 until lastFrameCopies) {
                                FileUtils.copyFile(pic, tempDir + File.separator + "pic" + (i + j + 1) + ".png")
                                post {
                                    progress++
                                }
                            }
                        }
                    }

                    // Counts this frame; the task that brings the total to targetIds.size + 20 +
                    // lastFrameCopies starts the encode.
                    post {
                        progress++
                        Log.e("PolygonDebug", (targetIds.size + 20 + lastFrameCopies).toString() + "   " + progress)
                        if (progress >= targetIds.size + 20 + lastFrameCopies) {
                            if (File(tempDir).exists()) {
                                val mp4Path = exportDir + File.separator + "temp.mp4"

                                val command = "-f image2 -start_number 0 -i ${tempDir}/" + "pic" + "%000d.png -vf scale=640:640:flags=neighbor -vcodec mpeg4 -q:v 1 $mp4Path"
                                EpEditor.execCmd(command, 10L, object : OnEditorListener {
                                    override fun onSuccess() {
                                        emitter.onNext(true)
                                    }

                                            override fun onFailure() {
                                                emitter.onError(Throwable())
                                            }

                                            override fun onProgress(progress: Float) {}
                                        })
                            }
                        }
                    }
                }
            }
            // the queued frame tasks still run; the threads end with the last of them
            fixedThreadPool.shutdown()
        }
    }

    /**
     * Recreates tempDir on every call because export deletes it at the start; the quality value
     * has no effect for PNG.
     */
    private fun saveBitmap(b: Bitmap, bitName: String) {
        FileUtils.createOrExistsDir(tempDir)
        val fileName = "$tempDir${File.separator}$bitName.png"
        val fos = FileOutputStream(fileName)
        b.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()
    }

    /**
     * Interval emits 0, 1, 2, … every 20 ms. Each tick below the list size becomes the drawn
     * progress, and the first tick at or past the size disposes the subscription. Example: 50 ids
     * take ticks 0..49, about one second. animating stays true afterwards, so the full overlay
     * keeps showing until stopShareAnimation runs.
     */
    fun startShareAnimation() {
        currentShareAnimationProgress = 0
        timeDisposable = Observable.interval(20, TimeUnit.MILLISECONDS)
                .subscribe {
                    animating = true
                    if (it < coloredPolygonIds.size) {
                        currentShareAnimationProgress = it.toInt()
                        post {
                            invalidate()
                        }
                    } else if (timeDisposable != null && timeDisposable?.isDisposed != true) {
                        timeDisposable?.dispose()
                    }
                }
    }

    /**
     * Resets progress and the overlay flag, then cancels the interval if it is still active.
     */
    fun stopShareAnimation() {
        currentShareAnimationProgress = 0
        animating = false
        if (timeDisposable != null && timeDisposable?.isDisposed != true) {
            timeDisposable?.dispose()
        }
    }
}
