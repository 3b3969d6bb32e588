/*
 * Shows a one-time tutorial in which a hand image slides repeatedly from where it sits toward the
 * target centre of the GuideView. The GuideView callbacks drive the flow: a click hides the hand,
 * a miss restarts it, and a correct placement shows a scaling "wonderful" text and then closes the
 * screen. Every finish opens MainActivity.
 */
package com.telnolor.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView

import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.setShowGuide
import com.telnolor.puzzle.ui.widget.GuideListener
import com.telnolor.puzzle.ui.widget.GuideView

class GuideActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent()
            intent.setClass(context, GuideActivity::class.java)
            context.startActivity(intent)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<GuideView>(R.id.guideView).setListener(object: GuideListener {
            override fun onClick() {
                findViewById<ImageView>(R.id.guide_hand).visibility = View.GONE
                // Clearing the animation is needed because the hand's translation repeats forever.
                findViewById<ImageView>(R.id.guide_hand).clearAnimation()
            }

            override fun onPlaced() {
                val animation = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                animation.duration = 500
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The 500 ms scale plus this 500 ms delay keep the text visible for about
                        // one second before the screen closes.
                        findViewById<AppCompatTextView>(R.id.guide_text).postDelayed({
                            finish()
                        }, 500)
                    }

                    override fun onAnimationStart(animation: Animation?) {
                        findViewById<AppCompatTextView>(R.id.guide_text).text = getString(R.string.wonderful)
                    }

                })
                findViewById<AppCompatTextView>(R.id.guide_text).startAnimation(animation)
            }

            override fun onMissed() {
                // This replaces the hand animation, so a miss shows the hand again and restarts
                // its motion from the beginning.
                animateHand()
            }

        })
        // Posting waits for layout so the hand's x/y and the view's targetCenter are measured
        // before the delta is computed.
        findViewById<ImageView>(R.id.guide_hand).post {
            animateHand()
        }
        // The flag is cleared on creation, before the user finishes, so leaving the guide early
        // also counts as shown.
        PolySharedPreference.setShowGuide(false)
    }

    private fun animateHand() {
        findViewById<ImageView>(R.id.guide_hand).visibility = View.VISIBLE
        val targetCenter = findViewById<GuideView>(R.id.guideView).targetCenter
        // Deltas are target minus the hand's current position, less fixed offsets. For example,
        // target (300, 500) and hand at (100, 200) give a move of 180 px right and 290 px down.
        val animation = TranslateAnimation(0f, targetCenter.x.toFloat() - findViewById<ImageView>(R.id.guide_hand).x - 20, 0f, targetCenter.y.toFloat() - findViewById<ImageView>(R.id.guide_hand).y - 10)
        animation.duration = 1500
        animation.repeatMode = Animation.RESTART
        animation.repeatCount = Animation.INFINITE
        findViewById<ImageView>(R.id.guide_hand).animation = animation
        findViewById<ImageView>(R.id.guide_hand).startAnimation(animation)
    }

    override fun finish() {
        super.finish()
        // Overriding finish means every path that finishes the guide, including the one after
        // placement, continues to MainActivity.
        MainActivity.start(this)
    }
}
