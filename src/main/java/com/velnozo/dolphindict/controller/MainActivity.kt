/*
 * Builds the home screen: a view pager with one page per tab title, the tabs bound to it, and a
 * settings entry in the menu. On a fresh start, but not after recreation, it also checks for a
 * newer app version.
 */
package com.velnozo.dolphindict.controller

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.Menu
import android.view.MenuItem
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.controller.dict.MyCollectionFragment
import com.velnozo.dolphindict.helper.UpgradeHelper
import kotlinx.android.synthetic.main.activity_main.*

/**
 * Home screen: the home and collection pages under tabs, and the settings item in the toolbar.
 */
class MainActivity : BaseActivity() {
    private val titles = intArrayOf(R.string.main_tab_home, R.string.main_tab_collection)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set here directly, so the up arrow stays off, and a later BaseActivity.initToolbar would
        // keep this bar.
        setSupportActionBar(toolbar)
        view_pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // The pager calls this only when it has no fragment yet for a position. Any position
            // other than 0 gives the collection page.
            override fun getItem(position: Int): Fragment =
                    if (position == 0) MainFragment() else MyCollectionFragment()

            // The page count follows titles, so adding a tab needs both a title and a branch in
            // getItem.
            override fun getCount(): Int = titles.size

            override fun getPageTitle(position: Int): CharSequence = getString(titles[position])
        }
        tabs.setupWithViewPager(view_pager)
        if (savedInstanceState == null) {
            UpgradeHelper(this).checkNewVersion(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        // Other items go to BaseActivity, which handles the up arrow.
        return super.onOptionsItemSelected(item)
    }
}
