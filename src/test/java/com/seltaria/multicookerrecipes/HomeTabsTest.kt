/*
 * Checks that the home screen's tab bar holds five tabs and that clicking each tab puts the
 * matching fragment into the container. TestHost.start prepares the environment before the test.
 * TestHost.idle runs pending main-thread work after launch and after each click, so the fragment
 * transaction has finished before the container is read.
 */
package com.seltaria.multicookerrecipes

import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    @Before
    fun setUp() {
        TestHost.start()
    }

    @Test
    fun theFiveTabsSwitchScreens() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(5, tabs.tabCount)
        // Home at position 0 is checked last, after another tab has been selected, so its click is
        // a real switch back to it.
        val expected = listOf<Pair<Int, Class<out Fragment>>>(
            1 to FavoritesFragment::class.java,
            2 to SearchCategoryFragment::class.java,
            3 to ShoppingFragment::class.java,
            4 to RegistrationFragment::class.java,
            0 to HomeFragment::class.java
        )
        for ((position, screen) in expected) {
            tabs.getTabAt(position)!!.view.performClick()
            TestHost.idle()
            val shown = activity.supportFragmentManager.findFragmentById(R.id.container)
            // On failure the message names the tab position and whatever the container held, null
            // included.
            assertTrue("tab $position shows $shown", screen.isInstance(shown))
        }
    }
}
