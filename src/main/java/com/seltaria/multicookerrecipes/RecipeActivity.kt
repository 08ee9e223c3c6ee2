/*
 * Shows one recipe as a single scrolling list: a header with title, image, nutrition, rating,
 * reviews, author and category; one row per ingredient that can be put into a shopping list; a row
 * that adds or removes all of them; and a closing footer with numbered steps and four other
 * recipes. onCreate takes the recipe from the "numRecipe" extra or, for a deep link, from
 * HomeActivity.recipes at the "num" query parameter. It then runs setup in an order where
 * recipeId, the ingredient list and auth each exist before their first reader. Favorites and made
 * marks are strings of 6-character ids in SharedPreferences, with favorites mirrored under
 * Favorites/<uid> for a signed-in user, while the shopping list lives as JSON in shoplist.json
 * and, when signed in, under IngredientsNew/<uid>. Realtime Database listeners fill the reviews
 * and the other recipes' ratings and refresh single adapter positions; onDestroy and onStop detach
 * them.
 */
package com.seltaria.multicookerrecipes

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract.Events
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

class RecipeActivity : AppCompatActivity() {

    /**
     * Set to this in onCreate and again by each loadShopList, and cleared in onDestroy;
     * isContextAlive tests it before Glide loads that start from asynchronous callbacks.
     */
    var context: Context? = null
        private set
    /**
     * True when recipeId equals one of the 6-character chunks of wishlistIds. loadPreferences, the
     * Favorites listener and toggleWishlist set it; each header bind reads it to choose the heart
     * icon.
     */
    var isFavorite = false
    private var isMade = false

    /**
     * Points at the posts node's user-posts/<recipeId> child, whose children the listener turns
     * into reviews; the listener is kept beside it so onDestroy can detach it.
     */
    private var recipeRef: DatabaseReference? = null
    private var recipeListener: ValueEventListener? = null
    /**
     * Set only between onStart and onStop, and only for a signed-in user; each favorites toggle
     * writes the whole wishlistIds string here when it is not null.
     */
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    private var databaseRoot: DatabaseReference? = null
    private var analytics: FirebaseAnalytics? = null
    private var interstitialAd: InterstitialAd? = null
    private var premiumPrefs: SharedPreferences? = null
    /**
     * Code here reads only the first element, which onCreate fills from the intent extra or from
     * the deep link.
     */
    var recipes: ArrayList<Recipe>? = null
        private set
    private var auth: FirebaseAuth? = null
    /**
     * One map per review under nameKey, ratingKey, bodyKey, uidKey and imageKey; the recipeRef
     * listener clears and refills it on each update and the header bind reads it.
     */
    private var reviews: ArrayList<HashMap<String, Any>>? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Holds one key, "IngredientsNew", whose array has one object per recipe mapping its recipeId
     * to the checked ingredient names, each wrapped in an object keyed by its position. Example:
     * {"IngredientsNew":[{"000042":[{"0":"milk"},{"1":"salt"}]}]}.
     */
    var shopListJson: JSONObject? = null
        private set
    /**
     * IngredientsNew/<uid> for a signed-in user, null otherwise; saveShopList uploads only when it
     * is set.
     */
    var ingredientsRef: DatabaseReference? = null
        private set
    private var ingredientsListener: ValueEventListener? = null
    /**
     * saveShopList sets it after uploading, so the listener skips the echo of that write once and
     * clears it; a remote change that arrives with the flag clear is handled normally.
     */
    var ingredientsSynced = false
    /**
     * Four random positions into HomeActivity.recipes, repeats possible. The footer shows slots 0
     * and 2 in its first item and 1 and 3 in its second, and moreRecipeStars and moreRecipeVotes
     * use the same slot numbers.
     */
    var moreRecipeIndexes: ArrayList<Int>? = null
        private set
    private var layoutManager: LinearLayoutManager? = null
    private var favoritesPrefs: SharedPreferences? = null
    private var madePrefs: SharedPreferences? = null

    companion object {
        /**
         * Three separate preference files that all store their value under the same key "numbers";
         * only the file name tells them apart.
         */
        private const val favoritesPrefsName = "myfavoritesnew"
        private const val wishlistKey = "numbers"
        private const val madePrefsName = "mymade"
        private const val madeKey = "numbers"
        private const val premiumPrefsName = "premium"
        private const val premiumKey = "numbers"
        /**
         * The header's calendar button's permission request.
         */
        private val calendarRequestCode = 20
        /**
         * The footer's calendar button's permission request.
         */
        private val secondCalendarRequestCode = 21
    }

    /**
     * Each RecipeActivity keeps its own, so a screen started by openRecipe does not replace them.
     */
    var adView: AdView? = null
        private set
    /**
     * The mainLayout view found in onCreate; showSnackbar anchors every message on it, so it must
     * be set before any click handler runs.
     */
    var snackbarLayout: ConstraintLayout? = null
        private set

    /**
     * Recipe ids joined with no separator, each padded to six characters by padRecipeId. Example:
     * "000042000107" holds 000042 and 000107. loadPreferences, toggleMade, toggleWishlist and the
     * Favorites listener walk it in steps of six, so a trailing piece shorter than six is skipped.
     */
    var wishlistIds = ""
    /**
     * Same layout as wishlistIds, for recipes marked as made, stored in the "mymade" file.
     */
    private var madeIds = ""
    private var recipeTitle = ""
    private val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()
    /**
     * recipes[0].number passed through padRecipeId, e.g. 42 becomes "000042"; it is the key for
     * both id strings, the shopping list and the database paths.
     */
    var recipeId = ""
        private set
    /**
     * Keys of the maps in reviews; the recipeRef listener writes them and the header bind reads
     * them.
     */
    var nameKey = "NAME"
        private set
    var ratingKey = "RATING"
        private set
    var imageKey = "IMAGE"
        private set
    var bodyKey = "BODY"
        private set
    var uidKey = "UID"
        private set
    /**
     * ingredientsArray is the whole "IngredientsNew" array across recipes; recipeIngredientsArray
     * is this recipe's saved list, found in it by loadShopList.
     */
    private var ingredientsArray = JSONArray()
    private var recipeIngredientsArray = JSONArray()
    /**
     * Set to -1 by each loadShopList, which then sets it when it finds this recipe's entry.
     * saveShopList keeps it pointing at that entry's slot.
     */
    private var recipeIngredientsIndex = -1

    /**
     * Checked flags keyed 0 to ingredients.size - 1 by loadShopList. The adapter shows flag i at
     * position i + 1, since position 0 is the header.
     */
    private var ingredientChecked = HashMap<Int, Boolean>()
    /**
     * Average stars and vote counts of the four other recipes by slot; onCreate adds four zeros so
     * loadMoreRecipes and the footer can index them at once.
     */
    var moreRecipeStars = ArrayList<Float>()
        private set
    var moreRecipeVotes = ArrayList<Int>()
        private set
    /**
     * Every reference and listener attached by loadMoreRecipes, kept so onDestroy can detach each
     * of them.
     */
    private val moreListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Both URLs come from the same padded value: the full image under images/ and the small one
     * under imagesSmall/. Glide shows the small request as a thumbnail until the full one arrives,
     * caches both, and resizes to 512 by 512. The header also calls it with a category image
     * string in place of a recipe number.
     */
    private fun loadRecipeThumbnail(number: String, imageView: ImageView) {
        val serverNumber = padRecipeId(number)
        val fullUrl = getText(R.string.url_for_recipes).toString() +
                getText(R.string.path_to_database) + "images/img" + serverNumber + ".jpg"
        val smallUrl = getText(R.string.url_for_recipes).toString() +
                getText(R.string.path_to_database) + "imagesSmall/img" + serverNumber + ".jpg"
        Glide.with(this).load(fullUrl).thumbnail(
            Glide.with(this).load(smallUrl)
        ).apply(
            RequestOptions().placeholder(
                ContextCompat.getDrawable(context!!, R.drawable.empty_image)
            ).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).override(512, 512)
        ).into(imageView)
    }

    /**
     * Registers the recipe with Firebase App Indexing. The description is every ingredient
     * followed by ", ", then a newline and every step followed by ", ". Example: ingredients
     * [milk, eggs] and step [Mix] give "milk, eggs, \nMix, ". It runs at the end of initFirebase,
     * after setupRecyclerView has filled both lists.
     */
    private fun indexRecipeForSearch() {
        val sb = StringBuilder("\n")
        for (step in directions) {
            sb.append(step + ", ")
        }
        var ings = ""
        var i = 0
        while (i < ingredients.size) {
            ings += ingredients[i] + ", "
            i++
        }
        val pict = getText(R.string.url_for_recipes).toString() +
                getText(R.string.path_to_database) + "images/img" + recipeId + ".jpg"
        // The indexed link is url_for_deeplink + "recipe" + the padded id, without the ".html"
        // suffix that shareRecipeLink adds.
        val uriForRecipe =
            getText(R.string.url_for_deeplink).toString() + "recipe" + padRecipeId(recipeId)
        val builder = Indexable.Builder()
        builder.setName(recipeTitle)
        builder.setDescription(ings + sb.toString())
        builder.setImage(pict)
        builder.setUrl(uriForRecipe)
        val indexable = builder.build()
        FirebaseAppIndex.getInstance().update(indexable)
    }

    /**
     * Only ingredients is cleared here; directions starts empty and this runs once, from
     * setupRecyclerView, before the adapter is given the ingredients list.
     */
    private fun loadIngredientsAndDirections() {
        ingredients.clear()
        recipeTitle = recipes!![0].title
        // Splits on newlines. Steps drop every empty line, so each step has text. Example:
        // "a\n\nb\n\n" gives [a, b]. Ingredients drop only trailing empty lines.
        var lines = recipes!![0].directions.split("\n".toRegex()).filter { it.isNotEmpty() }.toTypedArray()
        for (n in lines.indices) {
            directions.add(lines[n])
        }
        lines = recipes!![0].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (n in lines.indices) {
            ingredients.add(lines[n])
        }
    }

    /**
     * Returns false for null, and for an Activity that is destroyed or finishing on API 17 and
     * above; below API 17 an Activity passes, as does any other Context.
     */
    private fun isContextAlive(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (context.isDestroyed || context.isFinishing) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * areAllIngredientsChecked is also true for an empty list, so a recipe without ingredients
     * takes the removal branch. Each flag change is followed by a refresh of its row at i + 1, and
     * the final refresh at ingredientChecked.size + 1 is the add-all row. Example: three
     * ingredients occupy rows 1 to 3 and the button row is 4.
     */
    private fun toggleAllIngredientsInCart() {
        val allChecked = areAllIngredientsChecked()

        if (allChecked) {
            // Удаляем все ингредиенты
            for (i in 0 until ingredientChecked.size) {
                ingredientChecked[i] = false
                adapter!!.notifyItemChanged(i + 1)
            }
            saveShopList()
            adapter!!.notifyItemChanged(ingredientChecked.size + 1)
            showSnackbar(getString(R.string.dellIngInshoppingCart))

        } else {
            // Добавляем все
            for (i in 0 until ingredientChecked.size) {
                ingredientChecked[i] = true
                adapter!!.notifyItemChanged(i + 1)
            }
            saveShopList()
            adapter!!.notifyItemChanged(ingredientChecked.size + 1)
            showSnackbar(getString(R.string.addIngInshoppingCart))
        }
    }

    /**
     * Opens the author's recipe list for recipes[0].uid, passed under "userUid".
     */
    private fun openUserRecipes() {
        val userProfileIntent = Intent(this, UserRecipesListActivity::class.java)
        userProfileIntent.putExtra("userUid", recipes!![0].uid)
        startActivity(userProfileIntent)
    }

    /**
     * Marking appends recipeId to madeIds, and isMade guards that branch so one screen does not
     * append it twice in a row. Unmarking rebuilds the string from every 6-character chunk other
     * than recipeId and saves only when something was removed. Example: "000042000107" without
     * "000107" becomes "000042". Colour text30 marks made and tabActiveColor unmarked, matching
     * the header bind.
     */
    private fun toggleMade(made: TextView) {
        val editor = madePrefs!!.edit()
        if (!isMade) {
            made.setTextColor(ContextCompat.getColor(this, R.color.text30))
            isMade = true
            madeIds += recipeId
            editor.putString(madeKey, madeIds)
            editor.apply()

            val params = Bundle()
            params.putString("item_id", "add_to_made")
            params.putString("content_type", "recipe")
            analytics!!.logEvent("add_to_made", params)
            showSnackbar(getText(R.string.addedToMade).toString())
        } else {
            made.setTextColor(ContextCompat.getColor(this, R.color.tabActiveColor))
            isMade = false
            var newPrefs = ""
            var n = 0
            while (n < madeIds.length / 6) {
                if (madeIds.substring(n * 6, n * 6 + 6) != recipeId) {
                    newPrefs += madeIds.substring(n * 6, n * 6 + 6)
                }
                n++
            }
            if (newPrefs != madeIds) {
                madeIds = newPrefs
                editor.putString(madeKey, madeIds)
                editor.apply()
            }
            showSnackbar(getText(R.string.dellFromMade).toString())

            val params = Bundle()
            params.putString("item_id", "dell_from_made")
            params.putString("content_type", "recipe")
            analytics!!.logEvent("dell_from_made", params)
        }
    }

    /**
     * Same add and remove scheme as toggleMade, but on wishlistIds, the "myfavoritesnew" file and
     * the heart icon. The full new string also replaces the value under Favorites/<uid> when
     * favoritesRef is set. The snackbar text is chosen in either branch and shown once at the end.
     */
    private fun toggleWishlist(favor: ImageView) {
        val editor = favoritesPrefs!!.edit()
        var snack: CharSequence = ""
        if (!isFavorite) {
            isFavorite = true
            favor.setImageResource(R.drawable.ic_heart_black_24dp)
            snack = getText(R.string.addedToFavorites)
            wishlistIds += recipeId
            editor.putString(wishlistKey, wishlistIds)
            editor.apply()

            val params = Bundle()
            params.putString("item_id", "WISHLIST")
            params.putString("item_name", "WISHLIST")
            analytics!!.logEvent("add_to_wishlist", params)
            // favoritesRef is set only in onStart for a non-null auth!!.currentUser, so without a user the
            // list stays on the device only.
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlistIds)
            }
        } else {
            favor.setImageResource(R.drawable.ic_heart_outline_black_24dp)
            isFavorite = false
            var newPrefs = ""
            for (n in 0 until wishlistIds.length / 6) {
                if (wishlistIds.substring(n * 6, n * 6 + 6) != recipeId) {
                    newPrefs += wishlistIds.substring(n * 6, n * 6 + 6)
                }
            }
            if (newPrefs != wishlistIds) {
                wishlistIds = newPrefs
                editor.putString(wishlistKey, wishlistIds)
                editor.apply()
            }
            snack = getText(R.string.dellFromFavorites)
            val params = Bundle()
            params.putString("item_id", "dell_from_wishlist")
            params.putString("content_type", "recipe")
            analytics!!.logEvent("dell_from_wishlist", params)
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlistIds)
            }
        }
        showSnackbar(snack.toString())
    }

    private fun openKcal() {
        startActivity(Intent(this@RecipeActivity, KcalActivity::class.java))
    }

    /**
     * Opens the full review list only when ConnectivityManager reports a connected active network;
     * otherwise only the no-connection snackbar appears.
     */
    private fun openFeedbacks() {
        val cm =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnected) {
            val writeIntent = Intent(this, FeedbacksActivity::class.java)
            writeIntent.putExtra("numRecipe", recipeId)
            writeIntent.putExtra("titleRecipe", recipeTitle)
            startActivity(writeIntent)
        } else {
            showSnackbar(getText(R.string.noInternetConnection).toString())
        }
    }

    /**
     * Needs a connected active network like openFeedbacks; without one only the snackbar appears
     * and no screen opens.
     */
    private fun openWriteReview() {
        val cm =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnected) {
            var intent: Intent

            // A non-null auth!!.currentUser opens the review editor. Otherwise registration opens with
            // fromActivity "Recipe".
            if (auth!!.currentUser != null) {
                intent = Intent(this@RecipeActivity, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe", recipeId)
                intent.putExtra("titleRecipe", recipeTitle)
            } else {
                intent = Intent(this@RecipeActivity, RegistrationActivity::class.java)
                intent.putExtra("fromActivity", "Recipe")
            }
            startActivity(intent)
        } else {
            showSnackbar(getText(R.string.noInternetConnection).toString())
        }
    }

    /**
     * Runs only when isPremium is false. The interstitial starts loading at once so onBackPressed
     * may show it. The banner is added to mainLayout, whose addView gives it ConstraintLayout's
     * default LayoutParams for the cast, is pinned to the parent's start, end and bottom, sized to
     * the screen width by getAdSize and loaded. Without mainLayout the banner is not added, but
     * adView is still set and is paused, resumed and destroyed with the activity.
     */
    private fun setupAds() {
        if (!isPremium()) {
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(getText(R.string.interstitial).toString())
            loadInterstitialAd()
            val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
            adView = AdView(this)
            if (mainLayout != null) {
                mainLayout.addView(adView)

                val cl: ConstraintLayout.LayoutParams =
                    adView!!.layoutParams as ConstraintLayout.LayoutParams
                cl.startToStart = R.id.mainLayout
                cl.endToEnd = R.id.mainLayout
                cl.bottomToBottom = R.id.mainLayout
                adView!!.id = ViewCompat.generateViewId()
                adView!!.setAdUnitId(getString(R.string.banner_recipe))
                adView!!.setAdSize(getAdSize())
                val adRequest =
                    AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
                adView!!.setAdListener(RecipeAdListener())
            }
        }
    }

    /**
     * Load failures are ignored; the banner then shows nothing.
     */
    private class RecipeAdListener : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {

        }
    }

    /**
     * The ingredient list is filled before the adapter is built because the adapter keeps that
     * same list object; layoutManager is kept for scrollToTop.
     */
    private fun setupRecyclerView() {
        loadIngredientsAndDirections()
        recyclerView?.setHasFixedSize(true)
        adapter = RecipeAdapter(ingredients)
        layoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
    }


    /**
     * Premium when the "premium" file holds a non-empty value under its key or, when it does not,
     * while isRewardActive is true. It also stores that file in premiumPrefs.
     */
    private fun isPremium(): Boolean {
        var isPremium = false
        premiumPrefs = getSharedPreferences(premiumPrefsName, MODE_PRIVATE)
        var checkPremium = ""
        if (premiumPrefs!!.contains(premiumKey)) {
            checkPremium = premiumPrefs!!.getString(premiumKey, "") ?: ""
        }
        if (checkPremium.isEmpty()) {
            if (isRewardActive()) {
                checkPremium = "1"
            }
        }
        if (checkPremium.isNotEmpty()) {
            isPremium = true
        }
        return isPremium
    }

    /**
     * Reads both id strings, then sets isFavorite and isMade by scanning their 6-character chunks
     * for recipeId, which must be set first. A missing key leaves the string as it was; an empty
     * string gives false for both flags.
     */
    private fun loadPreferences() {
        // ---------- загружаем адреса понравившихся рецептов
        favoritesPrefs = getSharedPreferences(
            favoritesPrefsName, MODE_PRIVATE
        )
        if (favoritesPrefs!!.contains(wishlistKey)) {
            wishlistIds = favoritesPrefs!!.getString(wishlistKey, "") ?: ""
        }

        // ---------- загружаем адреса сделанных рецептов
        madePrefs = getSharedPreferences(
            madePrefsName, MODE_PRIVATE
        )
        if (madePrefs!!.contains(madeKey)) {
            madeIds = madePrefs!!.getString(madeKey, "") ?: ""
        }
        isFavorite = false
        var n = 0
        while (n < wishlistIds.length / 6) {
            if (wishlistIds.substring(n * 6, n * 6 + 6) == recipeId) {
                isFavorite = true
            }
            n++
        }
        isMade = false
        for (n in 0 until madeIds.length / 6) {
            if (madeIds.substring(n * 6, n * 6 + 6) == recipeId) {
                isMade = true
            }
        }
    }

    /**
     * Watches short-user-posts/<padded number> for each of the four other recipes. Each slot is
     * reset to zero before its listener is attached, and the listener stays attached until
     * onDestroy.
     */
    private fun loadMoreRecipes() {
        var count = 0
        for (i in 0 until moreRecipeIndexes!!.size) {

            // moreRecipeIndexes point into HomeActivity.recipes, so an emptied list is reloaded
            // before it is indexed.
            if (HomeActivity.recipes!!.isEmpty()) {
                HomeActivity.recipes =
                    RecipeLoader(context!!).load()
            }
            val moreRef = databaseRoot!!.child(getText(R.string.name_database_posts).toString())
                .child("short-user-posts")
                .child(
                    padRecipeId(
                        HomeActivity.recipes!![moreRecipeIndexes!![i]].number.toString()
                    )
                )
            moreRef.keepSynced(true)
            moreRecipeVotes[i] = 0
            moreRecipeStars[i] = 0.toFloat()
            val moreIndex = i
            moreListeners.add(Pair(moreRef, moreRef.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                // The average counts every child in the divisor, even one without starCount.
                // Example: children rated 5 and 4 plus one without a rating give a sum of 9, three
                // votes and 3.0 stars. An empty node leaves the slot at zero.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val childNum = dataSnapshot.childrenCount.toInt()
                    if (childNum > 0) {
                        val values = (dataSnapshot.value as Map<*, *>).values.toTypedArray()
                        var allStars = 0.toFloat()
                        for (n in 0 until childNum) {
                            if ((values[n] as HashMap<*, *>)["starCount"] != null) {
                                allStars += (values[n] as HashMap<*, *>)["starCount"] as Long
                            }
                        }
                        moreRecipeVotes[moreIndex] = childNum
                        moreRecipeStars[moreIndex] = (allStars / childNum)
                    }
                    // count is shared by all four listeners, so the refresh of the closing footer
                    // waits for the fourth answer. A cancelled query is not counted.
                    if (++count == 4) {
                        // count is not reset, so answers after the fourth change the slot values
                        // without a refresh; they show at the next bind of the footer. Position
                        // ingredients.size + 2 equals itemCount - 1, the closing footer.
                        adapter!!.notifyItemChanged(ingredients.size + 2)
                    }
                }
            })))
        }
    }

    /**
     * Each call starts a new load on the current interstitialAd, which must already exist.
     */
    private fun loadInterstitialAd() {
        val adRequest =
            AdRequest.Builder().build()
        interstitialAd!!.loadAd(adRequest)
    }

    /**
     * Opens a calendar app's new-event screen with the recipe title quoted in both fields: the
     * resource text, a space, a quote, the title, a space and a quote. With no app for the intent,
     * ActivityNotFoundException is caught and nothing happens. Called for the header's calendar
     * button.
     */
    private fun addCalendarEvent() {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = "vnd.android.cursor.item/event"
            intent.putExtra(
                Events.TITLE,
                getText(R.string.prepareText).toString() + " \"" + recipeTitle + " \""
            )
            intent.putExtra(
                Events.DESCRIPTION,
                getText(R.string.textDescriptionEvent).toString() + " \"" + recipeTitle + " \""
            )
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Same as addCalendarEvent with the second pair of strings, for the footer's plan button.
     */
    private fun addSecondCalendarEvent() {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = "vnd.android.cursor.item/event"
            intent.putExtra(
                Events.TITLE,
                getText(R.string.prepareText2).toString() + " \"" + recipeTitle + " \""
            )
            intent.putExtra(
                Events.DESCRIPTION,
                getText(R.string.textDescriptionEvent2).toString() + " \"" + recipeTitle + " \""
            )
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * On API 23 and above without WRITE_CALENDAR it only asks, with calendarRequestCode.
     * onRequestPermissionsResult calls back here on a grant; the check then passes and the event
     * opens. Below API 23 the event opens at once.
     */
    private fun requestCalendarAndAddEvent() {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                Manifest.permission.WRITE_CALENDAR
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_CALENDAR),
                calendarRequestCode
            )
        } else {
            addCalendarEvent()
        }
    }

    /**
     * Same flow as requestCalendarAndAddEvent, with secondCalendarRequestCode and the second
     * event.
     */
    private fun requestCalendarAndAddSecondEvent() {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                Manifest.permission.WRITE_CALENDAR
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_CALENDAR),
                secondCalendarRequestCode
            )
        } else {
            addSecondCalendarEvent()
        }
    }

    /**
     * Logs the screen, sets databaseRoot, recipeRef and auth, attaches the review listener and
     * indexes the recipe. It must run after onCreate has created reviews, and before
     * syncIngredientsFromDb and onStart, which read auth and databaseRoot.
     */
    private fun initFirebase() {
        analytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()
        params.putString("full_text", "recipe screen")
        analytics!!.logEvent("recipe_screen", params)

        databaseRoot =
            FirebaseDatabase.getInstance()
                .reference
        recipeRef = databaseRoot!!.child(getText(R.string.name_database_posts).toString())
            .child("user-posts")
            .child(recipeId)
        recipeRef!!.keepSynced(true)
        auth = FirebaseAuth.getInstance()

        val listener: ValueEventListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            // Rebuilds reviews from every child. A missing starCount becomes "0", while the other
            // fields go through toString, so a missing one becomes the text "null". The header is
            // refreshed only when there is at least one review; an emptied node clears the list
            // without a refresh.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val childNum = dataSnapshot.childrenCount.toInt()
                reviews!!.clear()
                if (childNum > 0) {
                    val values = (dataSnapshot.value as Map<*, *>).values.toTypedArray()
                    for (n in 0 until childNum) {
                        val data =
                            HashMap<String, Any>()
                        data[ratingKey] =
                            (values[n] as HashMap<*, *>)["starCount"]?.toString() ?: "0"
                        data[nameKey] = (values[n] as HashMap<*, *>)["author"].toString()
                        data[bodyKey] = (values[n] as HashMap<*, *>)["body"].toString()
                        data[uidKey] = (values[n] as HashMap<*, *>)["uid"].toString()
                        data[imageKey] = (values[n] as HashMap<*, *>)["photoUser"].toString()
                        reviews!!.add(data)
                    }
                    adapter!!.notifyItemChanged(0)
                }
            }
        }
        recipeRef!!.addValueEventListener(listener)
        recipeListener = listener


        indexRecipeForSearch()
    }

    /**
     * The "reward" file holds a millisecond timestamp as text, and the reward counts for one day
     * after it. Example: stored 1000 and a current time of 1000 + 3600000 differ by one hour,
     * below 86400000, so true. Values of one character or less are ignored; a longer non-numeric
     * value makes toLong throw.
     */
    private fun isRewardActive(): Boolean {
        var isActive = false
        val timeReward = System.currentTimeMillis()
        val aPrefs = getSharedPreferences(
            "reward", MODE_PRIVATE
        )
        var myReward = ""
        if (aPrefs.contains("numbers")) {
            myReward = aPrefs.getString("numbers", "")?: ""
        }
        if (myReward.length > 1) {
            if (timeReward - myReward.toLong() < TimeUnit.DAYS.toMillis(1)) {
                isActive = true
            }
        }
        return isActive
    }

    /**
     * Prepends at most five zeros, stopping at length six. Examples: "42" gives "000042", "123456"
     * and "1234567" come back unchanged, "" gives "00000". Padding an already padded id changes
     * nothing, so callers may pass either form.
     */
    fun padRecipeId(input: String): String {
        var value = input
        if (value.length < 6) {
            value = "0$value"
        }
        if (value.length < 6) {
            value = "0$value"
        }
        if (value.length < 6) {
            value = "0$value"
        }
        if (value.length < 6) {
            value = "0$value"
        }
        if (value.length < 6) {
            value = "0$value"
        }
        return value
    }

    /**
     * Builds a long dynamic link for url_for_deeplink + "recipe" + the padded id + ".html" under
     * the domain prefix, with the Android minimum version parsed as an integer from
     * version_for_share_link. It is then shortened asynchronously, and only success is handled: a
     * chooser opens with the short link as plain text and a "share" event is logged.
     */
    private fun shareRecipeLink() {
        val uri =
            Uri.parse(
                getString(R.string.url_for_deeplink) +
                        "recipe" + padRecipeId(recipeId) + ".html"
            )
        val domen = getString(R.string.domen_deeplink)
        var ingredientsList = ""
        for (n in ingredients.indices) {
            ingredientsList += ingredients[n]
            if (n == 2) {
                break
            }
            ingredientsList += "\n"
        }
        val dynamicLinkBuilder = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
        dynamicLinkBuilder.setLink(uri)
        dynamicLinkBuilder.setDomainUriPrefix(domen)
        val androidParams = DynamicLink.AndroidParameters.Builder(
            packageName
        )
        androidParams.setMinimumVersion(getString(R.string.version_for_share_link).toInt())
        dynamicLinkBuilder.setAndroidParameters(androidParams.build())

        val dynamicLink = dynamicLinkBuilder.buildDynamicLink()
        val shortLinkBuilder = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
        shortLinkBuilder.setLongLink(dynamicLink.uri)
        shortLinkBuilder.buildShortDynamicLink().addOnSuccessListener(object : OnSuccessListener<ShortDynamicLink> {
            override fun onSuccess(result: ShortDynamicLink) {
                val shortLink = result.shortLink
                val shareIntent =
                    Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                startActivity(Intent.createChooser(shareIntent, getText(R.string.textShare)))

                val params = Bundle()
                params.putString("item_id", "share_dynamic_link")
                params.putString("content_type", "Recipe")
                analytics!!.logEvent("share", params)
            }
        })
    }

    /**
     * The navigation arrow runs onBackPressed, so it goes through the interstitial check like the
     * system back button.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    /**
     * Converts the screen width to density-independent pixels. Example: 1080 pixels at density 3.0
     * give 360.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidth = (outMetrics.widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * snackbarLayout must already be set, as onCreate does.
     */
    private fun showSnackbar(text: String) {
        Snackbar.make(snackbarLayout!!, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Resets databaseRoot to the default reference. loadShopList runs before the listener attaches
     * so shopListJson exists when the first snapshot leads to an upload.
     */
    private fun syncIngredientsFromDb() {
        databaseRoot = FirebaseDatabase.getInstance().reference
        val user = auth!!.currentUser
        if (user != null) {
            // Only reached for a non-null auth!!.currentUser. Otherwise ingredientsRef stays null and
            // saveShopList keeps the list on the device only. auth must already be set by
            // initFirebase.
            ingredientsRef = databaseRoot!!.child("IngredientsNew").child(user.uid)
            ingredientsRef!!.keepSynced(true)
            loadShopList()
            ingredientsListener = ingredientsRef!!.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                // Decides between server and device. A server value whose text contains
                // {"IngredientsNew" is taken as the full list: it overwrites shoplist.json, is
                // reloaded and the whole adapter refreshed. A null or other value is replaced by
                // an upload of the device's shopListJson; example: a first sign-in with an empty
                // node uploads the local list. While ingredientsSynced is set, the snapshot counts
                // as the echo of saveShopList's own write and only clears the flag.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (!ingredientsSynced) {
                        if (dataSnapshot.value != null) {
                            val json = dataSnapshot.value!!.toString()
                            if (json.contains("{\"IngredientsNew\"")) {
                                try {
                                    // The same path saveShopList writes; failures here are
                                    // swallowed and the reload still runs.
                                    val file = File("data/data/" + packageName + "/shoplist.json")
                                    file.delete()
                                    val stream = FileOutputStream(file)
                                    val writer = OutputStreamWriter(stream)
                                    writer.write(json)
                                    writer.close()
                                } catch (e: Throwable) {
                                }
                                loadShopList()
                                adapter!!.notifyDataSetChanged()
                                return
                            }
                            if (ingredientsRef == null) {
                                return
                            }
                        } else if (ingredientsRef == null) {
                            return
                        }
                        ingredientsRef!!.setValue(shopListJson.toString())
                    } else {
                        ingredientsSynced = false
                    }
                }
            })
        }
    }

    /**
     * Loads only the small image, resized to 256 by 256; the footer passes ids already padded,
     * which padRecipeId leaves unchanged.
     */
    fun loadSmallImage(num: String, image: ImageView) {
        val serverNumber = padRecipeId(num)
        val smallUrl = getText(R.string.url_for_recipes).toString() +
                getText(R.string.path_to_database) + "imagesSmall/img" + serverNumber + ".jpg"
        Glide.with(this).load(smallUrl).apply(
            RequestOptions().placeholder(
                ContextCompat.getDrawable(context!!, R.drawable.empty_image)
            ).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).override(256, 256)
        ).into(image)
    }

    /**
     * True when no flag is false, including for an empty map. Every key from 0 to size - 1 must be
     * present, since a missing one makes the !! throw; loadShopList fills them that way.
     */
    fun areAllIngredientsChecked(): Boolean {
        var allChecked = true
        for (i in 0 until ingredientChecked.size) {
            if (!ingredientChecked[i]!!) {
                allChecked = false
            }
        }
        return allChecked
    }

    /**
     * Starts another RecipeActivity with HomeActivity.recipes[index] wrapped in a one-element list
     * under "numRecipe", the form onCreate reads.
     */
    fun openRecipe(index: Int) {
        val recipeIntent = Intent(this, RecipeActivity::class.java)
        val list = ArrayList<Recipe>()
        list.add(HomeActivity.recipes!![index])
        recipeIntent.putExtra("numRecipe", list)
        startActivity(recipeIntent)
    }

    /**
     * Rebuilds the checked flags from the stored list, taking the first entry keyed by recipeId.
     * Each ingredient is checked when its exact text equals a saved item, item j being read under
     * key j as saveShopList writes them. Example: saved [{"0":"salt"},{"1":"milk"}] and
     * ingredients [milk, eggs, salt] give {0: true, 1: false, 2: true}. A list without
     * "IngredientsNew" throws JSONException, which is caught, leaving every flag false.
     * ingredients must be filled first.
     */
    fun loadShopList() {
        shopListJson = JSONObject()
        ingredientsArray = JSONArray()
        recipeIngredientsArray = JSONArray()
        recipeIngredientsIndex = -1
        context = this
        shopListJson = ShopListLoader(context!!).load()
        try {
            ingredientsArray = shopListJson!!.getJSONArray("IngredientsNew")
            val length = ingredientsArray.length()
            for (i in 0 until length) {
                val obj = ingredientsArray.getJSONObject(i)
                if (obj.has(recipeId)) {
                    recipeIngredientsArray = obj.getJSONArray(recipeId)
                    recipeIngredientsIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        for (i in 0 until ingredients.size) {
            ingredientChecked[i] = false
            for (j in 0 until recipeIngredientsArray.length()) {
                var savedIngredient: String
                try {
                    savedIngredient = recipeIngredientsArray.getJSONObject(j).getString(j.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    savedIngredient = ""
                }
                if (ingredients[i] == savedIngredient) {
                    ingredientChecked[i] = true
                    break
                }
            }
        }
    }

    /**
     * Goes through the Float's decimal text, then rounds half up. Example: 3.45f gives "3.45" and
     * 3.5 at scale 1; 4.0f at scale 0 gives 4.
     */
    fun roundToScale(value: Float, scale: Int): BigDecimal {
        return BigDecimal("" + value).setScale(scale, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Does nothing before the adapter exists. Collects the checked ingredients in list order,
     * keyed 0, 1, 2 and so on, so loadShopList can read item j under key j.
     */
    fun saveShopList() {
        if (adapter != null) {
            val checkedIngredients = ArrayList<String>()
            for (i in 0 until ingredientChecked.size) {
                if (ingredientChecked[i]!!) {
                    checkedIngredients.add(ingredients[i])
                }
            }
            val array = JSONArray()
            for (i in 0 until checkedIngredients.size) {
                try {
                    val item = JSONObject()
                    item.put(i.toString(), checkedIngredients[i])
                    array.put(item)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            val recipeObject = JSONObject()
            try {
                recipeObject.put(recipeId, array)
                // Three cases: an existing slot with checks is overwritten in place; an existing
                // slot without checks is removed and the index moved to the end; no slot appends
                // the entry. Example: entries [A, this, B] at index 1 with nothing checked become
                // [A, B] with index 2, and a later check puts this recipe at index 2, which
                // JSONArray.put appends.
                if (recipeIngredientsIndex >= 0) {
                    if (array.length() > 0) {
                        ingredientsArray.put(recipeIngredientsIndex, recipeObject)
                    } else {
                        // убираем рецепт без отмеченных ингредиентов
                        val restArray = JSONArray()
                        for (i in 0 until ingredientsArray.length()) {
                            if (i != recipeIngredientsIndex) {
                                restArray.put(ingredientsArray.get(i))
                            }
                        }
                        ingredientsArray = JSONArray()
                        for (i in 0 until restArray.length()) {
                            ingredientsArray.put(restArray.get(i))
                        }
                        recipeIngredientsIndex = ingredientsArray.length()
                    }
                } else {
                    recipeIngredientsIndex = ingredientsArray.length()
                    ingredientsArray.put(recipeObject)
                }
                // shopListJson is replaced rather than edited, so it holds exactly the updated
                // array.
                shopListJson = JSONObject()
                shopListJson!!.put("IngredientsNew", ingredientsArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Overwrites the file and, for a signed-in user, uploads the same text and sets
            // ingredientsSynced so the listener skips its own echo. Any failure shows the
            // exception text in a snackbar.
            try {
                val file = File("data/data/" + packageName + "/shoplist.json")
                file.delete()
                val stream = FileOutputStream(file)
                val writer = OutputStreamWriter(stream)
                writer.write(shopListJson.toString())
                if (ingredientsRef != null) {
                    ingredientsRef!!.setValue(shopListJson.toString())
                    ingredientsSynced = true
                }
                writer.close()
            } catch (e: Throwable) {
                showSnackbar("Exception: $e")
            }
        }
    }

    /**
     * Positions run: header at 0, one row per ingredient from 1 to n, the add-all row at n + 1 and
     * the closing footer at n + 2, so itemCount is n + 3. Example: four ingredients give seven
     * items, the add-all row at 5 and the footer at 6. Ingredient rows take the default view type
     * from super, which falls into the else branches.
     */
    inner class RecipeAdapter(private val ingredientNames: ArrayList<String>) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        /**
         * Any value other than these three, including the default 0 of ingredient rows, is treated
         * as an ingredient row.
         */
        val headerType = 1
        val footerType = 2
        val footerFirstType = 3

        /**
         * Looks up only the views of its own type; reading a lateinit field of another type
         * throws.
         */
        inner class RecipeViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            // Item Cart
            var ingredientText: TextView? = null
            var imageCart: ImageView? = null

            // Item Header Recipe
            lateinit var title: TextView
            lateinit var imageRecipe: SelectableRoundedImageView
            lateinit var categoryLayout: CardView
            lateinit var nameCategory: TextView
            lateinit var imageCategory: ImageView
            lateinit var protein: TextView
            lateinit var fat: TextView
            lateinit var carb: TextView
            lateinit var kcal: TextView
            lateinit var kcalLayout: ConstraintLayout
            lateinit var portions: TextView
            lateinit var portionLayout: ConstraintLayout
            lateinit var mark: TextView
            lateinit var kol: TextView
            lateinit var rating: RatingBar
            lateinit var rateView: View
            lateinit var calendar: TextView
            lateinit var made: TextView
            lateinit var favor: ImageView
            lateinit var authorName: TextView
            lateinit var authorPhoto: ImageView
            lateinit var authorLayout: RelativeLayout
            lateinit var buttonRead: TextView
            lateinit var reviewsLayout: LinearLayout
            lateinit var buttonWrite: ConstraintLayout
            lateinit var kolMarks: TextView

            // Item Footer
            lateinit var buttonPlanFooter: TextView
            lateinit var directionLayout: LinearLayout
            lateinit var moreLayout: LinearLayout
            lateinit var buttonUp: ImageView

            // Item Footer First
            lateinit var buttonAll: TextView

            init {
                if (viewType == headerType) {
                    // Header
                    title = itemView.findViewById(R.id.textTitle)
                    imageRecipe = itemView.findViewById(R.id.imageRecipe)
                    protein = itemView.findViewById(R.id.textProt)
                    fat = itemView.findViewById(R.id.textFat)
                    carb = itemView.findViewById(R.id.textCarb)
                    kcal = itemView.findViewById(R.id.textKcal)
                    kcalLayout = itemView.findViewById(R.id.kcalLayout)
                    mark = itemView.findViewById(R.id.textMark)
                    kol = itemView.findViewById(R.id.textKol)
                    rating = itemView.findViewById(R.id.ratingBar)
                    portions = itemView.findViewById(R.id.kolPortion)
                    portionLayout = itemView.findViewById(R.id.portionLayout)
                    rateView = itemView.findViewById(R.id.rateView)
                    calendar = itemView.findViewById(R.id.textCalendar)
                    made = itemView.findViewById(R.id.textMade)
                    favor = itemView.findViewById(R.id.buttonFavor)
                    authorPhoto = itemView.findViewById(R.id.photoUser)
                    authorName = itemView.findViewById(R.id.nameUser)
                    authorLayout = itemView.findViewById(R.id.authorLayout)
                    buttonRead = itemView.findViewById(R.id.buttonReadAll)
                    buttonWrite = itemView.findViewById(R.id.addLayout)
                    kolMarks = itemView.findViewById(R.id.textMarks)
                    reviewsLayout = itemView.findViewById(R.id.reviewsLayout)
                    imageCategory = itemView.findViewById(R.id.imageCategory)
                    nameCategory = itemView.findViewById(R.id.nameCategory)
                    categoryLayout = itemView.findViewById(R.id.categoryLayout)
                } else if (viewType == footerType) {
                    // Footer
                    buttonPlanFooter = itemView.findViewById(R.id.buttonPlanFooter)
                    directionLayout = itemView.findViewById(R.id.directionsLayout)
                    moreLayout = itemView.findViewById(R.id.moreLayout)
                    buttonUp = itemView.findViewById(R.id.buttonUp)
                } else if (viewType == footerFirstType) {
                    buttonAll = itemView.findViewById(R.id.buttonAll)
                } else {
                    // Cart
                    ingredientText = itemView.findViewById(R.id.textIngredient)
                    imageCart = itemView.findViewById(R.id.imageCart)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val itemView: View
            if (viewType == headerType) {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.top_recipe_header, parent, false)
            } else if (viewType == footerType) {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_recipe, parent, false)
            } else if (viewType == footerFirstType) {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_recipe_first, parent, false)
            } else {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recipe_ing, parent, false)
            }
            return RecipeViewHolder(itemView, viewType)
        }

        /**
         * Branches by position rather than by holder type, matching getItemViewType.
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            if (position == 0) {
                holder.title.text = recipeTitle
                loadRecipeThumbnail(recipeId, holder.imageRecipe)

                // info is split on "/" and needs at least five fields: 0 to 3 fill the protein,
                // fat, carb and kcal views rounded to one decimal, and 4 is a weight. Portions are
                // 70 percent of the weight divided by 200, truncated, at least 1. Example:
                // "10/5/20/150/600" gives 420 / 200 = 2.1, so 2 portions; a weight of 200 gives
                // 0.7, raised to 1. With fewer fields the kcal and portion blocks are hidden.
                val info: List<String> = recipes!![0].info.split("/")
                if (info.size > 4) {
                    val mainWeight =
                        info[4].toFloat()
                            .toDouble() * 0.7
                    var portions = (mainWeight / 200).toInt()
                    if (portions < 1) {
                        portions = 1
                    }

                    holder.protein.text =
                        String.format(getString(R.string.proteinWithNumber, roundToScale(
                            info[0].toFloat(),
                            1
                        ).toString()))
                    holder.fat.text = String.format(getString(R.string.fatWithNumber, roundToScale(
                        info[1].toFloat(),
                        1
                    ).toString()))
                    holder.carb.text =
                        String.format(getString(R.string.carbWithNumber, roundToScale(
                            info[2].toFloat(),
                            1
                        ).toString()))
                    holder.kcal.text =
                        String.format(getString(R.string.kcalWithNumber, roundToScale(
                            info[3].toFloat(),
                            1
                        ).toString()))

                    holder.portions.text = portions.toString()
                } else {
                    holder.kcalLayout.visibility = View.GONE
                    holder.portionLayout.visibility = View.GONE
                }
                holder.rateView.setOnClickListener { openFeedbacks() }

                // The read-all button shows only while there are reviews.
                if (reviews!!.isEmpty()) {
                    holder.buttonRead.visibility = View.GONE
                } else {
                    holder.buttonRead.visibility = View.VISIBLE
                    holder.buttonRead.setOnClickListener { openFeedbacks() }
                }
                holder.buttonWrite.setOnClickListener { openWriteReview() }
                // The layout is emptied on each bind and the write-review item added; it is
                // dropped again as soon as some review qualifies for display below.
                holder.reviewsLayout.removeAllViews()

                val addItem =
                    View.inflate(context!!, R.layout.view_write_review, null)
                holder.reviewsLayout.addView(addItem)
                // The average is over every review. Candidates for display are reviews rated 4 or
                // more with a body of at least three characters. Example: ratings 5, 3 and 4 give
                // 12 / 3 = 4.0, shown as "4.0".
                if (reviews!!.size > 0) {
                    var allStars = 0.toFloat()
                    val randList: ArrayList<Int> = ArrayList()
                    for (n in reviews!!.indices) {
                        allStars += (reviews!![n][ratingKey].toString().toLong()).toFloat()
                        if (reviews!![n][ratingKey].toString().toLong() >= 4) {
                            if (reviews!![n][bodyKey].toString().length >= 3) {
                                randList.add(n)
                            }
                        }
                    }
                    val kol =
                        reviews!!.size
                    holder.kol.text =
                        String.format(getString(R.string.kolWithRounds), kol)
                    val ratingStar = allStars / kol
                    holder.rating.setStar(ratingStar)
                    holder.mark.text = String.format(roundToScale(ratingStar, 1).toString())
                    holder.kolMarks.text =
                        String.format(getString(R.string.textMarksWithValue), kol)

                    // Up to two candidates are drawn at random, each removed from randList once
                    // drawn, so none shows twice. A drawn review is added only while
                    // isContextAlive passes.
                    if (randList.size > 0) {
                        holder.reviewsLayout.removeAllViews()
                        var review: View
                        var index = 0
                        for (n in 0 until 2) {
                            if (randList.size > 0) {
                                review =
                                    View.inflate(context!!, R.layout.item_for_feedback_recipe, null)
                                index = (0 until randList.size).random()
                                index = randList.removeAt(index)
                                val author =
                                    review.findViewById<TextView>(R.id.textName)
                                author.text = reviews!![index][nameKey].toString()
                                val mainText =
                                    review.findViewById<TextView>(R.id.textReview)
                                mainText.text =
                                    reviews!![index][bodyKey].toString()
                                val mark =
                                    review.findViewById<TextView>(R.id.textMark)
                                mark.text = reviews!![index][ratingKey].toString()

                                if (isContextAlive(context)) {
                                    Glide.with(context!!).load(
                                        reviews!![index][imageKey].toString()
                                    )
                                        .apply(
                                            RequestOptions().placeholder(
                                                ContextCompat.getDrawable(
                                                    context!!,
                                                    R.drawable.empty_avatar
                                                )
                                            ).circleCrop().dontAnimate().skipMemoryCache(true).diskCacheStrategy(
                                                DiskCacheStrategy.DATA
                                            )
                                        )
                                        .into(review.findViewById<ImageView>(R.id.photoUser))

                                    holder.reviewsLayout.addView(review)
                                }
                            }
                        }
                    }
                } else {
                    // Without reviews the counters show zero.
                    holder.mark.text = "0"
                    holder.kol.text = "(0)"
                    holder.kolMarks.text = String.format(
                        getString(R.string.textMarksWithValue), "0"
                    )
                }
                holder.calendar.setOnClickListener { requestCalendarAndAddEvent() }
                holder.made.setOnClickListener { toggleMade(holder.made) }
                holder.favor.setOnClickListener { toggleWishlist(holder.favor) }
                holder.favor.setImageResource(
                    if (isFavorite) R.drawable.ic_heart_black_24dp else R.drawable.ic_heart_outline_black_24dp
                )
                // Colours match toggleMade: text30 when made, tabActiveColor otherwise.
                if (isMade) {
                    holder.made.setTextColor(ContextCompat.getColor(context!!, R.color.text30))
                } else {
                    holder.made.setTextColor(ContextCompat.getColor(context!!, R.color.tabActiveColor))
                }

                holder.authorLayout.visibility = View.GONE
                // The author block shows only when the recipe's uid is longer than two characters.
                if (recipes!![0].uid.length > 2) {
                    // если рецепт не стандартный
                    holder.authorLayout.visibility = View.VISIBLE
                    holder.authorName.text = recipes!![0].author
                    holder.authorName.setOnClickListener { openUserRecipes() }
                    // загрузка фото пользователя
                    val photo = databaseRoot!!.child("Users")
                        .child(recipes!![0].uid)
                        .child("photoUrl")
                    photo.keepSynced(true)
                    // Reads Users/<uid>/photoUrl once per bind and loads it only while
                    // isContextAlive passes, since the answer may arrive after the screen is gone.
                    photo.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (isContextAlive(context)) {
                                Glide.with(context!!).load(dataSnapshot.value)
                                    .apply(
                                        RequestOptions().placeholder(
                                            ContextCompat.getDrawable(
                                                context!!,
                                                R.drawable.empty_avatar
                                            )
                                        ).circleCrop().dontAnimate().skipMemoryCache(true).diskCacheStrategy(
                                            DiskCacheStrategy.DATA
                                        )
                                    )
                                    .into(holder.authorPhoto)
                            }
                        }
                    })
                }
                // Values 100 to 103 each pick an image string and a label; any other positive
                // value leaves pict empty and the label unset. The image string goes through
                // loadRecipeThumbnail like a recipe number. Tapping opens CategoryActivity with
                // the subcategory under "num".
                if (recipes!![0].subcategory > 0) {
                    var pict = ""
                    when (recipes!![0].subcategory) {
                        100 -> {
                            pict = getString(R.string.imageBreakfast)
                            holder.nameCategory.text = getString(R.string.textBreakfast)
                        }
                        101 -> {
                            pict = getString(R.string.imageSupper)
                            holder.nameCategory.text = getString(R.string.textSupper)
                        }
                        102 -> {
                            pict = getString(R.string.imageLaunch)
                            holder.nameCategory.text = getString(R.string.textLunch)
                        }
                        103 -> {
                            pict = getString(R.string.imageDinner)
                            holder.nameCategory.text = getString(R.string.textDinner)
                        }
                    }
                    loadRecipeThumbnail(pict, holder.imageCategory)
                    holder.categoryLayout.setOnClickListener {
                        val intentCategory = Intent(this@RecipeActivity, CategoryActivity::class.java)
                        intentCategory.putExtra("num", recipes!![0].subcategory)
                        startActivity(intentCategory)
                    }
                } else {
                    holder.categoryLayout.visibility = View.GONE
                }
            } else if (position == itemCount - 1) {
                // footer
                holder.buttonPlanFooter.setOnClickListener { requestCalendarAndAddSecondEvent() }
                // Both footer layouts are emptied and rebuilt on each bind, so repeated binds do
                // not stack views.
                holder.directionLayout.removeAllViews()
                for (i in directions.indices) {
                    val item =
                        View.inflate(context!!, R.layout.item_direction_recipe, null)
                    val step =
                        item.findViewById<TextView>(R.id.textStep)
                    step.text = String.format(
                        getString(R.string.stepWithNumber), (i + 1).toString()
                    )

                    // The step text shown starts after the first ". ". Example: "1. Chop the
                    // onion" shows "Chop the onion".
                    val fullText = directions[i]
                    val index = fullText.indexOf(". ")
                    val stepText = item.findViewById<TextView>(R.id.textDirection)
                    stepText.text = String.format(
                        getString(R.string.stepValue), fullText.substring(index + 2, directions[i].length)
                    )
                    holder.directionLayout.addView(item)

                    // The calorie item follows the second step, or the single step when there is
                    // only one.
                    if (directions.size < 2 || i == 1) {
                        val kcalItem = View.inflate(context!!, R.layout.item_with_kcal, null)
                        val kcalButton: TextView = kcalItem.findViewById(R.id.buttonKcal)
                        kcalButton.setOnClickListener { openKcal() }
                        holder.directionLayout.addView(kcalItem)
                    }
                }
                holder.moreLayout.removeAllViews()

                // избранное с разделителем "*" после каждого номера
                var markedFavorites = ""
                // Inserts "*" after each 6-character id, working from the end so earlier offsets
                // stay valid. Example: "000042000107" becomes "000042000107*", then
                // "000042*000107*". With the marks, contains(id) matches only a whole id, not six
                // characters spanning two ids. An empty wishlist gives "".
                fun markFavorites() {
                    markedFavorites = ""
                    for (i in wishlistIds.length / 6 downTo 1) {
                        val builder = StringBuilder(if (markedFavorites.isEmpty()) wishlistIds else markedFavorites)
                        markedFavorites = builder.insert(i * 6, "*").toString()
                    }
                }
                markFavorites()

                // Marks the screen's current wishlistIds, which the recipe's own heart may have
                // changed since the bind, and stores the result back in it. The stored value is
                // markedFavorites with every "*" removed, which is plain 6-character ids again.
                // Example: removing "000042" from "000042*000107*" stores "000107".
                fun toggleMoreFavorite(favorButton: ImageView, moreIndex: Int) {
                    markFavorites()
                    val editor = favoritesPrefs!!.edit()
                    val moreId = padRecipeId(
                        HomeActivity.recipes!![moreRecipeIndexes!![moreIndex]].number.toString()
                    )
                    val text: CharSequence
                    // The replace removes every marked copy of moreId. The adding branch appends
                    // it to the saved string and to markedFavorites, and markFavorites rebuilds
                    // the latter on the next call.
                    if (markedFavorites.contains(moreId)) {
                        favorButton.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                        markedFavorites = markedFavorites.replace(moreId + "*", "")
                        val newFavorites = markedFavorites.replace("*", "")
                        wishlistIds = newFavorites
                        editor.putString(wishlistKey, newFavorites)
                        editor.apply()
                        val params = Bundle()
                        params.putString("item_id", "dell_from_wishlist")
                        params.putString("content_type", "recipe")
                        analytics!!.logEvent("dell_from_wishlist", params)
                        if (favoritesRef != null) {
                            favoritesRef!!.setValue(newFavorites)
                        }
                        text = getText(R.string.dellFromFavorites)
                    } else {
                        favorButton.setImageResource(R.drawable.ic_heart_black_24dp)
                        val newFavorites = markedFavorites.replace("*", "") + moreId
                        wishlistIds = newFavorites
                        editor.putString(wishlistKey, newFavorites)
                        editor.apply()
                        val params = Bundle()
                        params.putString("item_id", "WISHLIST")
                        params.putString("item_name", "WISHLIST")
                        analytics!!.logEvent("add_to_wishlist", params)
                        if (favoritesRef != null) {
                            favoritesRef!!.setValue(newFavorites)
                        }
                        markedFavorites = markedFavorites + moreId + "*"
                        text = getText(R.string.addedToFavorites)
                    }
                    showSnackbar(text.toString())
                }

                // Two items, each holding two recipes from slots i and i + 2. Example: i = 0 shows
                // slots 0 and 2, i = 1 shows slots 1 and 3.
                for (i in 0 until 2) {
                    val item = View.inflate(context!!, R.layout.item_more_recipes, null)

                    val recipeIndex = moreRecipeIndexes!![i]
                    loadSmallImage(
                        padRecipeId(HomeActivity.recipes!![recipeIndex].number.toString()),
                        item.findViewById<ImageView>(R.id.imageRecipe)
                    )
                    item.findViewById<TextView>(R.id.textTitle).text = HomeActivity.recipes!![recipeIndex].title
                    // Counts use the same split rules as loadIngredientsAndDirections: ingredient
                    // lines drop only trailing empty lines, steps drop every empty line.
                    item.findViewById<TextView>(R.id.textIngredients).text =
                        getString(R.string.textIngr) + " " +
                                HomeActivity.recipes!![recipeIndex].ingredients.split("\n".toRegex())
                                    .dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                "\n" + getString(R.string.textSteps) + " " +
                                HomeActivity.recipes!![recipeIndex].directions.split("\n".toRegex())
                                    .filter { it.isNotEmpty() }.toTypedArray().size
                    // moreRecipeIndexes is read at click time, and the recipe's numArray is passed
                    // as the index openRecipe takes into HomeActivity.recipes.
                    item.findViewById<CardView>(R.id.cardView).setOnClickListener {
                        openRecipe(HomeActivity.recipes!![moreRecipeIndexes!![i]].numArray)
                    }
                    val favorButton = item.findViewById<ImageView>(R.id.buttonFavor)
                    favorButton.setImageResource(
                        if (markedFavorites.contains(padRecipeId(HomeActivity.recipes!![recipeIndex].number.toString())))
                            R.drawable.ic_heart_black_24dp
                        else
                            R.drawable.ic_heart_outline_black_24dp
                    )
                    // Captures i, so the toggle acts on the slot whose button was tapped.
                    favorButton.setOnClickListener { toggleMoreFavorite(favorButton, i) }
                    item.findViewById<TextView>(R.id.textKol).text = moreRecipeVotes[i].toString()
                    // Whole averages show with no decimals, others with one. Example: 4.0 shows
                    // "4", 3.45 shows "3.5".
                    if (Math.floor(moreRecipeStars[i].toDouble()).toFloat() == moreRecipeStars[i]) {
                        item.findViewById<TextView>(R.id.textMark).text =
                            String.format(roundToScale(moreRecipeStars[i], 0).toString())
                    } else {
                        item.findViewById<TextView>(R.id.textMark).text =
                            String.format(roundToScale(moreRecipeStars[i], 1).toString())
                    }

                    // The second recipe of the item uses slot i + 2 and follows the same steps as
                    // the first.
                    val secondIndex = i + 2
                    val secondRecipeIndex = moreRecipeIndexes!![secondIndex]
                    loadSmallImage(
                        padRecipeId(HomeActivity.recipes!![secondRecipeIndex].number.toString()),
                        item.findViewById<ImageView>(R.id.imageRecipe2)
                    )
                    item.findViewById<TextView>(R.id.textTitle2).text = HomeActivity.recipes!![secondRecipeIndex].title
                    item.findViewById<TextView>(R.id.textIngredients2).text =
                        getString(R.string.textIngr) + " " +
                                HomeActivity.recipes!![secondRecipeIndex].ingredients.split("\n".toRegex())
                                    .dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                "\n" + getString(R.string.textSteps) + " " +
                                HomeActivity.recipes!![secondRecipeIndex].directions.split("\n".toRegex())
                                    .filter { it.isNotEmpty() }.toTypedArray().size
                    item.findViewById<CardView>(R.id.cardView2)
                        .setOnClickListener {
                            openRecipe(HomeActivity.recipes!![moreRecipeIndexes!![i + 2]].numArray)
                        }
                    val favorButton2 = item.findViewById<ImageView>(R.id.buttonFavor2)
                    if (markedFavorites.contains(padRecipeId(HomeActivity.recipes!![secondRecipeIndex].number.toString()))) {
                        favorButton2.setImageResource(R.drawable.ic_heart_black_24dp)
                    } else {
                        favorButton2.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                    }
                    favorButton2.setOnClickListener { toggleMoreFavorite(favorButton2, i + 2) }
                    item.findViewById<TextView>(R.id.textKol2).text = moreRecipeVotes[secondIndex].toString()
                    if (Math.floor(moreRecipeStars[secondIndex].toDouble()).toFloat() == moreRecipeStars[secondIndex]) {
                        item.findViewById<TextView>(R.id.textMark2).text =
                            String.format(roundToScale(moreRecipeStars[secondIndex], 0).toString())
                    } else {
                        item.findViewById<TextView>(R.id.textMark2).text =
                            String.format(roundToScale(moreRecipeStars[secondIndex], 1).toString())
                    }
                    holder.moreLayout.addView(item)
                }
                // Scrolls back to the header.
                holder.buttonUp.setOnClickListener { scrollToTop() }
            } else if (position == itemCount - 2) {
                // первое footer
                holder.buttonAll.setOnClickListener { toggleAllIngredientsInCart() }
                // The label follows areAllIngredientsChecked at bind time; ingredient clicks and
                // the add-all toggle refresh this row.
                val allChecked = areAllIngredientsChecked()
                holder.buttonAll.text = if (allChecked)
                    getText(R.string.delAllFromCart)
                else
                    getText(R.string.addAllToCart)
            } else {
                // position - 1 is the ingredient index, as the header takes position 0.
                val index = position - 1
                holder.ingredientText!!.text = ingredientNames[index]
                val checked = ingredientChecked[index]!!
                holder.imageCart!!.setImageResource(
                    if (!checked) R.drawable.icon_shopping_uncheck else R.drawable.icon_shopping_checked)
                // Reads the flag at click time, not the bound value, so repeated taps alternate.
                // Each tap saves the whole list and refreshes the add-all row at itemCount - 2 so
                // its label follows.
                holder.itemView.setOnClickListener {
                    // Если и так добавлен - удаляем из корзины
                    val snack: String
                    if (ingredientChecked[index]!!) {
                        holder.imageCart!!.setImageResource(R.drawable.icon_shopping_uncheck)
                        ingredientChecked[index] = false
                        snack = getString(R.string.dellIngInshoppingCart)
                    } else {
                        holder.imageCart!!.setImageResource(R.drawable.icon_shopping_checked)
                        ingredientChecked[index] = true
                        snack = getString(R.string.addIngInshoppingCart)
                    }
                    showSnackbar(snack)
                    saveShopList()
                    notifyItemChanged(itemCount - 2)
                }
            }
        }

        /**
         * The size check changes nothing: three fixed rows plus one per ingredient.
         */
        override fun getItemCount(): Int {
            var countItems = 3
            if (ingredientNames.size != 0) {
                countItems += ingredientNames.size
            }
            return countItems
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                headerType
            } else if (position == itemCount - 2) {
                footerFirstType
            } else if (position == itemCount - 1) {
                footerType
            } else {
                super.getItemViewType(position)
            }
        }
    }

    /**
     * Shows a loaded interstitial, then finishes as usual; one that has not loaded is skipped.
     */
    override fun onBackPressed() {
        if (interstitialAd != null) {
            if (interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe)

        val appLinkData = getIntent().data
        reviews = ArrayList()
        ingredientChecked = HashMap()
        snackbarLayout =
            findViewById<ConstraintLayout>(R.id.mainLayout)
        context = this
        recyclerView = findViewById(R.id.recycle)

        // The extra is a list whose first element is the recipe, the form openRecipe puts.
        recipes = getIntent().getSerializableExtra(
            "numRecipe"
        ) as ArrayList<Recipe>?
        if (HomeActivity.recipes == null || HomeActivity.recipes!!.isEmpty()) {
            HomeActivity.recipes =
                RecipeLoader(context!!).load()
        }
        // For a deep link, the recipe is HomeActivity.recipes at the integer query parameter
        // "num"; missing data, a missing parameter or a non-integer value throws.
        if (recipes == null) {
            HomeActivity.recipes =
                RecipeLoader(context!!).load()
            recipes = ArrayList()
            recipes!!.add(HomeActivity.recipes!![Integer.parseInt(appLinkData!!.getQueryParameter("num")!!)])
        }

        // загружаем список номеров рецептов которые будут использованы в виде миниатюр
        moreRecipeIndexes = ArrayList()
        // Four random indexes, repeats allowed. When the list is empty on an iteration, it is
        // loaded and that index is drawn from 0 to 49 rather than from the list size.
        for (n in 0 until 4) {
            if (HomeActivity.recipes == null || HomeActivity.recipes!!.size <= 0) {
                HomeActivity.recipes = RecipeLoader(context!!).load()
                moreRecipeIndexes!!.add(
                    (0 until 50).random()
                )
            } else {
                moreRecipeIndexes!!.add(
                    (0 until HomeActivity.recipes!!.size).random()
                )
            }

            // One zero per slot, so moreRecipeVotes and moreRecipeStars have four entries before
            // loadMoreRecipes sets them.
            moreRecipeVotes.add(0)
            moreRecipeStars.add(0.toFloat())
        }

        // loadPreferences and every later step read recipeId.
        recipeId = padRecipeId(recipes!![0].number.toString())
        val language = Locale.getDefault().language
        ingredients.clear()

        // Order matters: loadPreferences needs recipeId; setupRecyclerView fills ingredients,
        // which loadShopList matches; initFirebase sets auth and databaseRoot for
        // syncIngredientsFromDb and loadMoreRecipes; loadMoreRecipes needs the adapter for its
        // refresh.
        loadPreferences()
        setupRecyclerView()
        setupToolbar()
        initFirebase()
        loadShopList()
        syncIngredientsFromDb()
        setupAds()
        loadMoreRecipes()
    }

    /**
     * The first menu item shares a dynamic link; returning false leaves normal menu handling in
     * place.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recipe, menu)
        // обработка нажатия на пункт меню
        menu.getItem(0).setOnMenuItemClickListener {
            shareRecipeLink()
            false
        }
        return true
    }

    /**
     * Detaches the review, shopping-list and other-recipe listeners; ingredientsRef is set
     * whenever ingredientsListener is. Clearing context makes isContextAlive false for answers
     * that still arrive.
     */
    override fun onDestroy() {
        if (recipeListener != null) {
            recipeRef!!.removeEventListener(recipeListener!!)
        }
        recipeRef = null
        ingredientsListener?.let { ingredientsRef!!.removeEventListener(it) }
        for (more in moreListeners) {
            more.first.removeEventListener(more.second)
        }
        System.gc()
        recyclerView = null
        context = null
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Pauses the banner while the screen is hidden; onResume resumes it.
     */
    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    /**
     * A grant re-enters the matching request method, which now finds the permission and opens the
     * event; a denial or empty result does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == calendarRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCalendarAndAddEvent()
            }
        } else if (requestCode == secondCalendarRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCalendarAndAddSecondEvent()
            }
        }
    }

    /**
     * When not premium, a fresh interstitial is created and loaded on each resume, replacing one
     * that onBackPressed may have shown. The recipe list is reloaded if it was emptied meanwhile.
     */
    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
        if (!isPremium()) {
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(getText(R.string.interstitial).toString())
            loadInterstitialAd()
        }
        if (HomeActivity.recipes == null || HomeActivity.recipes!!.isEmpty()) {
            HomeActivity.recipes =
                RecipeLoader(context!!).load()
        }
    }

    override fun onStart() {
        super.onStart()
        // Another recipe screen may have changed the favorites or made lists meanwhile.
        loadPreferences()
        // auth is set by initFirebase in onCreate, which runs before onStart.
        val user = auth!!.currentUser
        if (user != null) {
            favoritesRef = databaseRoot!!.child("Favorites")
                .child(user.uid)
            favoritesRef!!.keepSynced(true)
            favoritesListener = favoritesRef!!.addValueEventListener(
                object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {}

                    // A non-null server value replaces wishlistIds and recomputes isFavorite. The
                    // adapter is not refreshed here, so the heart follows on the next bind. A null
                    // value leaves the device list as it is.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value != null) {
                            wishlistIds = dataSnapshot.value.toString()
                            isFavorite = false
                            var n = 0
                            while (n < wishlistIds.length / 6) {
                                if (wishlistIds.substring(n * 6, n * 6 + 6) == recipeId) {
                                    isFavorite = true
                                }
                                n++
                            }
                        }
                    }
                })
        }
    }

    override fun onStop() {
        // Removes the listener onStart added, which adds it again on the return. A user who signs
        // out meanwhile finds no reference to the former account on return.
        favoritesListener?.let { favoritesRef!!.removeEventListener(it) }
        favoritesListener = null
        favoritesRef = null
        super.onStop()
    }

    /**
     * Used by the footer's up button.
     */
    fun scrollToTop() {
        layoutManager!!.scrollToPosition(0)
    }
}
