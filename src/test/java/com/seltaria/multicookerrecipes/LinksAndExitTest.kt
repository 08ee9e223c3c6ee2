/*
 * Tests how the home activity reacts to its launch intent and to being left. A numOpenRecipe extra
 * should start the recipe screen with that recipe. The favorites and shoppingCart actions select
 * their tabs. Two back presses finish the activity unless the AppRate values stored in its shared
 * preferences call for the rating dialog. Each test starts from TestHost.start and a cleared
 * AppRate singleton. The launch, back and snackbarText helpers wrap the activity and idle the main
 * looper after every step, so assertions see the settled state.
 */
package com.seltaria.multicookerrecipes

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import hotchemi.android.rate.AppRate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LinksAndExitTest {
    @Before
    fun setUp() {
        TestHost.start()
        // AppRate keeps a process-wide instance holding the application of the test that made it.
        ReflectionHelpers.setStaticField(AppRate::class.java, "singleton", null)
    }

    /**
     * setup runs create, start and resume before idling. The default intent has no action and no
     * extras, which is the plain first-launch case.
     */
    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        TestHost.idle()
        return activity
    }

    private fun back(activity: HomeActivity) {
        activity.onBackPressed()
        TestHost.idle()
    }

    /**
     * Looks for the Material snackbar's text view anywhere in the window and returns null when no
     * snackbar is in the view tree.
     */
    private fun snackbarText(activity: HomeActivity): String? {
        val view = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        return view?.text?.toString()
    }

    @Test
    fun anOpenRecipeExtraOpensThatRecipe() {
        val app = RuntimeEnvironment.getApplication()
        // The extra is passed as a string. The test expects it to start RecipeActivity with recipe
        // 555524 as the single element of the numRecipe list.
        val link = Intent(app, HomeActivity::class.java).putExtra("numOpenRecipe", "100024")
        val started = shadowOf(launch(link)).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val recipe = (started.getSerializableExtra("numRecipe") as ArrayList<Recipe>).single()
        assertEquals(555524, recipe.number)
        assertEquals("Steamed omelette", recipe.title)

        // An extra that matches no recipe must start no activity at all.
        val unknown = Intent(app, HomeActivity::class.java).putExtra("numOpenRecipe", "199999")
        assertNull(shadowOf(launch(unknown)).nextStartedActivity)
    }

    @Test
    fun shortcutActionsOpenFavouritesAndTheCart() {
        val app = RuntimeEnvironment.getApplication()
        // Only the action string differs between the two launches: "favorites" should select tab 1
        // and "shoppingCart" tab 3.
        val favourites = launch(Intent("favorites").setClass(app, HomeActivity::class.java))
        assertTrue(favourites.supportFragmentManager.findFragmentById(R.id.container) is FavoritesFragment)
        assertEquals(1, HomeActivity.getTabLayout()!!.selectedTabPosition)
        val cart = launch(Intent("shoppingCart").setClass(app, HomeActivity::class.java))
        assertTrue(cart.supportFragmentManager.findFragmentById(R.id.container) is ShoppingFragment)
        assertEquals(3, HomeActivity.getTabLayout()!!.selectedTabPosition)
    }

    @Test
    fun backTwiceLeavesWithNoRatePromptOnTheFirstLaunch() {
        // With fresh preferences the first back press only shows the snackbar and keeps the
        // activity. The second press finishes it, and no rating dialog is shown because neither
        // the launch count nor the install age has reached its threshold.
        val activity = launch()
        back(activity)
        assertFalse(activity.isFinishing)
        assertEquals("Tap back again to exit", snackbarText(activity))
        back(activity)
        assertTrue(activity.isFinishing)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun ratePromptWaitsForTwoDaysAndFiveLaunchesAndHonoursLater() {
        // These are the keys AppRate keeps in its own preference file. Writing them directly sets
        // the launch count and install date without waiting real days. commit, not apply, makes
        // the values stored before the next launch reads them.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // the fifth launch, but installed only a day ago
        prefs.edit().putLong("android_rate_install_date", now - TimeUnit.DAYS.toMillis(1)).putInt("android_rate_launch_times", 4).commit()
        var activity = launch()
        back(activity); back(activity)
        // One day of age is not enough even though this launch reaches the count, so leaving still
        // finishes the activity.
        assertTrue(activity.isFinishing)
        // installed three days ago, but only the fourth launch
        prefs.edit().putLong("android_rate_install_date", now - TimeUnit.DAYS.toMillis(3)).putInt("android_rate_launch_times", 3).commit()
        activity = launch()
        back(activity); back(activity)
        // Three days of age with a stored count of 3 still finishes, so both conditions must hold
        // together.
        assertTrue(activity.isFinishing)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // the fifth launch: leaving asks for a rating instead
        activity = launch()
        back(activity); back(activity)
        // The second back press shows the dialog instead of finishing. isCancelable false means it
        // cannot be dismissed by tapping outside it or pressing back.
        assertFalse(activity.isFinishing)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
        assertEquals("No, thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        // Pressing Later closes the dialog. The launch after it exits normally, so the prompt is
        // deferred rather than shown again at once.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestHost.idle()
        assertFalse(dialog.isShowing)
        // "Later" waits the two-day remind interval
        activity = launch()
        back(activity); back(activity)
        assertTrue(activity.isFinishing)
    }
}
