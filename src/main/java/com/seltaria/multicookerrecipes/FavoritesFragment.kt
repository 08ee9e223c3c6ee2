/*
 * Builds a two-page tabbed screen: a ViewPager fed by a pager adapter that holds two child
 * fragments, linked to a TabLayout whose tabs get custom TextView labels. onCreate stores the host
 * context, which setupTabs later uses to inflate labels and look up colors. onCreateView inflates
 * the layout, fills the pager, links the tabs to it and then restyles them. A tab listener moves
 * each label between an active and a dimmed color as the selection changes, and a thin drawable is
 * set as the divider between tab views. Order matters because setupTabs styles tabs that
 * setupWithViewPager creates from the adapter's pages.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.util.Locale

class FavoritesFragment : Fragment() {

    private lateinit var fragmentView: View
    private lateinit var tabContext: Context

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val locale = Locale
            .getDefault()
        locale.language
        // onCreate runs after the fragment is attached, so context is available here, and
        // setupTabs relies on this value being set before onCreateView.
        tabContext = context!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // With a null parent, the root's layout params are not resolved against container, and the
        // fragment framework attaches the returned view itself.
        fragmentView = inflater.inflate(R.layout.fragment_favorite, null)

        // Set up the ViewPager with the sections adapter.
        viewPager = fragmentView.findViewById(R.id.viewpager)
        // The adapter must be set before setupWithViewPager, which builds one tab per adapter
        // page. Without it there are no tabs, and getTabAt(0)!! in setupTabs throws.
        setupViewPager(viewPager)

        tabLayout = fragmentView.findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
        setupTabs()

        return fragmentView
    }

    /**
     * Keeps pages and titles in two parallel lists. addFragment appends to both, so index i of
     * each list refers to the same page.
     */
    internal inner class FavoritesPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val fragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            fragmentTitleList.add(title)
        }

        /**
         * These titles become the default tab text, but setupTabs puts custom views in place of
         * the visible tab content.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return fragmentTitleList[position]
        }
    }

    // setting up tabs
    private fun setupTabs() {
        // The first tab starts in the active color because the pager opens on page 0, and the
        // second starts dimmed.
        val tabOne = View.inflate(tabContext, R.layout.custom_tab_favorites, null) as TextView
        tabOne.setText(getString(R.string.textFavMain))
        tabOne.setTextColor(ContextCompat.getColor(tabContext, R.color.tabActiveColor))
        tabLayout.getTabAt(0)!!.setCustomView(tabOne)

        val tabTwo = View.inflate(tabContext, R.layout.custom_tab_favorites, null) as TextView
        tabTwo.setText(getString(R.string.textCooked))
        tabTwo.setTextColor(ContextCompat.getColor(tabContext, R.color.text30))
        tabLayout.getTabAt(1)!!.setCustomView(tabTwo)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The cast holds because both tabs were given a TextView custom view above. A tab
                // without one would throw here.
                val txt = tab.customView as TextView
                txt.setTextColor(ContextCompat.getColor(tabContext, R.color.tabActiveColor))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val txt = tab.customView as TextView
                txt.setTextColor(ContextCompat.getColor(tabContext, R.color.text30))
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // divider between the tabs
        val root = this.tabLayout.getChildAt(0) as LinearLayout
        // SHOW_DIVIDER_MIDDLE draws dividers only between tab views, with none before the first
        // tab or after the last.
        root.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val drawable = GradientDrawable()
        drawable.setColor(ContextCompat.getColor(tabContext, R.color.text30))
        // The 1x1 intrinsic size makes the divider one pixel wide. dividerPadding is in pixels and
        // is trimmed from its top and bottom.
        drawable.setSize(1, 1)
        root.dividerPadding = 10
        root.dividerDrawable = drawable
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Using childFragmentManager nests the page fragments under this fragment's own lifecycle.
        val adapter = FavoritesPagerAdapter(childFragmentManager)
        // This order sets tab indices 0 and 1, which setupTabs labels as main favorites and
        // cooked.
        adapter.addFragment(FavoritesFragment2(), "ONE_FAVOR")
        adapter.addFragment(FavoritesMadeFragment(), "TWO_FAVOR")
        viewPager.adapter = adapter
    }
}
