/*
 * Hosts the app's two bottom tabs, home and artwork, and shows one fragment at a time in the
 * container for the index picked by the tab strip or by onTabSelected. showTab does the swap and
 * keeps the shown fragment in currentFragment. initTabs builds the tab strip from three parallel
 * arrays whose positions match TAB_HOME and TAB_ARTWORK. A query stored through setPendingQuery
 * waits until the next onResume, which hands it to any HomeFragment. Video ads follow the activity
 * lifecycle through VideoAdManager.
 */
package com.telnolor.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.telnolor.puzzle.R
import com.telnolor.puzzle.drag.setFullscreen
import com.telnolor.puzzle.ui.fragment.HomeFragment
import com.telnolor.puzzle.ui.fragment.MyArtworkFragment
import com.telnolor.puzzle.videoads.VideoAdManager
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), TabSelectListener {

    // The fragment that showTab last added or showed; it is removed before the next tab's fragment
    // is looked up.
    private var currentFragment: Fragment? = null

    // 暂存待分发的 query
    private var pendingQuery: String? = null

    private fun setupViews() {
    }

    // Lazy because getString needs the activity's resources, which are not ready while fields are
    // set up at construction. Positions must match TAB_HOME, TAB_ARTWORK and the icon arrays
    // below.
    val bottomTabTitles: Array<String> by lazy {
        arrayOf(
            getString(R.string.title_category_home),
            getString(R.string.title_category_my_artwork)
        )
    }

    // Read at the same position as bottomTabTitles, so each icon array needs at least as many
    // entries as there are titles.
    private val selectedIcons: Array<Int> = arrayOf(
        R.drawable.ic_home_selected,
        R.drawable.ic_my_artwork_selected
    )
    private val normalIcons: Array<Int> = arrayOf(
        R.drawable.ic_home_normal,
        R.drawable.ic_my_artwork_normal
    )

    companion object {
        const val TAB_HOME = 0
        private const val TAB_ARTWORK = 1

        fun getDefaultTabIndex() = TAB_HOME


        fun start(context: Context) {
            val intent = Intent()
            intent.setClass(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullscreen(this)
        setContentView(R.layout.activity_main)
        setSupportActionBar(my_toolbar)
        ib_setting.setOnClickListener{
            SettingActivity.start(this)
        }
        // The home fragment is shown before the tab strip is built, and initTabs does not pick a
        // selected tab itself.
        showTab(TAB_HOME)
        initTabs()
        setupViews()
        VideoAdManager.attachActivity(this)
    }

    fun initTabs() {
        val customTabEntities = ArrayList<CustomTabEntity>()

        // For example, i = 1 gives the artwork title with ic_my_artwork_selected and
        // ic_my_artwork_normal.
        for (i in bottomTabTitles.indices) {
            val tabTitle = bottomTabTitles.get(i)
            val selectedIconRes = selectedIcons.get(i)
            val normalIconRes = normalIcons.get(i)
            customTabEntities.add(TabItem(tabTitle, selectedIconRes, normalIconRes))
        }

        ct_bottom_category.setTabData(customTabEntities)
        ct_bottom_category.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                showTab(position)
            }

            override fun onTabReselect(position: Int) {

            }
        })
    }

    override fun onResume() {
        VideoAdManager.resumeAll()
        // 分发待处理的 query
        dispatchPendingQuery()
        super.onResume()
    }

    // 外部可调用此方法暂存 query，在 onResume 时分发
    fun setPendingQuery(query: String?) {
        pendingQuery = query
    }

    // 把 pendingQuery 分发给所有已附加的 HomeFragment，然后清空
    fun dispatchPendingQuery() {
        val q = pendingQuery
        if (q != null) {
            val fragments = supportFragmentManager.fragments
            fragments.forEach { f ->
                if (f is HomeFragment) {
                    f.refreshItem(q)
                }
            }
        }
        // Cleared whether or not a HomeFragment was found, so each stored query is delivered at
        // most once, and it is dropped if none is attached.
        pendingQuery = null
    }

    override fun onPause() {
        VideoAdManager.pauseAll()
        super.onPause()
    }

    override fun onDestroy() {
        VideoAdManager.destroyAll()
        super.onDestroy()
    }

    // Show the Fragment which is responsible for the given Tab Page.
    fun showTab(index: Int) {
        // Titles are set only for the two known indices; any other index keeps the current title.
        if (index == TAB_HOME) {
            setTitle(R.string.picture_title)
        } else if (index == TAB_ARTWORK) {
            setTitle(R.string.artwork_title)
        }

        currentFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        // Tags are "tab#" plus the index, for example "tab#1" for the artwork tab. If a fragment
        // already has that tag, it is shown again; otherwise a new one is made and added.
        currentFragment = supportFragmentManager.findFragmentByTag("tab#$index")
        if (currentFragment == null) {
            // Any index other than 0 or 1 falls back to a new HomeFragment, which is still tagged
            // with that index.
            currentFragment = when (index) {
                TAB_HOME -> HomeFragment.newInstance()
                TAB_ARTWORK -> MyArtworkFragment.newInstance()
                else -> HomeFragment.newInstance()
            }

            supportFragmentManager.beginTransaction()
                    .add(R.id.container, currentFragment!!, "tab#$index")
                    .commit()
        } else {
            supportFragmentManager.beginTransaction()
                    .show(currentFragment!!)
                    .commitAllowingStateLoss()
        }
    }

    override fun onTabSelected(position: Int) {
        // First, select the Tab in TabLayout
        ct_bottom_category.currentTab = position
        // Then show the Fragment which is responsible for it
        showTab(position)
    }

}
