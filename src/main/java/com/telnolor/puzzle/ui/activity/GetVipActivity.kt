/*
 * Runs the subscription screen. It first hands the activity and the configured public key to the
 * shared IapHelper, then fills a three-logo carousel that advances on its own. It also wires
 * restore, free-trial, monthly and yearly buttons from the SKU list in the remote config. A
 * successful purchase or restore sets the VIP flag, and a successful purchase also reports
 * analytics and closes the screen. Billing results reach the helper through onActivityResult, and
 * onDestroy releases the helper and stops the pending carousel callbacks.
 */
package com.telnolor.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.azoft.carousellayoutmanager.CarouselLayoutManager
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener
import com.azoft.carousellayoutmanager.CenterScrollListener
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fennozo.iaphelper.IapHelper
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.analytics.EventAnalytics
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.setVip
import com.telnolor.puzzle.ui.widget.ScrollLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.supercharge.shimmerlayout.ShimmerLayout

class GetVipActivity: AppCompatActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent()
            intent.setClass(context, GetVipActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val handler: Handler = Handler()
    /**
     * Starts at 1 so the middle of the three logos is centred first, and it is pre-incremented
     * before the modulo: successive targets are 2, 0, 1, 2…
     */
    var currentPosition = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any restore or purchase call below. If the config or its iap_config is
        // missing, null is passed as the key.
        IapHelper.One.initWithActivity(this, AppConfigManager.instance.config?.iap_config?.publicKey)
        setContentView(R.layout.activity_get_vip)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener({ onBackPressed() })
        val layoutManger = ScrollLayoutManager(CarouselLayoutManager.HORIZONTAL, true).apply {
            // The zoom listener scales each item by its distance from the carousel centre.
            setPostLayoutListener(CarouselZoomPostLayoutListener())
        }
        findViewById<RecyclerView>(R.id.vip_logs).layoutManager = layoutManger
        findViewById<RecyclerView>(R.id.vip_logs).setHasFixedSize(true)
        // When scrolling stops, this snaps the nearest logo to the centre.
        findViewById<RecyclerView>(R.id.vip_logs).addOnScrollListener(CenterScrollListener())
        val adapter = object : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_vip_logo) {
            override fun convert(helper: BaseViewHolder?, item: Int?) {
                // Every item is a non-null drawable id from the list set below.
                helper?.setImageResource(R.id.logo, item!!)
            }
        }
        findViewById<RecyclerView>(R.id.vip_logs).adapter = adapter
        adapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.vip_logs))
        adapter.setNewData(listOf(R.drawable.ic_vip_logo0,
                R.drawable.ic_vip_logo1,
                R.drawable.ic_vip_logo2))
        // This jump is immediate, with no animation. The first scheduled step then animates from
        // position 1 to 2.
        findViewById<RecyclerView>(R.id.vip_logs).scrollToPosition(currentPosition)
        scheduleAutoScroll()
        findViewById<AppCompatTextView>(R.id.restore).setOnClickListener({
            // Owned subscriptions arrive as a list. Emptiness alone decides the VIP flag, so a
            // restore that finds nothing also clears VIP.
            IapHelper.One.ownedSubscripTion.observeOn(AndroidSchedulers.mainThread()).subscribe({
                PolySharedPreference.setVip(it.isNotEmpty())
                if (it.isNotEmpty()) {
                    ToastUtils.showShort(R.string.subscribe_success)
                } else {
                    ToastUtils.showShort(R.string.subscribe_restore_fail)
                }
            }, {
                ToastUtils.showShort(R.string.subscribe_fail)
            })
        })
        // Each SKU is matched to a button by its exact month value: 0.25 is the free trial, 1 is
        // monthly and 12 is yearly, and any other value is ignored. If two SKUs share a month, the
        // later one's text and listener replace the earlier one's. A button with no matching SKU
        // keeps no click listener.
        AppConfigManager.instance.config?.iap_config?.subscription_sku_iaps?.forEach { config ->
            if (config.month == 0.25f) {
                findViewById<AppCompatTextView>(R.id.free_trial).setOnClickListener({
                    // The trial is reported with price "0" rather than a configured price.
                    purchase(config.offer_id, "0")
                })
            } else if (config.month == 1f) {
                // The stored price is shown with a fixed prefix, e.g. "4.99" becomes "US$4.99".
                findViewById<AppCompatTextView>(R.id.one_month_price).text = "US$" + config.price
                findViewById<RelativeLayout>(R.id.one_month).setOnClickListener({
                    purchase(config.offer_id, config.price)
                })
            } else if (config.month == 12f) {
                findViewById<AppCompatTextView>(R.id.one_year_price).text = "US$" + config.price
                findViewById<RelativeLayout>(R.id.one_year).setOnClickListener({
                    purchase(config.offer_id, config.price)
                })
            }
        }
    }

    // Advances the logo carousel every 4 seconds and reschedules itself
    private fun scheduleAutoScroll() {
        handler.postDelayed({
            findViewById<RecyclerView>(R.id.vip_logs).smoothScrollToPosition((++currentPosition) % 3)
            scheduleAutoScroll()
        }, 4 * 1000)
    }

    private fun purchase(productId: String, price: String) {
        // The result stream is shared by every request: take only this request's one result.
        IapHelper.One.subscribe(productId).take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The loading overlay is hidden on every outcome, including the error branch.
                    findViewById<View>(R.id.dialog_loading).visibility = View.GONE
                    if (it.success) {
                        PolySharedPreference.setVip(true)
                        ToastUtils.showLong(getString(R.string.subscribe_success))
                        EventAnalytics.reportPurchase("subscription", price, productId)
                        AnalyticsTracker.instance.logPurchaseProductSuccess(productId, PolySharedPreference.daysSinceInstall.toString())
                        // The screen closes only after a successful purchase. A failed result
                        // clears VIP and leaves the screen open.
                        finish()
                    } else {
                        PolySharedPreference.setVip(false)
                        ToastUtils.showShort(getString(R.string.subscribe_fail))
                    }
                }, {
                    findViewById<View>(R.id.dialog_loading).visibility = View.GONE
                    ToastUtils.showShort(getString(R.string.subscribe_fail))
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The billing flow returns through this activity, so the helper needs the result to emit
        // on its purchase stream.
        IapHelper.One.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        IapHelper.One.onDestroy(this)
        // This breaks the self-rescheduling loop in scheduleAutoScroll. Otherwise the runnable
        // would keep firing after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // The shimmer runs only while the screen is in the foreground and is stopped again in
        // onPause.
        findViewById<ShimmerLayout>(R.id.shimmer_layout).startShimmerAnimation()
    }

    override fun onPause() {
        super.onPause()
        findViewById<ShimmerLayout>(R.id.shimmer_layout).stopShimmerAnimation()
    }
}
