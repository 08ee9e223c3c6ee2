/*
 * Robolectric tests of the shopping list. Tapping ingredient rows in RecipeActivity stores them
 * through ShopListLoader as JSON of the form IngredientsNew, an array of one-key objects that map
 * a recipe id to objects keyed "0", "1" and so on. The cart tab is the fourth tab, an
 * ExpandableListView of recipe headers and their ingredients, with per-group and checked-item
 * delete buttons. For a signed-in user the list is also kept under IngredientsNew/<uid> in the
 * Firebase database and read back from there. The helpers build activities from the intents
 * HomeActivity starts and lay lists out so their rows exist.
 */
package com.seltaria.multicookerrecipes

import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShoppingListTest {
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        TestHost.start()
        // The controller is kept so a test can pause and resume HomeActivity.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = controller.get()
        TestHost.idle()
    }

    /** The recipe HomeActivity.openRecipe opens, built from the intent it starts. */
    private fun openRecipe(index: Int): RecyclerView {
        home.openRecipe(index)
        val intent = shadowOf(home).nextStartedActivity
        val recipe = Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().get()
        TestHost.idle()
        return recipe.findViewById(R.id.recycle)
    }

    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        TestHost.idle()
        // In the tests, ingredient rows start at position 1, and the add-all row follows them at
        // ingredient count + 1.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun ingredients(index: Int) =
        HomeActivity.recipes!![index].ingredients.split("\n").filter { it.isNotEmpty() }

    /** The shopping list as ShopListLoader reads it: recipe id -> ingredient texts. */
    private fun shopList(): Map<String, List<String>> {
        // Each array element has one key, the recipe id; its items must be keyed by their index,
        // since getString throws JSONException for a key that does not match, e.g. items keyed
        // "1","2" after a removal.
        val array = ShopListLoader(home).load().getJSONArray("IngredientsNew")
        return (0 until array.length()).associate { i ->
            val recipe = array.getJSONObject(i)
            val id = recipe.keys().next()
            val items = recipe.getJSONArray(id)
            id to (0 until items.length()).map { items.getJSONObject(it).getString(it.toString()) }
        }
    }

    /** The cart tab's rows, flat: group headers followed by their ingredients. */
    private fun openCart(): ExpandableListView {
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        TestHost.idle()
        val list = home.findViewById<ExpandableListView>(R.id.shoppingList)
        // A fixed 1080 by 4000 size lays out enough rows, because childCount and getChildAt see
        // only rows that are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    private fun texts(list: ExpandableListView) = (0 until list.childCount).map { list.getChildAt(it) }
        .mapNotNull { (it.findViewById<TextView>(R.id.nameOfRecipe) ?: it.findViewById<TextView?>(R.id.textIngredient))?.text?.toString() }

    @Test
    fun ingredientsTappedOnRecipesAreGroupedInTheCartWhereCheckedOnesAndWholeRecipesAreDeleted() {
        val salmon = ingredients(4)
        val yogurt = ingredients(14)
        val first = openRecipe(4)
        row(first, 1).performClick()
        row(first, 2).performClick()
        val second = openRecipe(14)
        // The add-all row sits right after the yogurt recipe's last ingredient row.
        row(second, yogurt.size + 1).performClick() // "add all"
        assertEquals(mapOf("555515" to salmon.take(2), "555526" to yogurt), shopList())

        val cart = openCart()
        // The cart lists groups in the order they were added: each recipe title, then its
        // ingredients.
        assertEquals(listOf(HomeActivity.recipes!![4].title) + salmon.take(2) + HomeActivity.recipes!![14].title + yogurt,
            texts(cart))
        cart.getChildAt(1).performClick() // checks the salmon's first ingredient
        val delete = home.findViewById<View>(R.id.delButton)
        // Checking an ingredient shows the delete button for checked items.
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        // Only the checked first salmon ingredient is removed, leaving subList(1, 2), the second
        // one.
        assertEquals(mapOf("555515" to salmon.subList(1, 2), "555526" to yogurt), shopList())

        // After the deletion, the reopened cart has the salmon header and its one item at children
        // 0 and 1, so child 2 is the yogurt header.
        openCart().getChildAt(2).findViewById<View>(R.id.buttonDelete).performClick() // the yogurt group
        assertEquals(mapOf("555515" to salmon.subList(1, 2)), shopList())
        assertEquals(listOf(HomeActivity.recipes!![4].title, salmon[1]), texts(openCart()))
    }

    @Test
    fun theRecipeReadsItsSavedIngredientsBackAndDropsItsEntryWhenNoneIsLeft() {
        val items = ingredients(0)
        val addAll = items.size + 1
        row(openRecipe(0), addAll).performClick()
        assertEquals(mapOf("555511" to items), shopList())

        val again = openRecipe(0)
        // The last row reads delAllFromCart while every ingredient is in the list, and
        // addAllToCart otherwise.
        val button = row(again, addAll) as TextView
        assertEquals(home.getString(R.string.delAllFromCart), button.text.toString())
        row(again, 1).performClick() // unchecks the first one; the rest are renumbered from "0"
        assertEquals(mapOf("555511" to items.drop(1)), shopList())
        assertEquals(home.getString(R.string.addAllToCart), (row(again, addAll) as TextView).text.toString())
        // Add-all first adds every ingredient again, then removes them all; with none left, the
        // recipe's entry is dropped and the list is empty.
        row(again, addAll).performClick()
        assertEquals(mapOf("555511" to items), shopList())
        row(again, addAll).performClick()
        assertEquals(emptyMap<String, List<String>>(), shopList())
    }

    @Test
    fun aSignedInUsersListIsMirroredToTheDatabaseAndReadBackFromIt() {
        // nanoTime keeps the address unique per run; idle lets the sign-up finish before its uid
        // is read.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cart${System.nanoTime()}@example.com", "secret1")
        TestHost.idle()
        val path = "IngredientsNew/" + FirebaseAuth.getInstance().currentUser!!.uid
        row(openRecipe(4), 1).performClick()
        // The database holds the list as a string, parsed here so both sides are compared in
        // JSONObject's own serialization.
        assertEquals(JSONObject(TestHost.databaseValue(path) as String).toString(), ShopListLoader(home).load().toString())

        // A list kept from another device replaces the local one when the cart opens.
        val other = "{\"IngredientsNew\":[{\"555526\":[{\"0\":\"${ingredients(14)[0]}\"}]}]}"
        // The database value is replaced directly, as another device would do, before the cart is
        // opened.
        FirebaseDatabase.getInstance().reference.child(path).setValue(other)
        TestHost.idle()
        val cart = openCart()
        assertEquals(listOf(HomeActivity.recipes!![14].title, ingredients(14)[0]), texts(cart))
        cart.getChildAt(0).findViewById<View>(R.id.buttonDelete).performClick()
        TestHost.idle()
        // Deleting the only group leaves an empty IngredientsNew array both in the database and
        // locally.
        assertEquals("{\"IngredientsNew\":[]}", TestHost.databaseValue(path))
        assertEquals("{\"IngredientsNew\":[]}", ShopListLoader(home).load().toString())
    }

    @Test
    fun aListFromTheDatabaseWithoutTheOpenRecipeKeepsItsEntriesWhenTheRecipeSavesAgain() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cart${System.nanoTime()}@example.com", "secret1")
        TestHost.idle()
        val recipe = openRecipe(4)
        row(recipe, 1).performClick()
        val other = ingredients(14)[0]
        // The database list changes while the recipe screen is open, and it has no entry for this
        // recipe.
        FirebaseDatabase.getInstance().reference.child("IngredientsNew/" + FirebaseAuth.getInstance().currentUser!!.uid)
            .setValue("{\"IngredientsNew\":[{\"555526\":[{\"0\":\"$other\"}]}]}")
        TestHost.idle()
        row(recipe, 2).performClick()
        // The next tap keeps the database's entry for the other recipe next to the new ingredient.
        assertEquals(mapOf("555526" to listOf(other), "555515" to listOf(ingredients(4)[1])), shopList())
    }

    @Test
    fun checksSurviveRemovingAnotherRecipeAfterTheCartResumed() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cart${System.nanoTime()}@example.com", "secret1")
        TestHost.idle()
        row(openRecipe(4), 1).performClick()
        row(openRecipe(14), 1).performClick()
        openCart()
        // After the pause and resume the cart is opened again, and its rows are salmon header,
        // salmon item, yogurt header and yogurt item.
        controller.pause().resume() // the user leaves the app and comes back
        TestHost.idle()
        val cart = openCart()
        cart.getChildAt(3).performClick() // checks the yogurt's ingredient
        cart.getChildAt(0).findViewById<View>(R.id.buttonDelete).performClick() // the salmon group
        TestHost.idle()
        // The checked yogurt ingredient is still deleted after the salmon group goes, leaving the
        // list empty.
        home.findViewById<View>(R.id.delButton).performClick()
        assertEquals(emptyMap<String, List<String>>(), shopList())
    }
}
