/*
 * Checks that HomeActivity starts on a feed built from the recipes that RecipeLoader reads. It
 * also checks that stopping and restarting while signed in keeps the count reported by
 * TestHost.listenerCount() unchanged, and that destroying the activity brings the count to zero.
 */
package com.seltaria.multicookerrecipes

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun setUp() {
        TestHost.start()
    }

    @Test
    fun startsOnTheHomeFeedBuiltFromTheShippedRecipes() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
        val recipes = RecipeLoader(activity).load()
        // The static HomeActivity.recipes must hold the same titles in the same order as a fresh
        // load.
        assertEquals(recipes.map { it.title }, HomeActivity.recipes!!.map { it.title })
        val feed = activity.findViewById<RecyclerView>(R.id.recycleView)
        val newCard = feed.findViewHolderForAdapterPosition(0)!!.itemView
        val title = newCard.findViewById<TextView>(R.id.textTitle).text.toString()
        // The first feed card shows one of the last 10 loaded recipes; the title is passed as the
        // message so a failure names it.
        assertTrue(title, recipes.takeLast(10).any { it.title == title })
    }

    @Test
    fun startingAgainWhileSignedInAddsNoListenerAndClosingLeavesNone() {
        // Account creation signs the user in, so the activity starts with a signed-in user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("home.start@example.com", "secret1")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestHost.idle()
        // The count after the first start is the baseline that two full stop, restart and resume
        // cycles must keep.
        val started = TestHost.listenerCount()
        repeat(2) {
            controller.pause().stop().restart().start().resume()
            TestHost.idle()
        }
        assertEquals(started, TestHost.listenerCount())
        controller.pause().stop().destroy()
        TestHost.idle()
        // After destroy no listener may remain.
        assertEquals(0, TestHost.listenerCount())
    }
}
