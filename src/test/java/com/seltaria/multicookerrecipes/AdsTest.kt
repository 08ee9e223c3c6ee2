/*
 * Checks that the app's ads follow the timestamp in the "reward" preferences and the flag in the
 * "premium" preferences. It drives a HomeActivity and the RecipeActivity it starts under
 * Robolectric. Banners are found by scanning the top-level layout for AdView children, and the
 * interstitial is read from RecipeActivity's private field by reflection. The preferences are
 * written before an activity is built, because each test expects the screens it then opens to act
 * on them.
 */
package com.seltaria.multicookerrecipes

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun setUp() {
        TestHost.start()
    }

    private fun startHome(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
        return home
    }

    /**
     * The intent that home.openRecipe recorded is taken from the shadow and used to build the
     * RecipeActivity, so the recipe screen gets exactly the extras HomeActivity put in.
     */
    private fun openRecipe(home: HomeActivity): RecipeActivity {
        home.openRecipe(0)
        val recipe = Robolectric.buildActivity(RecipeActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        TestHost.idle()
        return recipe
    }

    /**
     * Only direct children of mainLayout are checked, so an AdView nested deeper would not be
     * counted.
     */
    private fun banners(activity: Activity): List<AdView> {
        val layout = activity.findViewById<ViewGroup>(R.id.mainLayout)
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<AdView>()
    }

    /** The interstitial RecipeActivity shows on leaving (it cannot load offline, so it is looked at). */
    private fun interstitial(recipe: RecipeActivity): InterstitialAd? =
        RecipeActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
            .get(recipe) as InterstitialAd?

    private fun rewardedHoursAgo(hours: Long) {
        // Subtracting whole hours from the current time, so hours = 23 stores now minus 82,800,000
        // ms.
        val time = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)
        // commit() writes synchronously, so the value is in place before the next activity is
        // built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("reward", Context.MODE_PRIVATE)
            .edit().putString("numbers", time.toString()).commit()
    }

    @Test
    fun aPlainUserGetsBannersAndAnInterstitialOnLeavingARecipe() {
        val home = startHome()
        // An AdView without a listener was never requested; the last one with a listener is the
        // banner this test drives.
        val banner = banners(home).last { it.adListener != null }
        banner.adListener.onAdLoaded() // what the ad library calls once a banner is served
        // Tab 1 is clicked after the load, and the banner is expected to stay visible across the
        // tab change.
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.view.performClick()
        TestHost.idle()
        assertEquals(View.VISIBLE, banner.visibility)

        val recipe = openRecipe(home)
        assertEquals(home.getString(R.string.banner_recipe), banners(recipe).single().adUnitId)
        assertEquals(home.getString(R.string.interstitial), interstitial(recipe)!!.adUnitId)
    }

    @Test
    fun aRewardHidesTheAdsFor24Hours() {
        // 23 hours lies inside the 24-hour window, so no banner is requested on home and the
        // recipe screen has neither kind of ad.
        rewardedHoursAgo(23)
        val home = startHome()
        assertTrue(banners(home).all { it.adListener == null }) // no banner requested
        val recipe = openRecipe(home)
        assertTrue(banners(recipe).isEmpty())
        assertNull(interstitial(recipe))

        // Home stays open and only the newly built recipe screen is expected to act on the older
        // timestamp; 25 hours lies outside the window, so one banner and an interstitial come
        // back.
        rewardedHoursAgo(25)
        val later = openRecipe(home)
        assertEquals(1, banners(later).size)
        assertTrue(interstitial(later) != null)
    }

    @Test
    fun aPurchaseOfNoAdsMakesTheUserPremium() {
        val home = startHome()
        BillingClient.testPurchase("no_ads_app")
        TestHost.idle()
        // After the purchase of "no_ads_app" has been fed in and idled, the premium flag is
        // expected to hold the string "1".
        assertEquals("1", home.getSharedPreferences("premium", Context.MODE_PRIVATE).getString("numbers", ""))
        val recipe = openRecipe(home)
        assertTrue(banners(recipe).isEmpty())
        assertNull(interstitial(recipe))
    }
}
