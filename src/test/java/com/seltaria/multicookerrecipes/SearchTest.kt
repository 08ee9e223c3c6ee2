/*
 * Robolectric tests of recipe search. Each test builds HomeActivity, switches to its third tab,
 * taps a category row, a meal card or the search button there, and builds SearchActivity from the
 * intent that tap started. The query and sort helpers drive the search screen's toolbar SearchView
 * and its Spinner, calling TestHost.idle after each step. The results helper reads the shown
 * titles one position at a time. Each list of titles is compared with HomeActivity.recipes,
 * filtered or sorted in the same way.
 */
package com.seltaria.multicookerrecipes

import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        TestHost.start()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
        // getTabAt(2) is the third tab; the !! fails the test if the layout has fewer tabs.
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        TestHost.idle()
    }

    /** Taps a view of the search tab and opens the SearchActivity it starts. */
    private fun openSearch(view: View): SearchActivity {
        view.performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so each call sees only the
        // intent its own click started.
        val intent = shadowOf(home).nextStartedActivity
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        TestHost.idle()
        return search
    }

    private fun results(search: SearchActivity): List<String> {
        val list = search.findViewById<RecyclerView>(R.id.recipeListFind)
        // The last adapter position is left out of the titles: with an itemCount of 5, positions 0
        // to 3 are read.
        return (0 until list.adapter!!.itemCount - 1).map { position ->
            list.scrollToPosition(position)
            // Measuring and laying out at the list's own size after each scroll makes the
            // RecyclerView bind a holder for that position; findViewHolderForAdapterPosition
            // returns null for an unbound one, and the !! then fails the test.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
            TestHost.idle()
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.recipeTitle).text.toString()
        }
    }

    private fun query(search: SearchActivity, text: String) {
        val toolbar = search.findViewById<Toolbar>(R.id.searchView)
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery(text, false)
        TestHost.idle()
    }

    private fun sort(search: SearchActivity, position: Int) {
        val spinner = search.findViewById<Spinner>(R.id.spinner)
        spinner.setSelection(position)
        // An AdapterView reports a changed selection during layout, so the layout call lets the
        // spinner's selection listener run.
        spinner.layout(spinner.left, spinner.top, spinner.right, spinner.bottom)
        TestHost.idle()
    }

    /**
     * The getter reads the shared list again on each use; the !! fails if it is not loaded yet.
     */
    private val recipes get() = HomeActivity.recipes!!

    @Test
    fun mealCardsAndCategoryRowsOpenTheirRecipesTheQueryFiltersAndAResultOpensTheRecipe() {
        // The third category row is expected to show exactly the recipes whose category is 2, in
        // list order.
        val byCategory = openSearch(home.findViewById<LinearLayout>(R.id.categoryLayout).getChildAt(2))
        assertEquals(recipes.filter { it.category == 2 }.map { it.title }, results(byCategory))

        val breakfast = openSearch(home.findViewById(R.id.breakfastButton))
        assertEquals(home.getString(R.string.textSearchBy, home.getString(R.string.textBreakfast)),
            breakfast.findViewById<Toolbar>(R.id.toolbar).title.toString())
        // The breakfast card is expected to list recipes of subcategory 100 and to title the
        // toolbar with the textSearchBy format.
        assertEquals(recipes.filter { it.subcategory == 100 }.map { it.title }, results(breakfast))

        query(breakfast, "PORRIDGE")
        // The query is upper case while the match ignores case, and both title and description are
        // searched, e.g. a recipe with porridge only in its description still counts.
        val porridges = recipes.filter { it.subcategory == 100 && "${it.title}${it.description}".contains("porridge", true) }
        assertEquals(porridges.map { it.title }, results(breakfast))

        val list = breakfast.findViewById<RecyclerView>(R.id.recipeListFind)
        // The last matching result is tapped; results has just laid the list out, so its holder is
        // bound.
        list.findViewHolderForAdapterPosition(porridges.size - 1)!!.itemView.performClick()
        val opened = shadowOf(breakfast).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, opened.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val recipe = (opened.getSerializableExtra("numRecipe") as ArrayList<Recipe>)[0]
        assertEquals(porridges.last().title, recipe.title)
    }

    @Test
    fun theFourSortOrdersHoldAlsoAfterTheQueryChanges() {
        val search = openSearch(home.findViewById(R.id.searchButton))
        assertEquals(home.getString(R.string.generalSearch), search.findViewById<Toolbar>(R.id.toolbar).title.toString())
        // Spinner position 0 is the default order, by number ascending; 1 is by number descending,
        // 2 by title A to Z and 3 by title Z to A.
        assertEquals(recipes.sortedBy { it.number }.map { it.title }, results(search))
        sort(search, 1)
        assertEquals(recipes.sortedByDescending { it.number }.map { it.title }, results(search))
        sort(search, 2)
        assertEquals(recipes.map { it.title }.sorted(), results(search))
        sort(search, 3)
        assertEquals(recipes.map { it.title }.sortedDescending(), results(search))

        query(search, "soup")
        val soups = recipes.filter { "${it.title}${it.description}".contains("soup", true) }.map { it.title }
        // The query keeps the sort chosen before it, so the soups stay in descending title order.
        assertEquals(soups.sortedDescending(), results(search))
        sort(search, 1)
        // Changing the sort after the query keeps the filter: only the soups, now by number
        // descending.
        assertEquals(recipes.filter { it.title in soups }.sortedByDescending { it.number }.map { it.title }, results(search))
    }
}
