/*
 * Shows the home screen: one horizontally scrolling, two-row grid of SVG thumbnails per picture
 * category, plus a VIP banner. Taps are routed to the coloring screen or to an unlock dialog.
 * setupViews reads the category configs, inflates one row per category and stores each row's
 * adapter in `adapters` by category name. The preference listener registered in onCreate and
 * refreshItem later reach the rows only through that map. Thumbnails load off the main thread and
 * are applied only if the recycled row still shows the same picture.
 */
package com.telnolor.puzzle.ui.fragment

import android.content.SharedPreferences
import android.graphics.drawable.PictureDrawable
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.larvalabs.svgandroid.SVGParser
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.R
import com.telnolor.puzzle.config.ConfigRepository
import com.telnolor.puzzle.config.PictureConfigManager
import com.telnolor.puzzle.model.DataPicture
import com.telnolor.puzzle.model.DataPictureConfig
import com.telnolor.puzzle.ui.activity.GetVipActivity
import com.telnolor.puzzle.ui.activity.MainActivity
import com.telnolor.puzzle.ui.activity.PolyColorActivity
import com.telnolor.puzzle.ui.widget.CommonDialog
import com.telnolor.puzzle.videoads.AdCallback
import com.telnolor.puzzle.videoads.VideoAdManager
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_home.*
import java.io.File
import java.io.FileInputStream

class HomeFragment : Fragment() {

    companion object {
        fun newInstance(): HomeFragment = HomeFragment()
    }

    /**
     * Filled only by setupViews, keyed by the raw category string rather than the capitalized
     * label. A category with no entry here is skipped by the safe calls in the listener and in
     * refreshItem.
     */
    private val adapters = mutableMapOf<String, BaseQuickAdapter<DataPicture, BaseViewHolder>>()
    /**
     * Assigned in setupViews and never replaced afterwards. refreshItem called before setupViews
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var pictures: List<DataPictureConfig>
    /**
     * Held in a field so the same instance can be passed to unregister in onDestroy.
     */
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On "picturesConfig", configs are re-read and each category's new resource list replaces
        // the data of the adapter with the same category name.
        preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "picturesConfig") {
                val pictureConfigs = PictureConfigManager.getPictureConfigs()
                for (config in pictureConfigs) {
                    val adapter = adapters[config.category]
                    adapter?.setNewData(config.resource)
                }
            } else if (key == "isVip") {
                // On "isVip", the app bar is collapsed without animation first, then hidden 200 ms
                // later along with the small title. The offset listener is removed at that point
                // so it cannot make little_title visible again.
                if (PolySharedPreference.isVip()) {
                    appbarLayout.setExpanded(false, false)
                    appbarLayout.postDelayed({
                        appbarLayout.visibility = View.GONE
                        little_title.visibility = View.GONE
                        appbarLayout.removeOnOffsetChangedListener(appBarListener)
                    }, 200)
                } else {
                    appbarLayout.visibility = View.VISIBLE
                    appbarLayout.addOnOffsetChangedListener(appBarListener)
                }
                // Every item is rebound because vip_tag visibility depends on the VIP flag.
                for (adapter in adapters.values) {
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Registered once per fragment instance; the matching unregister is in onDestroy, not
        // onDestroyView.
        PolySharedPreference.getPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        PolySharedPreference.getPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Must run after the view is inflated, since the synthetic view references and category_list
     * come from fragment_home. Each call appends one row per config to category_list.
     */
    fun setupViews() {
        if (PolySharedPreference.isVip()) {
            appbarLayout.visibility = View.GONE
            little_title.visibility = View.GONE
            appbarLayout.removeOnOffsetChangedListener(appBarListener)
        } else {
            appbarLayout.visibility = View.VISIBLE
            appbarLayout.addOnOffsetChangedListener(appBarListener)
        }

        getvip_little_bar.setOnClickListener {
            context?.let { GetVipActivity.start(it) }
        }
        getvip_title.setOnClickListener {
            context?.let { GetVipActivity.start(it) }
        }

        // The three per-picture folders under the app's files directory: color, gray and progress.
        // Thumbnails look up a file with the same name in each folder.
        val colorDir = TelnolorApplication.appContext.filesDir.toString() + File.separator + "color"
        val grayDir = TelnolorApplication.appContext.filesDir.toString() + File.separator + "gray"
        val progressDir = TelnolorApplication.appContext.filesDir.toString() + File.separator + "progress"

        pictures = PictureConfigManager.getPictureConfigs()
        for (config in pictures) {
            // Inflated without a parent and then added to category_list manually at the end of the
            // loop.
            val view = LayoutInflater.from(context).inflate(R.layout.item_category, null, false)
            val category = capitalize(config.category)
            view.findViewById<AppCompatTextView>(R.id.category_name).text = category
            val rv = view.findViewById<RecyclerView>(R.id.items)
            // Span count 2 with horizontal orientation gives two rows that scroll sideways.
            rv.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
            // Same id as rv, so this is the same RecyclerView and the second layout manager
            // replaces the first.
            val rvSubItems = view.findViewById<RecyclerView>(R.id.items)
            rvSubItems.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
            val adapter = PictureAdapter(R.layout.item_rv_home, progressDir, colorDir, grayDir)
            adapter.setNewData(config.resource)
            adapter.bindToRecyclerView(rv)
            rvSubItems.adapter = adapter
            // Stored so later preference changes and refreshItem can update this row.
            adapters[config.category] = adapter
            category_list.addView(view)
        }
    }

    /**
     * Upper-cases only the first character, e.g. "animals" becomes "Animals". Needs a non-empty
     * string; "" makes substring(0, 1) throw.
     */
    private fun capitalize(str: String): String {
        return StringBuilder().append(str.substring(0, 1).toUpperCase()).append(str.substring(1)).toString()
    }

    private val appBarListener = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
            // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
            // collapses. At density 3, 90 dp is 270 px. An offset of -200 is greater than -270, so
            // the title is hidden; at -300 it is shown.
            little_title.visibility = if (verticalOffset > -SizeUtils.dp2px(90f)) View.GONE else View.VISIBLE
        }
    }

    /**
     * Emits a single drawable and no onComplete. An exception thrown while opening or parsing the
     * file is delivered to the subscriber's error consumer by Observable.create.
     */
    private class SvgLoader(private val filePath: String) : ObservableOnSubscribe<PictureDrawable> {
        override fun subscribe(e: ObservableEmitter<PictureDrawable>) {
            e.onNext(FileInputStream(filePath).use { SVGParser.getSVGFromInputStream(it) }.createPictureDrawable())
        }
    }

    /**
     * Cold: the file is read and parsed again on every subscribe. The work runs on the io
     * scheduler and results arrive on the Android main thread.
     */
    fun loadSvg(filePath: String): Observable<PictureDrawable> {
        return Observable.create(SvgLoader(filePath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * `path` is the picture's file in the color folder, built by bindItemClick.
     */
    private inner class PictureClickListener(private val path: String, private val picture: DataPicture) : View.OnClickListener {
        override fun onClick(v: View) {
            // A missing or zero-length file falls to the else branch, which deletes the file and
            // shows a toast instead of opening anything.
            if (hasValidFile(path)) {
                (activity as? MainActivity)?.setPendingQuery("${picture.picId}.svg")
                if (PolySharedPreference.isVip()) {
                    PolyColorActivity.start(context!!, path)
                    AnalyticsTracker.logClickOnePicture("vip")
                } else {
                    // A picture counts as paid when its price is non-zero and its picId is not yet
                    // in the stored unlock list. VIP users never reach this check.
                    if (picture.price != 0 && !PolySharedPreference.containsItem(picture.picId)) {
                        AnalyticsTracker.logClickOnePicture("paid")
                        val commonDialog = CommonDialog(context)
                        // The dialog image is parsed synchronously here, unlike thumbnails, which
                        // go through loadSvg.
                        val drawable = FileInputStream(path).use { SVGParser.getSVGFromInputStream(it) }.createPictureDrawable()
                        commonDialog.setCenterImage(drawable)
                        commonDialog.setDescription(getString(R.string.watching_a_video_unlock))
                        commonDialog.setActionDrawable(R.drawable.ic_watch_video)
                        commonDialog.setAction2Text(getString(R.string.get_vip))
                        // With a rewarded video ready, outside touches cannot close the dialog and
                        // the main action plays the ad. Otherwise the action only shows a loading
                        // text and has no callback.
                        if (VideoAdManager.isAdReady(VideoAdManager.typeSecond)) {
                            commonDialog.setOutsideTouchEnabled(false)
                            commonDialog.setActionText(getString(R.string.unlock_for_free))
                            commonDialog.setActionCallback {
                                VideoAdManager.requestAd(VideoAdManager.typeSecond, object : AdCallback {
                                    // Errors while dismissing or toasting are swallowed, e.g. if
                                    // the fragment is no longer attached when getString runs.
                                    override fun onFailed() {
                                        try {
                                            if (commonDialog.isShowing) {
                                                commonDialog.dismiss()
                                            }
                                            ToastUtils.showShort(getString(R.string.video_is_not_available))
                                        } catch (ignore: Exception) {
                                        }

                                    }

                                    override fun onRewarded(type: String) {
                                        AnalyticsTracker.logFinishWatchVideo("unlockPremiumResources", type)
                                        // Unlock is persisted here. onClosed re-checks the list,
                                        // so the coloring screen opens only if the reward was
                                        // granted before the ad closed.
                                        PolySharedPreference.appendToList(picture.picId)
                                    }

                                    override fun onClosed() {
                                        try {
                                            if (commonDialog.isShowing) {
                                                commonDialog.dismiss()
                                            }
                                            if (PolySharedPreference.containsItem(picture.picId)) {
                                                PolyColorActivity.start(activity!!, path)
                                            }
                                        } catch (ignore: Exception) {
                                        }
                                    }

                                    override fun onShown(type: String) {
                                        AnalyticsTracker.logStartWatchVideo("unlockPremiumResources", type)
                                    }
                                })
                            }
                        } else {
                            commonDialog.setOutsideTouchEnabled(true)
                            commonDialog.setActionText(getString(R.string.loading_video))
                        }
                        // The secondary action opens the VIP purchase screen whether or not an ad
                        // is ready.
                        commonDialog.setAction2Callback { if (activity != null) GetVipActivity.start(activity!!) }
                        // Shown only while the hosting activity exists and is not finishing.
                        if (activity != null && !activity!!.isFinishing) {
                            commonDialog.show()
                        }
                    } else {
                        PolyColorActivity.start(context!!, path)
                        AnalyticsTracker.logClickOnePicture("free")
                    }
                }
            } else {
                File(path).delete()
                ToastUtils.showShort(R.string.picture_not_initial_now)
            }
        }
    }

    private inner class PictureAdapter(layoutResId: Int,
                                       private val progressDir: String,
                                       private val colorDir: String,
                                       private val grayDir: String) : BaseQuickAdapter<DataPicture, BaseViewHolder>(layoutResId) {
        override fun convert(helper: BaseViewHolder?, item: DataPicture?) {
            bindPicture(helper, item)
        }

        protected fun bindPicture(holder: BaseViewHolder?, picture: DataPicture?) {
            if (holder != null) {
                if (picture != null) {
                    // The tag records which picture this recycled row currently shows. Each async
                    // callback compares against it before setting an image, so a late result for
                    // an old picture is dropped.
                    holder.itemView.tag = picture.fileUrl
                    //show svg file
                    val svgView = holder.getView<ImageView>(R.id.fm_img)
                    svgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    // The previous click listener is cleared; bindItemClick sets a fresh one at
                    // the end of binding.
                    holder.itemView.setOnClickListener(null)
                    val fileName = FileUtils.getFileName(picture.fileUrl)
                    val progressPath = progressDir + File.separator + fileName
                    val filePath = colorDir + File.separator + fileName
                    val outlinePath = grayDir + File.separator + fileName
                    // Cleared so a recycled row does not show the previous picture while the new
                    // one loads.
                    holder.setImageDrawable(R.id.fm_img, null)
                    // Source priority: saved progress first, then the gray outline, and only if
                    // neither exists a download.
                    if (FileUtils.isFileExists(progressPath)) {
                        loadSvg(progressPath).subscribe(
                                Consumer<PictureDrawable> { pictureDrawable ->
                                    if (holder.itemView.tag == picture.fileUrl) {
                                        svgView.setImageDrawable(pictureDrawable)
                                    }
                                },
                                Consumer<Throwable> { })
                    } else if (FileUtils.isFileExists(outlinePath)) {
                        loadSvg(outlinePath).subscribe(
                                Consumer<PictureDrawable> { pictureDrawable ->
                                    if (holder.itemView.tag == picture.fileUrl) {
                                        svgView.setImageDrawable(pictureDrawable)
                                    }
                                },
                                Consumer<Throwable> { })
                    } else {
                        // Downloads into the color folder, then shows the gray outline, and only
                        // if that outline exists by then. If downloadFile returns null, the row
                        // stays blank until it is rebound.
                        val task = ConfigRepository.downloadFile(picture.fileUrl, filePath)
                        task?.subscribe(
                                Consumer<String> { s ->
                                    if (holder.itemView.tag == s && FileUtils.isFileExists(outlinePath)) {
                                        loadSvg(outlinePath).subscribe(
                                                Consumer<PictureDrawable> { pictureDrawable ->
                                                    if (holder.itemView.tag == picture.fileUrl) {
                                                        svgView.setImageDrawable(pictureDrawable)
                                                    }
                                                },
                                                Consumer<Throwable> { })
                                    }
                                },
                                Consumer<Throwable> { })
                    }
                    // Position mod 4 picks the background: 0 and 3 use bg_item_1, 1 and 2 use
                    // bg_item_2. In a two-row horizontal grid, positions 0 and 1 fill the first
                    // column and 2 and 3 the second, which gives a checkerboard. indexOf returns
                    // the first match, or -1 when the item is not in the data, and -1 % 4 = -1
                    // falls to else.
                    when (data.indexOf(picture) % 4) {
                        0 -> holder.setBackgroundRes(R.id.item_bg, R.drawable.bg_item_1)
                        1 -> holder.setBackgroundRes(R.id.item_bg, R.drawable.bg_item_2)
                        2 -> holder.setBackgroundRes(R.id.item_bg, R.drawable.bg_item_2)
                        3 -> holder.setBackgroundRes(R.id.item_bg, R.drawable.bg_item_1)
                        else -> {
                        }
                    }
                    bindItemClick(holder.itemView, picture)
                }
                // These run even when picture is null. In that case the new tag becomes INVISIBLE
                // and the VIP tag GONE.
                val newTag = holder.getView<ImageView>(R.id.new_tag)
                newTag.visibility = if (picture?.isNew == 1) View.VISIBLE else View.INVISIBLE
                val vipTag = holder.getView<ImageView>(R.id.vip_tag)
                // The lock badge appears only for a non-VIP user on a picture with a positive
                // price that has not been unlocked.
                vipTag.visibility = if (!PolySharedPreference.isVip() && (picture?.price ?: 0) > 0 && !PolySharedPreference.containsItem(picture!!.picId)) View.VISIBLE else View.GONE
            }
        }

    }

    /**
     * Rebuilds the same color-folder path the adapter computes, so the click handler checks the
     * file the thumbnail download targets.
     */
    fun bindItemClick(itemView: View, picture: DataPicture) {
        var path = TelnolorApplication.appContext.filesDir.toString() + File.separator + "color"
        path += File.separator + FileUtils.getFileName(picture.fileUrl)
        itemView.setOnClickListener(PictureClickListener(path, picture))
    }

    /**
     * Matches "<picId>.svg" against the `pictures` list read in setupViews and notifies that
     * position in the category's adapter. The search stops at the first match within a category
     * but continues across categories, so a picture listed in two categories is refreshed in both.
     */
    fun refreshItem(updateItem: String) {
        var i = 0
        val pSize = pictures.size
        while (i < pSize) {
            var j = 0
            val piSize = pictures[i].resource.size

            while (j < piSize) {
                if (updateItem == "${pictures[i].resource[j].picId}.svg") {
                    adapters[pictures[i].category]?.notifyItemChanged(j)
                    break
                }
                j++
            }
            i++
        }
    }

    /**
     * Both conditions are required: an existing but empty file counts as invalid.
     */
    private fun hasValidFile(path: String): Boolean {
        return FileUtils.isFileExists(path) && File(path).length() > 0
    }

}
