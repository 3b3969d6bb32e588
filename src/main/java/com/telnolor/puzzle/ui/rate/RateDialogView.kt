/*
 * Frame layout that inflates the rating dialog and fades its five stars in one after another.
 * Attaching to a window hides the stars, then animateStars waits one second and chains five 200 ms
 * alpha fades. The last star is fully shown about two seconds after attachment.
 */
package com.telnolor.puzzle.ui.rate

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.widget.FrameLayout
import com.telnolor.puzzle.R
import kotlinx.android.synthetic.main.dialog_rate.view.*

class RateDialogView(context: Context) : FrameLayout(context) {

    init {
        inflateLayout(context);
    }

    fun inflateLayout(context: Context) {
        inflate(context, R.layout.dialog_rate, this);
    }

    fun animateStars() {
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread where onAttachedToWindow runs.
        Handler().postDelayed({
            star1.alpha = 0f
            star2.alpha = 0f
            star3.alpha = 0f
            star4.alpha = 0f
            star5.alpha = 0f

            val star1Anim = ObjectAnimator.ofFloat(star1, "alpha", 0f, 1f)
            val star2Anim = ObjectAnimator.ofFloat(star2, "alpha", 0f, 1f)
            val star3Anim = ObjectAnimator.ofFloat(star3, "alpha", 0f, 1f)
            val star4Anim = ObjectAnimator.ofFloat(star4, "alpha", 0f, 1f)
            val star5Anim = ObjectAnimator.ofFloat(star5, "alpha", 0f, 1f)


            star1Anim.duration = 200
            star2Anim.duration = 200
            star3Anim.duration = 200
            star4Anim.duration = 200
            star5Anim.duration = 200

            val set = AnimatorSet()
            // Each play/before pair links one fade to the next, so the stars appear strictly in
            // order from star1 to star5 rather than fading together.
            set.play(star1Anim).before(star2Anim)
            set.play(star2Anim).before(star3Anim)
            set.play(star3Anim).before(star4Anim)
            set.play(star4Anim).before(star5Anim)
            set.start()
        }, 1000)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        star1.alpha = 0f
        star2.alpha = 0f
        star3.alpha = 0f
        star4.alpha = 0f
        star5.alpha = 0f

        animateStars()
    }
}
