/*
 * Lists the saved coloring-progress SVG files from ProgressFileCache in a two-column grid and lets
 * the user act on each one. Each cell clears its image, parses its SVG on an IO thread, and shows
 * the drawable on the main thread only if the cell still holds the same file. Tapping a loaded
 * cell opens a bottom dialog to continue, restart, delete or cancel. Restart and delete change the
 * files on disk, refresh the shared ProgressFileCache, then give the adapter the new list.
 * onResume also refreshes the cache, so files changed elsewhere show up when the user comes back.
 */
package com.telnolor.puzzle.ui.fragment

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.larvalabs.svgandroid.SVGParser
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.config.ProgressFileCache
import com.telnolor.puzzle.drag.findView
import com.telnolor.puzzle.ui.activity.MainActivity
import com.telnolor.puzzle.ui.activity.PolyColorActivity
import com.telnolor.puzzle.ui.activity.TabSelectListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_my_artwork.*

import java.io.File
import java.io.FileInputStream

class MyArtworkFragment : Fragment() {

  /**
   * Created once on the first tap and reused; each call to showActionDialog replaces its content
   * view.
   */
  private var dialog: Dialog? = null
  /**
   * Assigned in setupRecyclerView from onViewCreated, which runs before onResume reads it.
   */
  private lateinit var adapter: BaseQuickAdapter<File, BaseViewHolder>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_my_artwork, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupRecyclerView()
  }

  private fun setupRecyclerView() {
    adapter = object : BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_rv_artwork) {
      override fun convert(holder: BaseViewHolder?, item: File?) {
        bindArtwork(holder, item)
      }
    }
    // Shown by the adapter whenever the file list is empty, and carries the clickable hint text.
    adapter.emptyView = View.inflate(context, R.layout.item_rv_empty_artwork, null)
    val emptyView = adapter.emptyView
    setupSpannableHint(emptyView)

    rv_artwork.adapter = adapter
    rv_artwork.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
    adapter.bindToRecyclerView(rv_artwork)
    // Shows the cache as it stands now; onResume refreshes it straight after.
    adapter.setNewData(ProgressFileCache.files)
  }

  override fun onResume() {
    super.onResume()
    // 每次启动时获取进度文件
    ProgressFileCache.refreshFiles()
    adapter.setNewData(ProgressFileCache.files)
  }

  private fun setupSpannableHint(view: View) {
    val textView = view.findViewById<TextView>(R.id.artwork_spannable_text)
    val string = context?.resources?.getString(R.string.artwork_text_gray_up)
    val spannableString = SpannableString(string)
    val colorSpan = ForegroundColorSpan(Color.parseColor("#ff6d44"))
    // Colors indices 10 to 13, which is four characters; the string must be at least 14 characters
    // long for this call and the next.
    spannableString.setSpan(colorSpan, 10, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val clickSpan = object : ClickableSpan() {
      override fun onClick(widget: View) {
        (activity as TabSelectListener).onTabSelected(MainActivity.TAB_HOME)
      }
    }
    // The same four characters become a link that casts the activity to TabSelectListener and
    // switches to the home tab.
    spannableString.setSpan(clickSpan, 10, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    textView.text = spannableString
    // Without this movement method the ClickableSpan never receives taps.
    textView.movementMethod = LinkMovementMethod.getInstance()
  }

  private fun showActionDialog(path: String) {
    (activity as? MainActivity)?.setPendingQuery(FileUtils.getFileName(path))
    if (dialog == null) {
      dialog = Dialog(activity)
    }

    // A new view is inflated on every call, so the listeners capture this call's path.
    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_my_artwork_action, null)

    val constinue = dialogView.findView<View>(R.id.tv_continue)
    val restart = dialogView.findView<View>(R.id.tv_restart)
    val delete = dialogView.findView<View>(R.id.tv_delete)
    val cancel = dialogView.findView<View>(R.id.tv_cancel)

    constinue?.setOnClickListener {
      // Continue opens the coloring screen on the progress file itself.
      PolyColorActivity.start(activity as Activity, path)
      dialog?.dismiss()
    }

    // Shared by the color and gray lookups and by the preference key, so all three refer to the
    // same artwork.
    val fileName = FileUtils.getFileName(path)

    restart?.setOnClickListener {
      // 替换文件路径
      val colorPath = TelnolorApplication.appContext.filesDir.path + File.separator + "color" + File.separator + fileName
      val grayPath = TelnolorApplication.appContext.filesDir.path + File.separator + "gray" + File.separator + fileName

      // Resets the progress file to the gray template; if the progress file is missing, nothing is
      // copied.
      if (FileUtils.isFileExists(path)){
        FileUtils.deleteFile(path)
        FileUtils.copyFile(grayPath,path)
      }
      // The progress key is blanked and the coloring screen opened only when a color file of the
      // same name exists, and it opens with colorPath rather than path.
      if (FileUtils.isFileExists(colorPath)) {
        PolySharedPreference.putString("progress" + fileName, "")
        PolyColorActivity.start(activity as Activity, colorPath)
      }
      // 刷新列表
      ProgressFileCache.refreshFiles()
      adapter.setNewData(ProgressFileCache.files)
      adapter.notifyDataSetChanged()

      dialog?.dismiss()
    }

    delete?.setOnClickListener {
      if (FileUtils.isFileExists(path)) {
        FileUtils.deleteFile(path)
        // The progress key is cleared only when a file was actually deleted.
        PolySharedPreference.putString("progress" + fileName, "")
      }
      ProgressFileCache.refreshFiles()
      adapter.setNewData(ProgressFileCache.files)
      dialog?.dismiss()

      (activity as? MainActivity)?.dispatchPendingQuery()
    }

    cancel?.setOnClickListener { dialog?.dismiss() }

    try {
      // Looks up the platform title divider by name; any exception is caught and printed, so the
      // dialog still shows.
      val dividerId = context!!.resources.getIdentifier("android:id/titleDivider", null, null)
      val divider = dialog?.findViewById<View>(dividerId)
      divider?.setBackgroundColor(Color.TRANSPARENT)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    dialog?.setContentView(dialogView)
    val window = dialog?.window
    window?.setGravity(Gravity.BOTTOM)
    // Screen width minus a 10dp margin on each side, for example 1080px with density 3 gives 1080
    // − 60 = 1020px.
    window?.attributes?.width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(10f)*2
    window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog?.show()
  }

  private fun bindArtwork(holder: BaseViewHolder?, item: File?) {
    if (holder == null || item == null) return
    val itemView = holder.itemView
    // The path tag lets the async callback detect that this holder was rebound to another file.
    itemView.tag = item.absolutePath

    // A cell gets its background from its position modulo 4: 0 and 3 get down, 1 and 2 get up. In
    // two columns this alternates like a checkerboard; position 5 gives 1, so up.
    val position = holder.layoutPosition % 4
    when (position) {
      0, 3 -> holder.setBackgroundRes(R.id.item_rv_artwork_root, R.drawable.ic_artwork_item_bg_down)
      1, 2 -> holder.setBackgroundRes(R.id.item_rv_artwork_root, R.drawable.ic_artwork_item_bg_up)
    }

    val imageView = holder.getView<ImageView>(R.id.item_rv_artwork_img)
    // Clears the previous file's image from a recycled holder before the new one loads.
    imageView.setImageDrawable(null)
    // Software rendering, so the PictureDrawable from the SVG can be drawn.
    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

    // The click listener is attached only once a drawable arrives; failures go to
    // IgnoringErrorConsumer.
    createDrawableObservable(item).subscribe({ drawable ->
      // the holder may have been recycled for another file meanwhile
      if (itemView.tag == item.absolutePath) {
        imageView.setImageDrawable(drawable)
        itemView.setOnClickListener { showActionDialog(item.path) }
      }
    }, IgnoringErrorConsumer)
  }

  /**
   * Emits one drawable without completing. A parse or IO exception thrown inside create becomes
   * onError. The stream is closed by use before the drawable is built.
   */
  private fun createDrawableObservable(file: File): Observable<Drawable> {
    return Observable.create<Drawable> { emitter ->
      val svg = FileInputStream(file).use { SVGParser.getSVGFromInputStream(it) }
      emitter.onNext(svg.createPictureDrawable())
    }.observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.io())
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    /**
     * Factory that takes no arguments, so no Bundle is set.
     */
    fun newInstance(): MyArtworkFragment = MyArtworkFragment()
  }
}
