/*
 * Checks the favourites list, kept in the "myfavoritesnew" preferences as six-digit recipe ids
 * joined with no separator. The hearts on a home feed card, a recipe screen, a recipe screen's
 * "more recipes" cards and the favourites tab list all add or remove ids there. Adding appends,
 * removing drops only that id and keeps the others in order. While signed in, the same string is
 * read from and mirrored to the database under "Favorites/<uid>". After sign-out, screens opened
 * earlier must no longer write to that node. The remaining tests cover ratings after a removal and
 * the tab's number formatting.
 */
package com.seltaria.multicookerrecipes

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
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

/**
 * Job 4, in the default language, where the favourites tab keys its cards with the 0->5 digit rule
 * that the shipped numbers pass unchanged; the last test pins the rule itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class FavoritesTest {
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
     * Returns null when nothing was ever stored, which one test relies on to show that nothing was
     * read while signed out.
     */
    private fun favourites() = app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", null)

    /**
     * Zero-pads to six digits, so number 901 becomes "000901".
     */
    private fun id(recipe: Recipe) = "%06d".format(recipe.number)

    private fun home() = TestHost.launch(HomeActivity::class.java)

    private fun tap(view: View) {
        view.performClick()
        TestHost.idle()
    }

    /** The row at [position] of a recipe screen's list; -1 is its last row. */
    private fun row(screen: RecipeActivity, position: Int): View {
        val list = screen.findViewById<RecyclerView>(R.id.recycle)
        // A negative position counts from the end, so with 5 rows -1 becomes 5 - 1 = 4, the last
        // row.
        return list.findViewHolderForAdapterPosition(if (position < 0) list.adapter!!.itemCount + position else position)!!.itemView
    }

    /** Opens recipe [index] from [home] as HomeActivity.openRecipe does and taps its heart. */
    private fun heartOnRecipe(home: HomeActivity, index: Int) {
        home.openRecipe(index)
        tap(row(TestHost.launch(RecipeActivity::class.java, shadowOf(home).nextStartedActivity), 0).findViewById(R.id.buttonFavor))
    }

    /** Selects the favourites tab and returns its first page. */
    private fun favouritesTab(home: HomeActivity): FavoritesFragment2 {
        // Tab 1 is the favourites tab, and its fragment is looked up by the tag "favorites" once
        // the selection has been idled.
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        TestHost.idle()
        val tab = home.supportFragmentManager.findFragmentByTag("favorites")!!
        return tab.childFragmentManager.fragments.filterIsInstance<FavoritesFragment2>().single()
    }

    private fun favouritesList(home: HomeActivity): RecyclerView =
        favouritesTab(home).requireView().findViewById(R.id.recycleView)

    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textTitle).text.toString()
    }

    private fun heartInList(list: RecyclerView, position: Int) =
        tap(list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.buttonFavor))

    @Test
    fun heartsOnACardAndOnTheRecipeListInTheFavouritesTabWhichRemovesThem() {
        val home = home()
        val card = home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(0)!!.itemView
        // The feed's first card can show any recipe, so its recipe is found by matching the title.
        val cardRecipe = recipes.single { it.title == card.findViewById<TextView>(R.id.textTitle).text.toString() }
        tap(card.findViewById(R.id.buttonFavor))
        assertEquals(id(cardRecipe), favourites())
        // The second recipe is picked only so that its title differs from the card's, which makes
        // the two list rows distinguishable.
        val other = recipes.indexOfFirst { it.title != cardRecipe.title }
        heartOnRecipe(home, other)
        assertEquals(id(cardRecipe) + id(recipes[other]), favourites())

        val list = favouritesList(home)
        assertEquals(listOf(cardRecipe.title, recipes[other].title), titles(list))
        // Tapping a favourites row opens that recipe alone: the started intent's "numRecipe" list
        // holds just it.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf(recipes[other]).map { it.title },
            (shadowOf(home).nextStartedActivity.getSerializableExtra("numRecipe") as ArrayList<*>).map { (it as Recipe).title })
        // Removing row 0 drops the card's recipe from both the stored string and the list.
        heartInList(list, 0)
        assertEquals(id(recipes[other]), favourites())
        assertEquals(listOf(recipes[other].title), titles(list))
    }

    @Test
    fun signedInFavouritesAreReadBackOnSignInAndMirroredToTheDatabase() {
        val auth = FirebaseAuth.getInstance()
        // Creating the account signs it in, so it is signed out at once. The database value is
        // then written and the home screen is launched with no user.
        val uid = auth.createUserWithEmailAndPassword("favourites.mirror@example.com", "secret1").result!!.user!!.uid
        auth.signOut()
        FirebaseDatabase.getInstance().reference.child("Favorites").child(uid).setValue(id(recipes[2]))
        val home = home()
        // While signed out nothing has been copied into the preferences yet.
        assertEquals(null, favourites())
        // Signing in is expected to replace the local list with the database value.
        auth.signInWithEmailAndPassword("favourites.mirror@example.com", "secret1")
        TestHost.idle()
        assertEquals(id(recipes[2]), favourites())

        heartOnRecipe(home, 0)
        // A heart tapped while signed in appends to the database string in the same way as to the
        // local one.
        assertEquals(id(recipes[2]) + id(recipes[0]), TestHost.databaseValue("Favorites/$uid"))
        val list = favouritesList(home)
        assertEquals(listOf(recipes[2].title, recipes[0].title), titles(list))
        heartInList(list, 0)
        // A removal from the favourites list is mirrored too, leaving the database and the
        // preferences equal.
        assertEquals(id(recipes[0]), TestHost.databaseValue("Favorites/$uid"))
        assertEquals(id(recipes[0]), favourites())
    }

    @Test
    fun afterSigningOutTheHeartsOfScreensOpenedBeforeNoLongerWriteToTheFormerAccount() {
        val auth = FirebaseAuth.getInstance()
        // This account stays signed in until the signOut below, and the local list is preset to
        // recipe 1.
        val uid = auth.createUserWithEmailAndPassword("favourites.signout@example.com", "secret1").result!!.user!!.uid
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", id(recipes[1])).commit()
        val home = home()
        home.openRecipe(0)
        val recipe = Robolectric.buildActivity(RecipeActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        TestHost.idle()
        // The recipe screen is created while signed in and is then stopped, so it sits in the
        // background across the sign-out.
        recipe.pause().stop()
        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        // The favourites tab is built while signed in and then left for tab 4, so its list already
        // exists when it is used after the sign-out.
        favouritesTab(home)
        tabs.getTabAt(4)!!.select()
        // The database value as it stands just before the sign-out.
        val kept = TestHost.databaseValue("Favorites/$uid")
        // Three hearts follow: the favourites list, the home feed's first card and the older
        // recipe screen once resumed. None of them may change the account's node.
        auth.signOut()
        heartInList(favouritesList(home), 0)
        tabs.getTabAt(0)!!.select()
        TestHost.idle()
        tap(home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.buttonFavor))
        recipe.restart().resume()
        TestHost.idle()
        tap(row(recipe.get(), 0).findViewById(R.id.buttonFavor))
        assertEquals(kept, TestHost.databaseValue("Favorites/$uid"))
        recipe.pause().stop().destroy()
    }

    @Test
    fun favouritesAreSixDigitIdsConcatenatedAndEachHeartAddsOrDropsOnlyItsOwn() {
        // Recipes of the test's own (ids 000901...), in the intent form openRecipe builds, so no
        // "more recipes" card can be one of them.
        fun screen(number: Int) = TestHost.launch(RecipeActivity::class.java, Intent(app, RecipeActivity::class.java).putExtra(
            "numRecipe", arrayListOf(Recipe(number, 0, "Own $number", "Egg - 1", "1. Boil the egg.", "", "1/1/1/1/200", 1, 0, 0, "", "", 0, "0"))
        ))
        // Recipe 901 sits in the middle of the preset list.
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "000902000901000903").commit()
        val heart = row(screen(901), 0).findViewById<View>(R.id.buttonFavor)
        // Removing it keeps the others in their order, giving "000902000903".
        tap(heart)
        assertEquals("000902000903", favourites())
        // Adding it again appends it at the end instead of restoring its old place.
        tap(heart)
        assertEquals("000902000903000901", favourites())

        val other = screen(904)
        // The last row of the recipe screen holds the "more recipes" cards, and the heart of the
        // first card is used.
        val card = row(other, -1).findViewById<ViewGroup>(R.id.moreLayout).getChildAt(0).findViewById<View>(R.id.buttonFavor)
        // moreRecipeIndexes holds positions in the loaded recipe list, which is why the card's id
        // is taken from recipes at that index.
        val cardId = id(recipes[other.moreRecipeIndexes!![0]])
        tap(card)
        assertEquals("000902000903000901$cardId", favourites())
        tap(card)
        assertEquals("000902000903000901", favourites())
        // A card's heart and the recipe's own heart work from the same list, in either order.
        tap(card)
        tap(row(other, 0).findViewById(R.id.buttonFavor))
        assertEquals("000902000903000901${cardId}000904", favourites())
        // Removing the card drops only its id, and 000904 stays at the end.
        tap(card)
        assertEquals("000902000903000901000904", favourites())
    }

    @Test
    fun ratingsArrivingAfterARemovalLandOnTheirOwnRows() {
        val stars = FirebaseDatabase.getInstance().reference.child("posts/short-user-posts")
        stars.child(id(recipes[0])).setValue(mapOf("a" to mapOf("starCount" to 5)))
        stars.child(id(recipes[1])).setValue(mapOf("a" to mapOf("starCount" to 3), "b" to mapOf("starCount" to 4)))
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", id(recipes[0]) + id(recipes[1])).commit()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestHost.idle()
        val list = favouritesList(controller.get())
        // Back in the app, the first favourite is removed before the reloaded ratings arrive.
        controller.pause().resume()
        // The list is measured and laid out again at its current size, and the heart is tapped
        // before any idle, so ratings requested on resume arrive after row 0 is gone.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        heartInList(list, 0)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Recipe 1 has moved up to row 0 and must show its own average, (3 + 4) / 2 = 3.5, and
        // count 2.
        assertEquals(listOf(recipes[1].title, "3.5", "2"),
            listOf(R.id.textTitle, R.id.textMark, R.id.textKol).map { row.findViewById<TextView>(it).text.toString() })
    }

    @Test
    @Config(qualifiers = "en-w360dp-h4000dp")
    fun outsideUkRuKkAzBeTheTabTurnsZerosIntoFivesInIdsWithoutAFive() {
        // "12" has no 5, so the zeros padding it to six digits become fives: "000012" turns into
        // "555512". "15" contains a 5 and stays "000015".
        val page = favouritesTab(home())
        assertEquals(listOf("555512", "000015"), listOf("12", "15").map { page.formatRecipeNumber(it) })
    }
}
