/*
 * Checks the home feed and the recipe lists it leads to. The screen uses its default size, so
 * itemAt scrolls each row into view before taking its view holder, and texts reads one field from
 * every row in adapter order. The checks follow the fragment shown in the container as cards are
 * tapped and back is pressed: new recipes, the random recipe, the category grid, the meal lists
 * and category lists, and a list's six sort orders. Database ratings keyed by six-digit ids feed
 * the mark and count columns. Listener counts are compared before and after each visit.
 */
package com.seltaria.multicookerrecipes

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    private lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        TestHost.start()
    }

    private fun launch() {
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
    }

    private fun shown(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    private fun list(fragment: Fragment = shown()) = fragment.requireView().findViewById<RecyclerView>(R.id.recycleView)

    /**
     * Rows off screen have no view holder, so the list is scrolled and idled before the lookup.
     */
    private fun itemAt(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        TestHost.idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Visits every row, so for long lists the list ends up scrolled to its end.
     */
    private fun texts(id: Int): List<String> {
        val list = list()
        return (0 until list.adapter!!.itemCount).map { itemAt(list, it).findViewById<TextView>(id).text.toString() }
    }

    private fun tap(view: View) {
        view.performClick()
        TestHost.idle()
    }

    private fun back() {
        activity.onBackPressed()
        TestHost.idle()
    }

    private fun toolbarTitle() = shown().requireView().findViewById<Toolbar>(R.id.toolbar).title.toString()

    @Test
    fun feedCardsOpenNewRecipesTheRandomRecipeAndTheCategoryGrid() {
        launch()
        val recipes = HomeActivity.recipes!!
        // Row 0 is the new recipes card. Its list shows every recipe of type 1, in loaded order.
        tap(itemAt(list(), 0).findViewById(R.id.buttonSeeMore))
        assertTrue(shown() is NewRecipesFragment)
        assertEquals(recipes.filter { it.type == 1 }.map { it.title }, texts(R.id.textTitle))
        back()

        // Row 2 is the random recipe card; its title is read before the tap because the opened
        // screen must match it.
        val random = itemAt(list(), 2)
        val randomTitle = random.findViewById<TextView>(R.id.textTitle).text.toString()
        tap(random.findViewById(R.id.cardView))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val opened = started.getSerializableExtra("numRecipe") as ArrayList<Recipe>
        assertEquals(randomTitle, opened[0].title)

        // Row 3 is the categories card, and its button opens the full grid of six.
        val categories = itemAt(list(), 3)
        assertEquals("Categories", categories.findViewById<TextView>(R.id.nameCategory).text.toString())
        tap(categories.findViewById(R.id.moreButton))
        assertTrue(shown() is CategoryListFragment)
        assertEquals(listOf("Soups", "Porridge", "Meat", "Poultry", "Fish", "Vegetables"), texts(R.id.textCategory))
        // Grid position 2 is "Meat", whose list holds the recipes with category 2.
        tap(itemAt(list(), 2))
        assertTrue(shown() is CategoryRecipesFragment)
        assertEquals("Meat", toolbarTitle())
        assertEquals(recipes.filter { it.category == 2 }.map { it.title }, texts(R.id.textTitle))
    }

    @Test
    fun eachMealAndCategoryCardOpensItsOwnRecipeList() {
        launch()
        val recipes = HomeActivity.recipes!!
        // The subcategory codes are not in card order, e.g. Lunch is 102 and Supper 101. mapOf
        // keeps insertion order, so its keys can be compared with the cards' order.
        val meals = mapOf("Breakfast" to 100, "Lunch" to 102, "Dinner" to 103, "Supper" to 101)
        val cards = mutableListOf<String>()
        for (i in 0 until 4) {
            // Row 1 holds a nested list of four meal cards.
            val card = itemAt(itemAt(list(), 1).findViewById(R.id.recycleView), i)
            val name = card.findViewById<TextView>(R.id.textMenu).text.toString()
            cards.add(name)
            tap(card)
            assertEquals(name, toolbarTitle())
            assertEquals(name, recipes.filter { it.subcategory == meals[name] }.map { it.title }, texts(R.id.textTitle))
            back()
        }
        assertEquals(meals.keys.toList(), cards)
        for (i in 0 until 6) {
            val card = itemAt(itemAt(list(), 3).findViewById(R.id.recycleView), i)
            val name = card.findViewById<TextView>(R.id.textCategory).text.toString()
            tap(card)
            assertEquals(name, toolbarTitle())
            // Category card i lists the recipes with category i, so position stands for the
            // category number.
            assertEquals(name, recipes.filter { it.category == i }.map { it.title }, texts(R.id.textTitle))
            back()
        }
    }

    @Test
    fun theRecipeListHasSixSortOrders() {
        val posts = FirebaseDatabase.getInstance().reference.child("posts").child("short-user-posts")
        // 555524 gets ratings 5 and 4 (average 4.5, count 2), 555519 gets 5 and 555534 gets 3.
        posts.child("555524").setValue(mapOf("a" to mapOf("starCount" to 5L), "b" to mapOf("starCount" to 4L)))
        posts.child("555519").setValue(mapOf("a" to mapOf("starCount" to 5L)))
        posts.child("555534").setValue(mapOf("c" to mapOf("starCount" to 3L)))
        launch()
        tap(itemAt(itemAt(list(), 1).findViewById(R.id.recycleView), 0))
        assertEquals("Breakfast", toolbarTitle())
        val spinner = shown().requireView().findViewById<Spinner>(R.id.spinner)
        val names = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        assertEquals(listOf("Oldest first", "Newest first", "Most reviewed", "Best rated", "A to Z", "Z to A"), names)

        val millet = "Millet porridge with pumpkin"
        val cottage = "Cottage cheese casserole"
        val omelette = "Steamed omelette"
        val yogurt = "Homemade yogurt"
        val rice = "Rice porridge for kids"
        val oatmeal = "Oatmeal with banana and honey"
        val orders = listOf(
            listOf(millet, cottage, omelette, yogurt, rice, oatmeal),
            listOf(oatmeal, rice, yogurt, omelette, cottage, millet),
            listOf(omelette, cottage, oatmeal, yogurt, millet, rice),
            listOf(cottage, omelette, oatmeal, yogurt, millet, rice),
            listOf(cottage, yogurt, millet, oatmeal, rice, omelette),
            listOf(omelette, rice, oatmeal, millet, yogurt, cottage)
        )
        // The loop ends at position 0, so "Oldest first" is checked after the list has been
        // reordered.
        for (position in listOf(1, 2, 3, 4, 5, 0)) {
            spinner.setSelection(position)
            TestHost.idle()
            assertEquals(names[position], orders[position], texts(R.id.textTitle))
        }
        spinner.setSelection(3)
        TestHost.idle()
        // Under "Best rated" the rated recipes come first, 5, then 4.5 from 555524, then 3; the
        // three unrated rows show 0.
        assertEquals(listOf("5", "4.5", "3", "0", "0", "0"), texts(R.id.textMark))
        assertEquals(listOf("1", "2", "1", "0", "0", "0"), texts(R.id.textKol))
    }

    @Test
    fun aRatingLandsOnItsOwnRecipeAfterTheOrderChangesAndTheListLeavesNoListenersBehind() {
        launch()
        // Listener count on the home feed alone, which the list must restore when it is left.
        val home = TestHost.listenerCount()
        tap(itemAt(itemAt(list(), 1).findViewById(R.id.recycleView), 0))
        val opened = TestHost.listenerCount()
        val spinner = shown().requireView().findViewById<Spinner>(R.id.spinner)
        spinner.setSelection(4)
        TestHost.idle()
        // Changing the sort order must not add listeners.
        assertEquals(opened, TestHost.listenerCount())
        // Steamed omelette (555524), last in A to Z order.
        FirebaseDatabase.getInstance().reference.child("posts").child("short-user-posts").child("555524")
            .setValue(mapOf("a" to mapOf("starCount" to 4L)))
        TestHost.idle()
        // After the A to Z reordering the new single rating of 4 shows on the last row, with
        // average 4 and count 1.
        assertEquals(listOf("0", "0", "0", "0", "0", "4"), texts(R.id.textMark))
        assertEquals(listOf("0", "0", "0", "0", "0", "1"), texts(R.id.textKol))
        back()
        assertEquals(home, TestHost.listenerCount())
    }

    @Test
    fun theHomeFeedAndTheNewRecipesListLeaveNoListenersBehind() {
        // A signed-in user, so the feed starts with the listeners it sets up for that state.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("home.feed@example.com", "secret1")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        activity = controller.get()
        TestHost.idle()
        val home = TestHost.listenerCount()
        tap(itemAt(list(), 0).findViewById(R.id.buttonSeeMore))
        back()
        // Back from the new recipes list returns to the home fragment, with the same count as
        // before.
        assertTrue(shown() is HomeFragment)
        assertEquals(home, TestHost.listenerCount())
        controller.pause().resume()
        TestHost.idle()
        assertEquals(home, TestHost.listenerCount())
    }

    @Test
    fun anEmptyRecipeListShowsTheBareHomeScreen() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).create()
        // The empty list is set between create and start, so the screens built on start and resume
        // see no recipes.
        HomeActivity.recipes = ArrayList()
        activity = controller.start().resume().visible().get()
        TestHost.idle()
        assertTrue(shown() is HomeFragment)
        // With no recipes the home feed gets no adapter at all, not an empty one.
        assertNull(list().adapter)
    }
}
