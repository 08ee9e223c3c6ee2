/*
 * Exercises writing reviews end to end. A user signs in through FirebaseAuth, and the recipe
 * screen opened from home starts the review writer. The stars and text sent are checked in the
 * database under posts/user-posts and posts/short-user-posts, then in the averages shown by the
 * recipe header, the breakfast category list and the home feed's new-recipes list. Each test
 * starts with TestHost.start and a fresh home activity. The recipe field always holds the last
 * screen opened, so header and openWriteReview work on it. send returns the snackbar text, which
 * tells success, missing stars and too-long text apart.
 */
package com.seltaria.multicookerrecipes

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.hedgehog.ratingbar.RatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReviewsTest {
    /**
     * Built in setUp and reused to open recipes and, in the last test, to reach the home feed.
     */
    private lateinit var home: HomeActivity
    private lateinit var recipe: RecipeActivity

    @Before
    fun setUp() {
        TestHost.start()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
    }

    private fun signIn(name: String) {
        // Signing out first and building the email from nanoTime gives each call a new account, so
        // Ann and Bob get different uids within one test.
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("$name${System.nanoTime()}@example.com", "secret1")
        TestHost.idle()
        // The display name set here is what the saved review's author field holds.
        FirebaseAuth.getInstance().currentUser!!.updateProfile(
            UserProfileChangeRequest.Builder().setDisplayName(name).build())
        TestHost.idle()
    }

    /** The recipe's header, in the RecipeActivity that HomeActivity.openRecipe starts. */
    private fun openRecipe(index: Int): View {
        home.openRecipe(index)
        // The intent recorded by the home activity is launched by hand. The screen is kept in
        // recipe for the helpers that follow.
        recipe = Robolectric.buildActivity(RecipeActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        TestHost.idle()
        return header()
    }

    private fun header(): View {
        val list = recipe.findViewById<RecyclerView>(R.id.recycle)
        // Measuring and laying out the list at its current size binds the header's holder after
        // data changes, without a tall-screen qualifier.
        list.scrollToPosition(0)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** "write" on the recipe, then the WriteReviewActivity it starts. */
    private fun openWriteReview(): WriteReviewActivity {
        // addLayout is the header's write control. The tests expect its intent to open the writer
        // when signed in and registration otherwise.
        header().findViewById<View>(R.id.addLayout).performClick()
        val intent = shadowOf(recipe).nextStartedActivity
        return Robolectric.buildActivity(WriteReviewActivity::class.java, intent).setup().get().also { TestHost.idle() }
    }

    /** Taps the k-th of the five stars, types the text and taps "ready"; answers the snackbar's text. */
    private fun send(review: WriteReviewActivity, text: String, star: Int? = null): String {
        val bar = review.findViewById<RatingBar>(R.id.ratingBar)
        if (star != null) {
            // Taps the centre of the chosen star: with a 500 px bar and star 4, x = 500 × 3.5 / 5
            // = 350, the middle of the fourth fifth.
            val x = bar.width * (star - 0.5f) / 5
            val now = SystemClock.uptimeMillis()
            // A down and an up at the same point and time make a tap. A y of 1 stays inside the
            // bar.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1f, 0))
        }
        review.findViewById<TextInputEditText>(R.id.textBody).setText(text)
        // Runs the toolbar's done action directly rather than clicking a menu view.
        review.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
        TestHost.idle()
        // Read right after idling, while the snackbar is still on screen.
        val shown = review.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // lets the snackbar go
        return shown
    }

    private val uid get() = FirebaseAuth.getInstance().currentUser!!.uid

    @Test
    fun aSignedInUserWritesAReviewThatTheRecipeAveragesAndReadAllLists() {
        signIn("Ann")
        openRecipe(0)
        val write = openWriteReview()
        assertEquals(recipe.getString(R.string.textCommentWasSend), send(write, "Soft and sweet", star = 4))
        // The full review is keyed by the writer's uid under the recipe number, and the database
        // returns the star count as a Long.
        val saved = TestHost.databaseValue("posts/user-posts/555511/$uid") as Map<*, *>
        assertEquals(listOf("Ann", "Soft and sweet", 4L, uid), listOf(saved["author"], saved["body"], saved["starCount"], saved["uid"]))
        // The short entry keeps the star count that the averages are computed from.
        assertEquals(4L, TestHost.databaseValue("posts/short-user-posts/555511/$uid/starCount"))

        val top = header()
        // A single four-star review averages to 4.0.
        assertEquals("4.0", top.findViewById<TextView>(R.id.textMark).text.toString())
        top.findViewById<View>(R.id.buttonReadAll).performClick()
        val feedbacks = Robolectric.buildActivity(FeedbacksActivity::class.java, shadowOf(recipe).nextStartedActivity)
            .setup().get()
        TestHost.idle()
        // FeedbacksActivity lists the review with its author, text and star count.
        val item = feedbacks.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Ann", "Soft and sweet", "4"), listOf(R.id.textName, R.id.textReview, R.id.textMark)
            .map { item.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun writingWhenSignedOutOpensRegistration() {
        openRecipe(0).findViewById<View>(R.id.addLayout).performClick()
        val intent = shadowOf(recipe).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, intent.component!!.className)
        // fromActivity tells registration which screen sent the user.
        assertEquals("Recipe", intent.getStringExtra("fromActivity"))
    }

    @Test
    fun aUserSignedOutMeanwhileIsSentToRegistrationAndTheClosedScreenLeavesNoListener() {
        signIn("Eve")
        openRecipe(0)
        // Taken before the writer is opened, so building and destroying a writer screen must
        // return the count to this value.
        val before = TestHost.listenerCount()
        header().findViewById<View>(R.id.addLayout).performClick()
        val write = shadowOf(recipe).nextStartedActivity
        Robolectric.buildActivity(WriteReviewActivity::class.java, write).setup().pause().stop().destroy()
        assertEquals(before, TestHost.listenerCount())
        val screen = Robolectric.buildActivity(WriteReviewActivity::class.java, write).setup()
        TestHost.idle()
        // Signing out after the screen opened makes done send the user to registration and write
        // nothing.
        FirebaseAuth.getInstance().signOut()
        screen.get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
        val intent = shadowOf(screen.get()).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, intent.component!!.className)
        assertEquals("Recipe", intent.getStringExtra("fromActivity"))
        // Nothing under posts means no review or short entry was written.
        assertNull(TestHost.databaseValue("posts"))
        screen.pause().stop().destroy()
    }

    @Test
    fun aReviewWithNoStarsOrOver500CharactersIsRefused() {
        signIn("Bob")
        openRecipe(0)
        val write = openWriteReview()
        val bar = write.findViewById<RatingBar>(R.id.ratingBar)
        // The library's private listener is reached by reflection to report a rating of 0
        // directly, leaving no stars before the first send.
        val listener = RatingBar::class.java.getDeclaredField("listener").apply { isAccessible = true }
            .get(bar) as RatingBar.OnRatingChangeListener
        listener.onRatingChange(0f)
        // With no stars, the stars message is shown even though the text itself is acceptable.
        assertEquals(write.getString(R.string.no_stars), send(write, "Fine"))
        // 501 characters are refused here and 500 accepted below, so the limit is 500 inclusive.
        assertEquals(write.getString(R.string.textToManyLetters), send(write, "a".repeat(501), star = 3))
        assertNull(TestHost.databaseValue("posts"))
        assertEquals(write.getString(R.string.textCommentWasSend), send(write, "a".repeat(500), star = 3))
        assertEquals(3L, TestHost.databaseValue("posts/short-user-posts/555511/$uid/starCount"))
    }

    @Test
    fun eachUserKeepsOneReviewAndListsShowTheAverage() {
        signIn("Ann")
        // Recipe 14 is stored as 555526 in the database paths below.
        openRecipe(14) // a new recipe for breakfast
        send(openWriteReview(), "Good", star = 5)
        // Ann's second review replaces her first, because entries are keyed by uid. Two entries
        // remain, Ann's 3 and Bob's 4, averaging 3.5.
        send(openWriteReview(), "Good enough", star = 3)
        signIn("Bob")
        send(openWriteReview(), "Nice", star = 4)
        assertEquals(2, (TestHost.databaseValue("posts/user-posts/555526") as Map<*, *>).size)
        assertEquals(2, (TestHost.databaseValue("posts/short-user-posts/555526") as Map<*, *>).size)
        assertEquals("3.5", header().findViewById<TextView>(R.id.textMark).text.toString())

        // The meal card opens the breakfast list, whose card for this recipe shows the same average.
        header().findViewById<View>(R.id.categoryLayout).performClick()
        val category = Robolectric.buildActivity(CategoryActivity::class.java, shadowOf(recipe).nextStartedActivity)
            .setup().get()
        TestHost.idle()
        // Picks, among the list's laid-out children, the card whose title matches recipe 14.
        fun card(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textTitle).text == HomeActivity.recipes!![14].title }
        fun average(card: View) = listOf(R.id.textMark, R.id.textKol).map { card.findViewById<TextView>(it).text.toString() }
        // The category card shows the count as plain "2", without the parentheses the header uses.
        assertEquals(listOf("3.5", "2"), average(card(category.findViewById(R.id.recycleView))))

        // So does its card in the home feed's new recipes list.
        home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.buttonSeeMore).performClick()
        TestHost.idle()
        val newRecipes = home.supportFragmentManager.findFragmentById(R.id.container) as NewRecipesFragment
        assertEquals(listOf("3.5", "2"), average(card(newRecipes.requireView().findViewById(R.id.recycleView))))
    }
}
