/*
 * Draws a polygon scaled to fit and centered in the view, with a faint shadow copy shifted a few
 * pixels below it, and runs up to two animations on it. When setPolygon gets a positive scale, the
 * first onSizeChanged starts a 100 ms pop. The pop grows the layout params toward the polygon's
 * size times that scale, keeps the view centered horizontally and lifts it. Views made with the
 * one-argument constructor also own a shine animator, started by runEntranceAnimation, that sweeps
 * a white gradient across the shared paint and removes the view from its parent when it ends.
 * setPolygon must run before the first draw, because onDraw dereferences the polygon.
 */
package com.telnolor.puzzle.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import com.blankj.utilcode.util.SizeUtils
import com.telnolor.puzzle.model.Polygon

class PolygonChipNew : View, ValueAnimator.AnimatorUpdateListener {
    private var polygon: Polygon? = null//画什么多边形
    private var offsetX = 0f
    private var offsetY = 0f
    private var horizontalPadding = 0
    private var verticalPadding = 0
    /**
     * Created only by the one-argument constructor; with the other constructors it stays null and
     * runEntranceAnimation does nothing.
     */
    private var animator: ValueAnimator? = null
    private var animationStarted = false
    private var hasShadow = false
    /**
     * Pixel gap added to both animated dimensions; half of it, 8 / 2 = 4 px in integer math, is
     * the shadow's downward offset.
     */
    private val margin = 8
    private var drawScale: Float = 1f
    /**
     * A value of zero or below turns off the pop animation in onSizeChanged.
     */
    private var sizeScale: Float = -1f

    /**
     * Places the band's left edge at width times the animated value. With width 100 the band spans
     * -100..0 at -1 and 200..300 at 2, so it enters and leaves wholly outside the view. The shader
     * stays on the shared paint afterwards.
     */
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        val animationValue = animation?.animatedValue as Float
        applyGradient(
            width.toFloat(),
            animationValue,
            intArrayOf(Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT)
        )
        invalidate()
    }

    constructor(context: Context?) : super(context) {
        animator = ValueAnimator.ofFloat(-1f, 2f)
        animator?.duration = 500
        animator?.interpolator = LinearInterpolator()
        animator?.repeatCount = 0
        animator?.addUpdateListener(this)
        animator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // Remove this chip from its parent once the shine animation has finished
                val parent = this@PolygonChipNew.getParent()
                if (parent is ViewGroup) {
                    parent.removeView(this@PolygonChipNew)
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun setPolygon(curPolygon: Polygon, scale: Float = -1f, shadow: Boolean = false) {
        this.polygon = curPolygon
        this.sizeScale = scale
        this.hasShadow = shadow
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (hasShadow) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
        val adjustScale = getAdjustScale()
        // Moves the origin to the view's center, so points taken relative to the polygon's
        // centerPosition land around the middle.
        canvas?.translate(width / 2 + offsetX, height / 2 + offsetY)
        path.reset()
        // First pass builds the shadow outline, the same shape shifted down by margin / 2 px; it
        // is drawn first so the real polygon covers it.
        polygon!!.apply {
            path.moveTo(
                (points[0].x - centerPosition.x) * adjustScale * drawScale,
                (points[0].y - centerPosition.y) * adjustScale * drawScale + margin / 2
            )
            for (i in 1 until points.size) {
                path.lineTo(
                    (points[i].x - centerPosition.x) * adjustScale * drawScale,
                    (points[i].y - centerPosition.y) * adjustScale * drawScale + margin / 2
                )
            }
            path.close()
        }
        canvas?.drawPath(path, buildPaint(polygon!!, true))
        path.reset()
        polygon!!.apply {
            path.moveTo(
                (points[0].x - centerPosition.x) * adjustScale * drawScale,
                (points[0].y - centerPosition.y) * adjustScale * drawScale
            )
            for (i in 1 until points.size) {
                path.lineTo(
                    (points[i].x - centerPosition.x) * adjustScale * drawScale,
                    (points[i].y - centerPosition.y) * adjustScale * drawScale
                )
            }
            path.close()
        }
        canvas?.drawPath(path, buildPaint(polygon!!))
    }

    fun getAdjustScale(): Float {
        // Fits the polygon inside the view less 6 px and the padding on each axis, keeping the
        // tighter axis. Example: a 200x100 view with no padding and a 50x50 polygon gives 194 / 50
        // = 3.88 by width, but 3.88 * 50 = 194 exceeds 94, so height wins with 94 / 50 = 1.88.
        var s = (width - 6 - horizontalPadding * 2).toFloat() / polygon!!.width
        if (s * polygon!!.height > height - 6 - verticalPadding * 2) {
            s = (height - 6 - verticalPadding * 2).toFloat() / polygon!!.height
        }
        return s
    }

    private val path = Path()
    /**
     * One Paint is reused by every draw; buildPaint resets its color, alpha and stroke width but
     * not its shader, so a gradient set by applyGradient carries into later draws.
     */
    private val paint = Paint()
    private fun buildPaint(polygon: Polygon, z: Boolean = false): Paint {
        paint.color = Color.parseColor(polygon.fillColor)
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0.6F
        paint.isAntiAlias = true
        paint.isDither = true
        // With z the paint becomes the shadow: black when isDarkColor returns true for the fill,
        // otherwise the fill color itself, in both cases at alpha 50 out of 255.
        if (z) {
            if (isDarkColor(paint.color)) {
                paint.color = Color.parseColor("#000000")
            } else {
                paint.color = Color.parseColor(polygon.fillColor)
            }
            paint.alpha = 50
            paint.strokeWidth = 3F
        } else {
            paint.maskFilter = null
        }
        return paint
    }

    /**
     * Hold the first measured size, position and left margin. The -1 sentinel makes each value be
     * captured once, so later size changes from the pop do not move this baseline.
     */
    private var viewWidth = -1
    private var viewHeight = -1
    private var viewLeft = -1
    private var viewTop = -1
    private var baseLeftMargin = -1
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (viewHeight < 0) {
            viewHeight = h
        }
        if (viewWidth < 0) {
            viewWidth = w
        }
        if (viewLeft < 0) {
            viewLeft = left
        }
        if (viewTop < 0) {
            viewTop = top
        }
        if (baseLeftMargin < 0 && sizeScale > 0) {
            // Requires FrameLayout.LayoutParams whenever a positive scale is set; other layout
            // params make this cast throw.
            baseLeftMargin = (this.layoutParams as FrameLayout.LayoutParams).leftMargin
        }
        // animationStarted limits the pop to a single run, even though its requestLayout calls
        // cause further size changes.
        if (sizeScale > 0 && !animationStarted) {
            animationStarted = true
            val animator = ValueAnimator.ofFloat(1f, 100f)
            animator.duration = 100
            animator.repeatCount = 0
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    // The longer side of the current view follows the fraction and the other side
                    // keeps the polygon's aspect ratio. Example: a 40x20 polygon, sizeScale 2,
                    // fraction 0.5 and a wide view give width 40 + 8 = 48 and height 20 * (48 /
                    // 40) + 8 = 32.
                    if (this@PolygonChipNew.width >= this@PolygonChipNew.height) {
                        this@PolygonChipNew.layoutParams.width =
                            ((animator.animatedFraction * polygon!!.width * sizeScale).toInt() + margin)
                        this@PolygonChipNew.layoutParams.height =
                            (((polygon!!.height) * (layoutParams.width.toFloat() / (polygon!!.width))).toInt() + margin)
                    } else {
                        this@PolygonChipNew.layoutParams.height =
                            ((animator.animatedFraction * polygon!!.height * sizeScale).toInt() + margin)
                        this@PolygonChipNew.layoutParams.width =
                            (((polygon!!.width) * (layoutParams.height.toFloat() / (polygon!!.height))).toInt() + margin)
                    }
                    val layoutParams = this@PolygonChipNew.layoutParams as FrameLayout.LayoutParams
                    // Moves the left margin left by half of the growth beyond the first width, so
                    // the horizontal center stays put; e.g. a width of 48 from 40 shifts it 4 px.
                    layoutParams.leftMargin =
                        baseLeftMargin - (this@PolygonChipNew.layoutParams.width - viewWidth) / 2
                    // Lifts the view linearly, reaching 70 dp up at the end.
                    this@PolygonChipNew.translationY =
                        -SizeUtils.dp2px(70F) * animator.animatedFraction
                    invalidate()
                    // Changed layout params only take effect after a new layout pass.
                    requestLayout()
                }
            })
            animator.start()
        }
    }

    /**
     * Weighted channel sum: pure white gives 255 and returns true, pure black gives 0 and returns
     * false.
     */
    fun isDarkColor(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return 0.299 * r + 0.587 * g + 0.114 * b >= 192 // 使用常用亮度标准，阈值可自定义，这里是192
    }

    /**
     * Builds a horizontal gradient one item width wide that starts at itemWidth times
     * translationX, with the middle color at its center and the end colors at both edges.
     */
    private fun applyGradient(itemWidth: Float, translationX: Float, colors: IntArray) {
        val startX = itemWidth * translationX
        val endX = startX + itemWidth
        val gradient = LinearGradient(
            startX,
            0f,
            endX,
            0f,
            colors,
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        paint.shader = gradient
    }

    /**
     * Does nothing when animator is null; when the animation finishes, the view removes itself
     * from its parent.
     */
    fun runEntranceAnimation() {
        animator?.start()
    }
}
