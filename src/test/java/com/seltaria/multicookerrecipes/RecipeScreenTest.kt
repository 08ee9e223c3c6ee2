/*
 * Drives the recipe screen through Robolectric with seeded Firebase data. The tests cover the
 * header's nutrition, portions, category, rating and review samples; the ingredient rows; the
 * footer's steps and more-recipes cards; the buttons that open other screens; calendar permission
 * handling; shared-preference marks; and the app-indexing entry. Recipes come from RecipeLoader.
 * Each test either opens one as the home screen does or passes its own Recipe under numRecipe.
 * TestHost.close runs after every test, and several tests compare TestHost.listenerCount before
 * and after screens close to show that no database listener is left behind.
 */
package com.seltaria.multicookerrecipes

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract.Events
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 3 (recipe screen), 13 (calendar) and 17 (search indexing). A tall screen lays out every row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h6000dp")
class RecipeScreenTest {
    /**
     * The application returned by TestHost.start, used to build intents and read shared
     * preferences.
     */
    private lateinit var app: Application
    /**
     * Loaded once per test, in the order the home screen indexes them: index 0 here is the recipe
     * openRecipe(0) opens, as the title checks confirm.
     */
    private lateinit var recipes: List<Recipe>

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() {
        app = TestHost.start()
        recipes = RecipeLoader(app).load()
    }

    /** Opens recipe [index] the way the home screen does (HomeActivity.openRecipe). */
    private fun openFromHome(index: Int): RecipeActivity {
        // Under Robolectric, openRecipe only records the intent it starts. That intent is read
        // back from the shadow and launched by open.
        val home = TestHost.launch(HomeActivity::class.java)
        home.openRecipe(index)
        return open(shadowOf(home).nextStartedActivity)
    }

    private fun open(intent: Intent): RecipeActivity {
        // Fails first if the intent targets another activity, so a wrong target is reported
        // plainly rather than as a missing view later.
        assertEquals(RecipeActivity::class.java.name, intent.component!!.className)
        return TestHost.launch(RecipeActivity::class.java, intent)
    }

    /** A recipe of the test's own, in the form openRecipe puts in the intent. */
    private fun open(recipe: Recipe) =
        open(Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipe)))

    /** The row at [position] of the recipe list; a negative position counts from the end. */
    private fun row(activity: RecipeActivity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycle)
        // Example: with 10 items, position -1 becomes 9, the footer.
        val p = if (position < 0) list.adapter!!.itemCount + position else position
        // Scrolling and then idling lays the row out. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and the !! turns that into a test failure.
        list.scrollToPosition(p)
        TestHost.idle()
        return list.findViewHolderForAdapterPosition(p)!!.itemView
    }

    /**
     * Reads started intents until nextStartedActivity returns null, which also empties the
     * recorded list for later reads.
     */
    private fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Builds one review entry in the shape the screen reads under posts/user-posts. Callers can
     * drop keys from the map, as the review without starCount does.
     */
    private fun review(author: String, body: String, stars: Int) =
        mapOf("uid" to "uid-$author", "author" to author, "body" to body, "starCount" to stars, "photoUser" to "")

    @Test
    fun homeOpensTheRecipeWithNutritionIngredientsStepsReviewsAndMoreRecipes() {
        val posts = FirebaseDatabase.getInstance().reference.child("posts")
        // 555511 is the number of recipes[0] (see the app-indexing test), so these two reviews
        // belong to the recipe opened below.
        posts.child("user-posts").child("555511").setValue(
            mapOf("a" to review("Olga", "Very tasty", 5), "b" to review("Ivan", "Too plain", 3))
        )
        for (r in recipes) {
            // Every recipe gets one four-star short entry under its number padded to six digits
            // (903 becomes "000903"), so each more-recipes card shows mark 4 and count 1.
            posts.child("short-user-posts").child("%06d".format(r.number)).setValue(mapOf("a" to mapOf("starCount" to 4)))
        }
        val porridge = recipes[0] // 3.9/3.1/17.6/113/1200, breakfast, 7 ingredients, 5 steps
        val activity = openFromHome(0)

        val header = row(activity, 0)
        assertEquals(porridge.title, text(header, R.id.textTitle))
        // The weight slot of 1200 gives 1200 × 0.7 / 200 = 4.2 portions, shown as 4.
        assertEquals(
            listOf("Protein 3.9 g", "Fat 3.1 g", "Carbs 17.6 g", "113.0 kcal", "4"),
            listOf(R.id.textProt, R.id.textFat, R.id.textCarb, R.id.textKcal, R.id.kolPortion).map { text(header, it) }
        )
        assertEquals("Breakfast", text(header, R.id.nameCategory))
        // The mark is the average of 5 and 3, which is 4.0, over two reviews. The three-star
        // review counts toward the average even though it is not shown as a sample.
        assertEquals(listOf("4.0", "(2)", "Reviews: 2"), listOf(R.id.textMark, R.id.textKol, R.id.textMarks).map { text(header, it) })
        // Only reviews of four stars or more are shown as samples.
        val samples = header.findViewById<LinearLayout>(R.id.reviewsLayout)
        assertEquals(1, samples.childCount)
        assertEquals("Very tasty", text(samples.getChildAt(0), R.id.textReview))

        val ingredients = porridge.ingredients.split("\n")
        // The adapter holds the header, one row per ingredient line and two more rows, the last of
        // which is the footer. Seven ingredients give 10 rows.
        assertEquals(ingredients.size + 3, activity.findViewById<RecyclerView>(R.id.recycle).adapter!!.itemCount)
        // Row 7 holds the seventh ingredient, ingredients[6], because row 0 is the header.
        assertEquals(ingredients[6], text(row(activity, 7), R.id.textIngredient))

        val footer = row(activity, -1)
        val steps = footer.findViewById<LinearLayout>(R.id.directionsLayout)
        assertEquals("Step 1", text(steps.getChildAt(0), R.id.textStep))
        assertEquals("Rinse the millet in several waters until the water runs clear.", text(steps.getChildAt(0), R.id.textDirection))
        // The child after step 2 is the kcal button, so every later step sits one child index
        // above its step number.
        assertEquals("Step 5", text(steps.getChildAt(5), R.id.textStep)) // the kcal button follows step 2
        val more = footer.findViewById<LinearLayout>(R.id.moreLayout)
        val picked = activity.moreRecipeIndexes!!
        val cards = (0 until 2).flatMap { n ->
            val item = more.getChildAt(n)
            listOf(
                listOf(text(item, R.id.textTitle), text(item, R.id.textMark), text(item, R.id.textKol)),
                listOf(text(item, R.id.textTitle2), text(item, R.id.textMark2), text(item, R.id.textKol2))
            )
        }
        // Reading cards row by row yields picks 0 and 2, then 1 and 3. So the first two picks fill
        // the left slots and the next two fill the right slots, each showing mark 4 from one
        // review.
        assertEquals(listOf(0, 2, 1, 3).map { listOf(recipes[picked[it]].title, "4", "1") }, cards)
    }

    @Test
    fun mealCardAuthorAndKcalButtonOpenTheirScreens() {
        // Takes the first shipped recipe that has an author uid and subcategory 103, so both the
        // author link and the meal card have a target.
        val byUser = recipes.indexOfFirst { it.uid.isNotEmpty() && it.subcategory == 103 }
        val activity = openFromHome(byUser)
        val header = row(activity, 0)
        assertEquals(recipes[byUser].author, text(header, R.id.nameUser))

        header.findViewById<View>(R.id.categoryLayout).performClick()
        val meal = shadowOf(activity).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, meal.component!!.className)
        // The meal card passes the recipe's subcategory as num. The 0 is only the fallback
        // getIntExtra returns when the extra is missing.
        assertEquals(103, meal.getIntExtra("num", 0))
        header.findViewById<View>(R.id.nameUser).performClick()
        val author = shadowOf(activity).nextStartedActivity
        assertEquals(UserRecipesListActivity::class.java.name, author.component!!.className)
        assertEquals(recipes[byUser].uid, author.getStringExtra("userUid"))
        row(activity, -1).findViewById<View>(R.id.buttonKcal).performClick()
        val kcal = shadowOf(activity).nextStartedActivity
        assertEquals(KcalActivity::class.java.name, kcal.component!!.className)

        // Launching each recorded intent checks that the target screens start with the extras they
        // were given.
        for (intent in listOf(meal, author, kcal)) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            TestHost.launch(cls, intent)
        }
    }

    @Test
    fun theAuthorsRecipesScreenLeavesNoDatabaseListenerWhenClosed() {
        val author = recipes.first { it.uid.isNotEmpty() }.uid // the author of two shipped recipes
        // Counted before the author's screen opens, so any listener the screen adds must be gone
        // once TestHost.close has run.
        val before = TestHost.listenerCount()
        TestHost.launch(UserRecipesListActivity::class.java,
            Intent(app, UserRecipesListActivity::class.java).putExtra("userUid", author))
        TestHost.close()
        // Changing the author's data after the screen is closed gives a leftover listener
        // something to receive. Idling delivers any such event before the count is compared.
        FirebaseDatabase.getInstance().reference.child("Users/$author/photoUrl").setValue("https://localhost/photo.jpg")
        TestHost.idle()
        assertEquals(before, TestHost.listenerCount())
    }

    @Test
    fun portionsAreSeventyPercentOfTheWeightOver200AtLeastOneAndValuesRoundToOneDecimal() {
        // 12.35 shows as 12.4, 8.04 as 8.0, 30.25 as 30.3 and 245.55 as 245.6. The weight of 250
        // gives 250 × 0.7 / 200 = 0.875 portions, raised to the minimum of 1.
        val light = Recipe(901, 0, "Light", "Egg - 1", "1. Boil the egg.", "", "12.35/8.04/30.25/245.55/250", 1, 0, 0, "", "", 0, "0")
        val header = row(open(light), 0)
        assertEquals(
            listOf("Protein 12.4 g", "Fat 8.0 g", "Carbs 30.3 g", "245.6 kcal", "1"),
            listOf(R.id.textProt, R.id.textFat, R.id.textCarb, R.id.textKcal, R.id.kolPortion).map { text(header, it) }
        )
        // Without the weight slot neither nutrition nor portions show.
        for (info in listOf("1/2/3", "1/2/3/4")) {
            // Both a three-slot and a four-slot string are tried, so a kcal value present without
            // a weight still hides both layouts.
            val bare = Recipe(902, 0, "Bare", "Egg - 1", "1. Boil the egg.", "", info, 1, 0, 0, "", "", 0, "0")
            val bareHeader = row(open(bare), 0)
            assertEquals(View.GONE, bareHeader.findViewById<View>(R.id.kcalLayout).visibility)
            assertEquals(View.GONE, bareHeader.findViewById<View>(R.id.portionLayout).visibility)
        }
        // Closed screens leave no database listeners behind.
        TestHost.close()
        // Compared with zero rather than a count taken earlier: once every screen is closed, no
        // database listener may remain.
        assertEquals(0, TestHost.listenerCount())
    }

    @Test
    fun aBlankLineBetweenStepsIsNoStepAndAReviewWithoutStarsCountsAsZero() {
        // The second review has its starCount key removed entirely, not set to 0.
        FirebaseDatabase.getInstance().reference.child("posts").child("user-posts").child("000903").setValue(
            mapOf("a" to review("Olga", "Very tasty", 5), "b" to review("Ivan", "Fine", 0) - "starCount")
        )
        val activity = open(Recipe(903, 0, "Eggs", "Egg - 1", "1. Boil the egg.\n\n2. Peel it.", "", "1/1/1/1/200", 1, 0, 0, "", "", 0, "0"))
        // (5 + 0) / 2 gives 2.5, and both reviews are counted.
        assertEquals(listOf("2.5", "(2)"), listOf(R.id.textMark, R.id.textKol).map { text(row(activity, 0), it) })
        val steps = row(activity, -1).findViewById<LinearLayout>(R.id.directionsLayout)
        // The blank line yields no child, so child 1 is the second step, with its leading "2. "
        // removed from the direction text.
        assertEquals(listOf("Step 2", "Peel it."), listOf(R.id.textStep, R.id.textDirection).map { text(steps.getChildAt(1), it) })
    }

    @Test
    fun aFavouriteOrMadeMarkSetOnAnotherRecipeScreenIsKeptWhenTheFirstOneTogglesItsOwn() {
        fun own(number: Int) = Intent(app, RecipeActivity::class.java).putExtra(
            "numRecipe", arrayListOf(Recipe(number, 0, "Own $number", "Egg - 1", "1. Boil the egg.", "", "1/1/1/1/200", 1, 0, 0, "", "", 0, "0")))
        // The first screen is built through its controller so it can be paused and stopped while
        // the second runs, then brought back with restart and resume.
        val first = Robolectric.buildActivity(RecipeActivity::class.java, own(901)).setup()
        first.pause().stop()
        val second = open(own(902))
        for (id in listOf(R.id.buttonFavor, R.id.textMade)) row(second, 0).findViewById<View>(id).performClick()
        first.restart().resume()
        for (id in listOf(R.id.buttonFavor, R.id.textMade)) row(first.get(), 0).findViewById<View>(id).performClick()
        // Each value concatenates six-digit numbers. 902 is stored by the second screen, and 901
        // is added by the first screen's later toggle. So the first screen must keep 902 rather
        // than write back only its own mark.
        assertEquals(listOf("000902000901", "000902000901"), listOf("myfavoritesnew", "mymade").map {
            app.getSharedPreferences(it, Context.MODE_PRIVATE).getString("numbers", null) })
        first.pause().stop().destroy()
    }

    @Test
    fun planButtonsAskForTheCalendarPermissionThenOpenTheCalendarInsert() {
        val title = recipes[0].title
        val activity = openFromHome(0)
        // Denying first makes the click ask for the permission instead of opening the calendar.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR)
        row(activity, 0).findViewById<View>(R.id.textCalendar).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_CALENDAR), asked.requestedPermissions)
        // The result is delivered by hand. With DENIED no ACTION_INSERT may be started, and
        // started also empties the recorded intents so the next read sees only what the grant
        // starts.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(started(activity).none { it.action == Intent.ACTION_INSERT })

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        // Replaying the same request code with GRANTED opens the insert that the header's button
        // asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val first = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, first.action)
        assertEquals("vnd.android.cursor.item/event", first.type)
        // Both texts quote the recipe title with a space before the closing quote.
        assertEquals("Cook \"$title \"", first.getStringExtra(Events.TITLE))
        assertEquals("Time to cook \"$title \"", first.getStringExtra(Events.DESCRIPTION))

        // Once granted, the footer's button opens the insert at once.
        row(activity, -1).findViewById<View>(R.id.buttonPlanFooter).performClick()
        val second = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, second.action)
        // The footer's description differs from the header's, though it names the same recipe.
        assertEquals("Reminder to cook \"$title \"", second.getStringExtra(Events.DESCRIPTION))
    }

    @Test
    fun openingARecipeHandsItToAppIndexing() {
        openFromHome(0)
        // last() takes the most recent update, which is the recipe just opened.
        val indexed = FirebaseAppIndex.getInstance().updatedIndexables.last()
        assertEquals(recipes[0].title, indexed.name)
        // The url and image are built from resource strings followed by the recipe number 555511.
        assertEquals(app.getString(R.string.url_for_deeplink) + "recipe555511", indexed.url)
        assertEquals(app.getString(R.string.url_for_recipes) + app.getString(R.string.path_to_database) + "images/img555511.jpg", indexed.image)
        // Each ingredient and step line is followed by ", ", and a newline separates the two
        // lists: "Egg - 1\nMilk" becomes "Egg - 1, Milk, ".
        val ingredients = recipes[0].ingredients.split("\n").joinToString("") { "$it, " }
        val steps = recipes[0].directions.split("\n").joinToString("") { "$it, " }
        assertEquals(ingredients + "\n" + steps, indexed.description)
    }
}
