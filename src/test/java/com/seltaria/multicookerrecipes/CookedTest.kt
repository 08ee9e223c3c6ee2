/*
 * Checks the "made" (cooked) mark. Tapping it on a recipe screen toggles the recipe's id in the
 * "mymade" preferences and shows a snackbar. The second page of the favourites tab lists those
 * recipes and lets each be removed. Stored ids are six-digit, zero-padded recipe numbers joined
 * with no separator, and tap order decides their order. The tall screen qualifier lets each list
 * lay out all its rows, so view holders are fetched by position without scrolling. The second test
 * checks that a row removed on resume does not pass its rating to the row that moves up.
 */
package com.seltaria.multicookerrecipes

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 5. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class CookedTest {
    private lateinit var app: Application
    private lateinit var recipes: List<Recipe>

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() {
        app = TestHost.start()
        recipes = RecipeLoader(app).load()
    }

    /**
     * Returns null when nothing was ever stored and "" once every entry has been removed, and the
     * assertions tell these two apart.
     */
    private fun cooked() = app.getSharedPreferences("mymade", Context.MODE_PRIVATE).getString("numbers", null)

    /**
     * For example, number 7 becomes "000007", and two cooked recipes 7 and 12 are stored as
     * "000007000012".
     */
    private fun id(recipe: Recipe) = "%06d".format(recipe.number)

    /**
     * Walks the whole view tree depth-first and collects the text of every snackbar message, so
     * last() is the one added most recently.
     */
    private fun snackbarTexts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { snackbarTexts(view.getChildAt(it)) }
        else if (view.id == com.google.android.material.R.id.snackbar_text) listOf((view as TextView).text.toString())
        else emptyList()

    /** Opens recipe [index] from [home] as HomeActivity.openRecipe does and returns its "made" button. */
    private fun made(home: HomeActivity, index: Int): TextView {
        home.openRecipe(index)
        val recipe = TestHost.launch(RecipeActivity::class.java, shadowOf(home).nextStartedActivity)
        // The made button sits in row 0 of the recipe screen's list.
        return recipe.findViewById<RecyclerView>(R.id.recycle).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById(R.id.textMade)
    }

    private fun tap(view: View) {
        view.performClick()
        TestHost.idle()
    }

    @Test
    fun madeOnTheRecipeTogglesAndTheCookedPageListsAndRemovesThem() {
        val home = TestHost.launch(HomeActivity::class.java)
        val made = made(home, 0)
        // The first tap adds recipe 0, turns the button to the dimmed text30 colour and shows
        // "Marked as cooked". The second tap empties the list and restores the active colour.
        tap(made)
        assertEquals(id(recipes[0]), cooked())
        assertEquals(ContextCompat.getColor(app, R.color.text30), made.currentTextColor)
        assertEquals("Marked as cooked", snackbarTexts(made.rootView).last())
        tap(made)
        assertEquals("", cooked())
        assertEquals(ContextCompat.getColor(app, R.color.tabActiveColor), made.currentTextColor)
        assertEquals("Removed from cooked", snackbarTexts(made.rootView).last())
        // Recipe 0 is re-added and recipe 2 is added from a second screen, so the stored value
        // shows that ids are appended in tap order.
        tap(made)
        tap(made(home, 2))
        assertEquals(id(recipes[0]) + id(recipes[2]), cooked())

        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        TestHost.idle()
        val tab = home.supportFragmentManager.findFragmentByTag("favorites")!!
        // Page 1 of the favourites tab's pager holds the cooked list, and it exists only once that
        // page is current.
        tab.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        TestHost.idle()
        val page = tab.childFragmentManager.fragments.filterIsInstance<FavoritesMadeFragment>().single().requireView()
        val list = page.findViewById<RecyclerView>(R.id.recycleView)
        fun titles() = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textTitle).text.toString()
        }
        // Rows follow the stored order, not the order in which the recipes were loaded.
        assertEquals(listOf(recipes[0].title, recipes[2].title), titles())

        // Removing row 0 drops only recipe 0's id, and the list shrinks to recipe 2.
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.buttonFavor))
        assertEquals(id(recipes[2]), cooked())
        assertEquals(listOf(recipes[2].title), titles())
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.buttonFavor))
        assertEquals("", cooked())
        // Removing the last entry leaves "" in the preferences and shows the empty-state layout.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.noLayout).visibility)
    }

    @Test
    fun ratingsArrivingAfterARemovalLandOnTheirOwnRows() {
        val stars = FirebaseDatabase.getInstance().reference.child("posts/short-user-posts")
        // Each recipe's ratings are child nodes with a starCount: recipe 0 has one rating of 5,
        // and recipe 1 has ratings 3 and 4.
        stars.child(id(recipes[0])).setValue(mapOf("a" to mapOf("starCount" to 5)))
        stars.child(id(recipes[1])).setValue(mapOf("a" to mapOf("starCount" to 3), "b" to mapOf("starCount" to 4)))
        app.getSharedPreferences("mymade", Context.MODE_PRIVATE).edit().putString("numbers", id(recipes[0]) + id(recipes[1])).commit()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestHost.idle()
        controller.get().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        TestHost.idle()
        val tab = controller.get().supportFragmentManager.findFragmentByTag("favorites")!!
        tab.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        TestHost.idle()
        val list = tab.childFragmentManager.fragments.filterIsInstance<FavoritesMadeFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recycleView)
        // Back in the app, the first one is removed before the reloaded ratings arrive.
        controller.pause().resume()
        // The list is measured and laid out again at its current size so that its view holders
        // match its state before row 0 is tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        // No idle runs between resume and this tap, so whatever the resume requested is only
        // delivered during the tap's idle, after row 0 was removed.
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.buttonFavor))
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Recipe 1 has moved up to row 0 and must show its own average, (3 + 4) / 2 = 3.5, and
        // count 2, not recipe 0's 5 and 1.
        assertEquals(listOf(recipes[1].title, "3.5", "2"),
            listOf(R.id.textTitle, R.id.textMark, R.id.textKol).map { row.findViewById<TextView>(it).text.toString() })
    }
}
