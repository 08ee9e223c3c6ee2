/*
 * Checks the side drawer that the profile tab's menu button opens, and the no-ads dialog reached
 * from it. Each drawer tap goes through tapDrawerItem: it selects the profile tab, opens the
 * drawer, advances the looper frame by frame until the slide finishes, taps an item by adapter
 * position and waits for the drawer to close again. The effects are read from the intents the
 * activity started, from the "premium" and "reward" preferences, and from snackbar texts found by
 * walking the window's view tree.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerAndNoAdsTest {
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        TestHost.start()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
    }

    /** Lets the drawer's slide run: DrawerLayout moves it in computeScroll(), which each drawn frame calls. */
    private fun settleDrawer(drawer: DrawerLayout) = repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        drawer.computeScroll()
    }

    /** Opens the drawer from the profile tab's menu button and taps its item at position. */
    private fun tapDrawerItem(position: Int) {
        // Tab 4 is selected first because the menu button is looked up on that tab's screen.
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.view.performClick()
        TestHost.idle()
        home.findViewById<View>(R.id.navBarButton).performClick()
        val drawer = home.findViewById<DrawerLayout>(R.id.material_drawer_layout)
        settleDrawer(drawer)
        // The drawer opens from the END edge, and the check after the tap shows that the tap also
        // closed it.
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        val items = home.findViewById<RecyclerView>(R.id.material_drawer_recycler_view)
        items.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settleDrawer(drawer)
        assertTrue(!drawer.isDrawerOpen(GravityCompat.END))
    }

    /** Answers the no-ads dialog: the "buy" choice (checked at first) or the rewarded video. */
    private fun answerNoAdsDialog(video: Boolean) {
        // Drawer item 2 opens the no-ads dialog.
        tapDrawerItem(2)
        val dialog = ShadowDialog.getLatestDialog()
        if (video) dialog.findViewById<View>(R.id.radioAll).performClick()
        dialog.findViewById<View>(R.id.buttonOk).performClick()
        TestHost.idle()
        // The dialog must be dismissed by its OK button in both answers.
        assertTrue(!dialog.isShowing)
    }

    private fun snackbarShows(text: String, view: View = home.window.decorView): Boolean =
        (view.id == com.google.android.material.R.id.snackbar_text && (view as TextView).text == text) ||
            (view is ViewGroup && (0 until view.childCount).any { snackbarShows(text, view.getChildAt(it)) })

    @Test
    fun theProfileMenuOpensTheDrawerThatSharesRatesListsAndWrites() {
        // The drawer positions used here are 0 share, 1 rate, 3 list and 4 write; position 2 is
        // the no-ads dialog.
        tapDrawerItem(0)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and its text must end with the
        // store page address built from this package name.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.endsWith("http://play.google.com/store/apps/details?id=${home.packageName}"))

        tapDrawerItem(1)
        assertEquals("market://details?id=${home.packageName}", shadowOf(home).nextStartedActivity.dataString)

        tapDrawerItem(3)
        assertEquals("market://search?q=pub:Example Publisher", shadowOf(home).nextStartedActivity.dataString)

        tapDrawerItem(4)
        // The write item also goes through a chooser, whose inner SENDTO intent carries a bare
        // "mailto:" and one address in EXTRA_EMAIL.
        val mail = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun buyingIsAnsweredUnpaidButARewardedVideoTurnsAdsOffForADay() {
        val premium = home.getSharedPreferences("premium", Context.MODE_PRIVATE)
        val reward = home.getSharedPreferences("reward", Context.MODE_PRIVATE)
        // Choosing to buy does not complete a purchase, so the premium value stays empty.
        answerNoAdsDialog(video = false)
        assertEquals("", premium.getString("numbers", ""))

        answerNoAdsDialog(video = true)
        // The rewarded video cannot load offline: its reward comes through the app's own callback.
        home.onRewarded(object : RewardItem {
            override fun getType() = "reward"
            override fun getAmount() = 1
        })
        TestHost.idle()
        // The reward is stored as a string of epoch milliseconds, so it parses with toLong.
        val rewardTime = reward.getString("numbers", "")!!.toLong()
        // The stored time must be within 1000 ms of now, which shows it was taken when the reward
        // was granted.
        assertEquals(System.currentTimeMillis().toDouble(), rewardTime.toDouble(), 1000.0)
        assertTrue(snackbarShows(home.getString(R.string.adsOff)))
        // A rewarded video turns ads off through the reward time only and leaves the premium flag
        // empty.
        assertEquals("", premium.getString("numbers", ""))

        answerNoAdsDialog(video = true)
        // A further video request while the reward is fresh is answered with a snackbar and must
        // leave the stored time unchanged.
        assertTrue(snackbarShows(home.getString(R.string.alreadyHaveNoAds)))
        assertEquals(rewardTime.toString(), reward.getString("numbers", ""))
    }
}
