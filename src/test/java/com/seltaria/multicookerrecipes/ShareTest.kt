/*
 * Robolectric tests that both share actions send the recipe's Firebase Dynamic Links short link as
 * plain text. shortLinkTo builds the expected link from the app's settings: it makes a long link
 * to the recipe page under url_for_deeplink, with the domen_deeplink prefix and Android
 * parameters, then shortens it. sharedText unwraps the chooser intent the activity started. Pages
 * are named by the recipe number padded to six digits, e.g. 515 gives "recipe000515.html".
 */
package com.seltaria.multicookerrecipes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        TestHost.start()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
    }

    /** The short link the app's settings give for the recipe page "recipe<page>.html". */
    private fun shortLinkTo(page: String): String {
        // version_for_share_link must be a whole number: toInt throws NumberFormatException
        // otherwise.
        val long = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(home.getString(R.string.url_for_deeplink) + "recipe$page.html"))
            .setDomainUriPrefix(home.getString(R.string.domen_deeplink))
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder(home.packageName)
                .setMinimumVersion(home.getString(R.string.version_for_share_link).toInt()).build())
            .buildDynamicLink().uri
        // The short link task's result is read without waiting; Task.getResult throws
        // IllegalStateException if the task is not yet complete.
        return FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(long)
            .buildShortDynamicLink().result.shortLink.toString()
    }

    /** The text of the ACTION_SEND that the share chooser the activity started wraps. */
    private fun sharedText(activity: Activity): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The ACTION_SEND intent travels inside the chooser as its EXTRA_INTENT; the !! fails if
        // it is missing.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun theRecipeMenuSharesTheRecipesShortLink() {
        val recipe = HomeActivity.recipes!![3]
        // The fourth recipe is opened through HomeActivity.openRecipe with its numArray, and the
        // screen is built from the intent that call started.
        home.openRecipe(recipe.numArray)
        val screen = Robolectric.buildActivity(RecipeActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        TestHost.idle()
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)
        TestHost.idle()
        assertEquals(shortLinkTo("%06d".format(recipe.number)), sharedText(screen))
    }

    @Test
    fun theRandomCardSharesItsRecipesShortLink() {
        val feed = home.findViewById<RecyclerView>(R.id.recycleView)
        // Advancing the main looper's clock by a second runs the work posted in that time, so the
        // card at position 2 is bound before it is read.
        feed.scrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val card = feed.findViewHolderForAdapterPosition(2)!!.itemView
        // The card's recipe is random, so tapping the card and reading the recipe its intent
        // carries tells which recipe the share button should link to.
        card.findViewById<View>(R.id.cardView).performClick()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val recipe = (shadowOf(home).nextStartedActivity.getSerializableExtra("numRecipe") as ArrayList<Recipe>)[0]
        card.findViewById<View>(R.id.buttonShare).performClick()
        TestHost.idle()
        assertEquals(shortLinkTo("%06d".format(recipe.number)), sharedText(home))
    }
}
