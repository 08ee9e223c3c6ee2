/*
 * Builds the home screen: a vertical list whose rows show a recently added recipe, a row of meal
 * tiles, a randomly picked recipe and a row of category tiles, all read from the shared list
 * HomeActivity.recipes. onCreateView picks the two recipe indexes, builds the list and subscribes
 * to both recipes' rating posts in the Firebase Realtime Database; each update stores a vote count
 * and average into fields and rebinds that recipe's row. Favorites are a string of six-digit
 * numbers kept in shared preferences and, for a signed-in user, mirrored to a per-user database
 * node that onResume subscribes to and onPause releases. MainAdapter reads the fragment's fields
 * directly, while CategoryAdapter and MenuAdapter fill nested horizontal lists whose taps call
 * back into HomeActivity.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.joooonho.SelectableRoundedImageView
import java.math.BigDecimal
import java.util.HashMap
import java.util.Locale
import java.util.Random
import kotlin.math.floor

/**
 * Lifecycle order matters here: onCreate sets fragmentContext, language, preferences and auth, and
 * onCreateView, onResume and the adapters dereference them with !!, so none of them may run before
 * onCreate.
 */
class HomeFragment : Fragment() {

    private var rootView: View? = null
    /**
     * Vote count and average stars of the random recipe (row 2) and of the new recipe (row 0). The
     * rating listeners in onCreateView write them, and binding those rows reads them; they stay 0
     * until a snapshot with at least one post arrives.
     */
    var randomVotes = 0
    var randomStars = 0f
    var newVotes = 0
    var newStars = 0f
    /**
     * Captured once in onCreate and passed to layout managers, image loaders and RecipeLoader.
     */
    var fragmentContext: Context? = null
    /**
     * Two-letter code of the default locale, taken in onCreate. It decides whether
     * formatRecipeNumber rewrites zeros and whether the category row shows six or eight tiles.
     */
    var language = ""
    /**
     * Positions into HomeActivity.recipes. They survive view recreation because onCreateView picks
     * them only while rootView is still null.
     */
    private var randomIndex = 0
    private var newIndex = 0
    private var adapter: MainAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var database: DatabaseReference? = null
    private var auth: FirebaseAuth? = null
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    /**
     * Every reference and listener pair registered in onCreateView, kept so that onDestroyView can
     * detach exactly those listeners.
     */
    private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private var preferences: SharedPreferences? = null
    /**
     * Key of the single entry in the map built by initRecyclerView; MainAdapter only uses how many
     * entries the list has.
     */
    private var titleKey = "TITLE"
    /**
     * In memory each six-digit number is followed by '*', e.g. "000123*000456*"; preferences and
     * the database hold the same numbers with no separators, e.g. "000123000456".
     */
    var favorites: String? = ""
    /**
     * Preferences file and key under which the separator-free favorites string is stored; the
     * favorite toggles write the same key as the literal "numbers".
     */
    private val preferencesName = "myfavoritesnew"
    private val favoritesKey = "numbers"

    /**
     * The list holds one map, so MainAdapter.getItemCount returns 4: the three fixed rows plus one
     * category row at position 3. rootView must already be inflated, because the RecyclerView is
     * looked up in it.
     */
    private fun initRecyclerView() {
        val items: ArrayList<HashMap<String, Any>> = ArrayList()
        val map = HashMap<String, Any>()
        map[titleKey] = getText(R.string.textCategory1)
        items.add(map)
        recyclerView = rootView!!.findViewById(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(fragmentContext)
        recyclerView?.layoutManager = layoutManager
        adapter = MainAdapter(items)
        recyclerView?.adapter = adapter
    }

    /**
     * Builds a long dynamic link to the recipe's web page, asks Firebase to shorten it, and only
     * when shortening succeeds opens the system share chooser with the short link as plain text.
     * For number "123" in a language outside formatRecipeNumber's list, the page name is
     * recipe555123.html after the deep-link base URL.
     */
    private fun shareRecipe(number: String) {
        val link = Uri.parse(getString(R.string.url_for_deeplink) + "recipe" + formatRecipeNumber(number) + ".html")
        val domenDeepLink = getString(R.string.domen_deeplink)
        val dynamicLinkBuilder = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
        dynamicLinkBuilder.setLink(link)
        dynamicLinkBuilder.setDomainUriPrefix(domenDeepLink)
        // The Android parameters carry this app's package name and a minimum version parsed with
        // Integer.parseInt from a string resource; a resource that is not a plain integer throws
        // here, before any link is requested.
        dynamicLinkBuilder.setAndroidParameters(
            DynamicLink.AndroidParameters.Builder(activity!!.packageName)
                .setMinimumVersion(Integer.parseInt(getString(R.string.version_for_share_link))).build()
        )
        val dynamicLink = dynamicLinkBuilder.buildDynamicLink()
        // A second builder shortens the finished long URI. Shortening is asynchronous, so the
        // chooser appears later, from the success callback.
        val shortBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink()
        shortBuilder.setLongLink(dynamicLink.uri)
        shortBuilder.buildShortDynamicLink()
            .addOnSuccessListener(
                object : OnSuccessListener<ShortDynamicLink> {
                    // Runs once the short link exists; the chooser title comes from the textShare
                    // string.
                    override fun onSuccess(result: ShortDynamicLink) {
                        val shortURI = result.shortLink
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shortURI.toString())
                        sendIntent.type = "text/plain"
                        startActivity(Intent.createChooser(sendIntent, getText(R.string.textShare)))
                    }
                }
            )
    }

    /**
     * Reads the stored favorites and adds a '*' after every six characters, then rebinds the two
     * recipe rows so their heart icons match. It is called from onResume when nobody is signed in,
     * and after every remote update.
     */
    private fun loadFavorites() {
        // When the key is absent, favorites keeps its in-memory value, which starts as "".
        if (preferences!!.contains(favoritesKey)) {
            favorites = preferences!!.getString(favoritesKey, "")
        }
        if (favorites != null) {
            // Stored numbers are six digits long; separate them with '*'
            val stringBuilder = StringBuilder(favorites!!)
            // Insertion runs from the end so earlier inserts do not shift later positions.
            // Example: "000123000456" (length 12) gets '*' at 12 and then at 6, giving
            // "000123*000456*". A trailing chunk shorter than six characters gets no separator.
            for (i in favorites!!.length / 6 downTo 1) {
                stringBuilder.insert(i * 6, "*")
            }
            favorites = stringBuilder.toString()
        }
        // Rows 0 and 2 carry favorite buttons and are rebound to pick up the new list. Without
        // recipes there is no list to rebind.
        adapter?.notifyItemChanged(0)
        adapter?.notifyItemChanged(2)
    }

    /**
     * Looks up mainLayout in the host activity, so the fragment must be attached to an activity
     * whose layout has a ConstraintLayout with that id.
     */
    private fun showSnackbar(text: String) {
        val layout = activity!!.findViewById<ConstraintLayout>(R.id.mainLayout)
        Snackbar.make(
            layout, text,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun onResume() {
        super.onResume()
        // A signed-in user's favorites follow the node Favorites/<uid> until onPause, and every
        // remote change is copied into preferences. Without a user, only the local copy is read.
        val user = auth!!.currentUser
        if (user != null) {
            favoritesRef = FirebaseDatabase.getInstance().reference.child("Favorites").child(user.uid)
            // keepSynced makes the client hold a local, kept-current copy of this node, so the
            // listener can be served from the cache.
            favoritesRef!!.keepSynced(true)
            // The listener is kept in favoritesListener so onPause removes exactly this one.
            favoritesListener = favoritesRef!!.addValueEventListener(
                object : ValueEventListener {
                    // Cancellation is ignored; favorites then stay as last loaded.
                    override fun onCancelled(databaseError: DatabaseError) {}
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // A null value, when the user has no favorites node yet, leaves the local
                        // favorites untouched.
                        if (dataSnapshot.value != null) {
                            // The remote string is separator-free. It overwrites preferences, and
                            // loadFavorites re-reads it from there and adds the separators. The
                            // favorite toggles' own setValue calls come back through this path as
                            // well.
                            favorites = dataSnapshot.value!!.toString()
                            val editor = preferences!!.edit()
                            editor.putString(favoritesKey, favorites)
                            editor.apply()
                            loadFavorites()
                        }
                    }
                }
            )
        } else {
            loadFavorites()
        }
    }

    override fun onPause() {
        // The listener is removed before favoritesRef is cleared, because removal needs the same
        // reference it was added to.
        favoritesListener?.let { favoritesRef!!.removeEventListener(it) }
        favoritesListener = null
        // A user who signs out meanwhile finds no reference to the former account on return.
        favoritesRef = null
        super.onPause()
    }

    override fun onDestroyView() {
        // The rating listeners go with the view; onCreateView adds them again.
        for ((reference, listener) in ratingListeners) reference.removeEventListener(listener)
        ratingListeners.clear()
        super.onDestroyView()
    }

    /**
     * Left-pads with zeros to six characters, e.g. "7" becomes "000007"; values already six or
     * more characters long are left as they are. For any language other than uk, ru, kk, az and
     * be, a padded value not starting with '5' has every '0' replaced by '5', so "123" becomes
     * "000123" and then "555123". The result is used as the database post key, the image file
     * name, the deep-link page name and the favorites entry.
     */
    fun formatRecipeNumber(number: String): String {
        var number = number
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") return number
        if (!number.startsWith("5")) return number.replace("0".toRegex(), "5")
        return number
    }

    /**
     * Used by category and menu tiles, which pass an image name from a string resource; that name
     * also goes through formatRecipeNumber. Devices flagged isTablet load from the images folder
     * at 512x512 px, others from imagesSmall at 256x256 px. Both show the empty_image placeholder
     * and skip Glide's fade.
     */
    fun loadRecipeImage(number: String, imageView: ImageView, context: Context) {
        val paddedNumber = formatRecipeNumber(number)
        if (resources.getBoolean(R.bool.isTablet)) {
            val urlImageHigh = getText(R.string.url_for_recipes).toString() +
                    getText(R.string.path_to_database) + "images/img" + paddedNumber + ".jpg"
            // Glide.with(this) ties the request to the fragment's lifecycle, so loads stop when
            // the fragment does.
            val request = Glide.with(this).load(urlImageHigh)
                .apply(
                    RequestOptions()
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(512, 512)
                )
            request.into(imageView)
        } else {
            val urlImageLow = getText(R.string.url_for_recipes).toString() +
                    getText(R.string.path_to_database) + "imagesSmall/img" + paddedNumber + ".jpg"
            val request = Glide.with(this).load(urlImageLow)
                .apply(
                    RequestOptions()
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(256, 256)
                )
            request.into(imageView)
        }
    }

    /**
     * Used by recipe rows 0 and 2: it always loads the full images folder at 512x512 px, whatever
     * the device, and reads its strings through the given context rather than the fragment.
     */
    fun loadRecipeThumbnail(number: String, imageView: ImageView, context: Context) {
        val paddedNumber = formatRecipeNumber(number)
        val urlImage = context.getText(R.string.url_for_recipes).toString() +
                context.getText(R.string.path_to_database) + "images/img" + paddedNumber + ".jpg"
        val request = Glide.with(this).load(urlImage)
            .apply(
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(512, 512)
            )
        request.into(imageView)
    }

    /**
     * Goes through Float.toString so the printed decimal digits are rounded, not the float's
     * binary expansion; rounding is half-up. Example: 4.25f gives "4.25", which becomes 4.3 at one
     * decimal; 3.0f at zero decimals becomes 3.
     */
    fun roundToDecimals(number: Float, decimals: Int): BigDecimal {
        return BigDecimal(number.toString() + "").setScale(decimals, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Logs a home_screen analytics event each time a fragment instance is created, not on every
     * view recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentContext = context!!
        language = Locale.getDefault().language
        // The preferences file is opened in private mode, readable only by this app.
        preferences = activity!!.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        auth = FirebaseAuth.getInstance()
        val analytics = FirebaseAnalytics.getInstance(fragmentContext!!)
        val params = Bundle()
        params.putString("full_text", "home screen")
        analytics.logEvent("home_screen", params)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // HomeActivity.recipes is shared; the first view that finds it null loads it through
        // RecipeLoader, and later views reuse that list.
        if (HomeActivity.recipes == null) {
            HomeActivity.recipes = RecipeLoader(fragmentContext!!).load()
        }
        // Indexes are picked only on the first view creation of this fragment instance with
        // recipes. A recreated view shows the same random and new recipes.
        if (rootView == null && HomeActivity.recipes!!.size > 0) {
            // Any index from 0 to size-1 can be picked as the random recipe.
            randomIndex = Random().nextInt(HomeActivity.recipes!!.size)
            // Counts back 0 to 9 places from the last index; with 250 recipes newIndex falls
            // between 240 and 249.
            newIndex = HomeActivity.recipes!!.size - 1 - Random().nextInt(10)
        }
        // Inflated with no parent and replaced on every call, which is why the index check above
        // reads rootView before this line.
        rootView = inflater.inflate(R.layout.fragment_home, null)
        // With no recipes the view stays empty: no list is built and no listeners are registered.
        if (HomeActivity.recipes != null && HomeActivity.recipes!!.size > 0) {
            initRecyclerView()
            database = FirebaseDatabase.getInstance().reference
            // Ratings live under <posts database name>/short-user-posts/<padded number>, where
            // each child is one user post that may carry a starCount.
            val randomRecipeRef = database!!.child(getText(R.string.name_database_posts).toString() + "")
                .child("short-user-posts")
                .child(formatRecipeNumber(HomeActivity.recipes!![randomIndex].number.toString() + ""))
            randomRecipeRef.keepSynced(true)
            val randomListener = randomRecipeRef.addValueEventListener(
                object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {}
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // kol is the number of posts. The average divides the summed starCount by
                        // all posts, including posts without one: posts with 5, 4 and no stars
                        // give randomVotes 3 and randomStars 3.0. An empty node changes nothing,
                        // so the previous figures stay.
                        val kol = dataSnapshot.childrenCount.toInt()
                        if (kol > 0) {
                            // The node's value is read as a map of post maps, with starCount read
                            // as a Long.
                            val values = (dataSnapshot.value as Map<String, Any>).values.toTypedArray()
                            var stars = 0f
                            for (i in 0 until kol) {
                                val value = values[i] as HashMap<String, Any>
                                if (value["starCount"] != null) stars += (value["starCount"] as Long).toFloat()
                            }
                            randomVotes = kol
                            randomStars = stars / kol
                            // Only row 2, the random recipe, is rebound.
                            adapter!!.notifyItemChanged(2)
                        }
                    }
                }
            )
            // Recorded so that onDestroyView detaches this listener with the view.
            ratingListeners.add(Pair(randomRecipeRef, randomListener))
            val newRecipeRef = database!!.child(getText(R.string.name_database_posts).toString() + "")
                .child("short-user-posts")
                .child(formatRecipeNumber(HomeActivity.recipes!![newIndex].number.toString() + ""))
            newRecipeRef.keepSynced(true)
            val newListener = newRecipeRef.addValueEventListener(
                object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {}
                    // Same averaging as the random recipe's listener, but the results go to
                    // newVotes and newStars.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val kol = dataSnapshot.childrenCount.toInt()
                        if (kol > 0) {
                            val values = (dataSnapshot.value as Map<String, Any>).values.toTypedArray()
                            var stars = 0f
                            for (i in 0 until kol) {
                                val value = values[i] as HashMap<String, Any>
                                if (value["starCount"] != null) stars += (value["starCount"] as Long).toFloat()
                            }
                            newVotes = kol
                            newStars = stars / kol
                            // The new recipe is shown in row 0.
                            adapter!!.notifyItemChanged(0)
                        }
                    }
                }
            )
            ratingListeners.add(Pair(newRecipeRef, newListener))
        }
        return rootView
    }

    /**
     * Positions 0, 1 and 2 get view types 3, 2 and 1; later positions get the default type 0,
     * which uses the category layout and the holder's else branch. Binding switches on position,
     * not on view type.
     */
    inner class MainAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<MainAdapter.MainViewHolder>() {
        /**
         * Pool handed to the nested horizontal lists in rows 1 and 3, so their tile views can be
         * recycled between them.
         */
        private var viewPool: RecyclerView.RecycledViewPool? = null
        private val topViewType = 3
        private val recycleViewType = 2
        private val randomRecipeViewType = 1

        /**
         * The initial layout is the one for type 0, the category row; the when replaces it for the
         * three fixed types.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainAdapter.MainViewHolder {
            var layout = R.layout.item_menu_with_recycleview_category
            when (viewType) {
                randomRecipeViewType -> layout = R.layout.item_for_main_daily
                recycleViewType -> layout = R.layout.item_menu_with_recycleview
                topViewType -> layout = R.layout.top_home_new_recipes
            }
            val itemView = LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)
            return MainViewHolder(itemView, viewType)
        }

        fun setViewPool(viewPool: RecyclerView.RecycledViewPool) {
            this.viewPool = viewPool
        }

        /**
         * Each row reads the fragment's fields at bind time, so a notifyItemChanged after a rating
         * or favorites update redraws it with the new values.
         */
        override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
            when (position) {
                // The top row is shown only when the last recipe's type is non-zero (a new recipe).
                // Otherwise it is collapsed to zero height and hidden so it takes no space.
                0 -> if (HomeActivity.recipes!!.last().type != 0) {
                    // Row 0 is filled from the recipe at newIndex.
                    holder.titleText!!.text = HomeActivity.recipes!![newIndex].title
                    val newNumber = HomeActivity.recipes!![newIndex].number.toString()
                    loadRecipeThumbnail(newNumber, holder.recipeImage!!, fragmentContext!!)
                    holder.cardView!!.setOnClickListener { (activity as HomeActivity).openRecipe(HomeActivity.recipes!![newIndex].numArray) }
                    holder.kolText!!.text = "" + newVotes
                    // Whole averages show no decimals (4.0 as "4"); any other shows one (3.67 as
                    // "3.7").
                    val newPlaces = if (floor(newStars.toDouble()).toFloat() == newStars) 0 else 1
                    holder.starText!!.text = String.format(roundToDecimals(newStars, newPlaces).toString())
                    val newIngredients = HomeActivity.recipes!![newIndex].ingredients
                    // Counts lines after dropping trailing empty strings only: "a\nb\n" splits to
                    // ["a","b",""] and counts 2, blank lines in the middle still count, and ""
                    // counts 0.
                    val newIngredientsNum =
                        newIngredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    val newSteps = HomeActivity.recipes!![newIndex].directions
                    val newStepsNum = newSteps.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    holder.ingredientsText!!.text =
                        String.format(getString(R.string.ingredientsPlusSteps, "" + newIngredientsNum, "" + newStepsNum))
                    holder.plusCard!!.setOnClickListener { (activity as HomeActivity).openSendRecipe() }
                    // The heart is filled when the padded number appears anywhere in the
                    // '*'-separated favorites string.
                    val keyString = favorites!!
                    holder.favoriteButton!!.setImageResource(
                        if (keyString.contains(
                                formatRecipeNumber(
                                    HomeActivity.recipes!![newIndex].number
                                        .toString() + ""
                                )
                            )
                        ) R.drawable.ic_heart_black_24dp else R.drawable.ic_heart_outline_black_24dp
                    )
                    // Toggles this recipe. Removing deletes "number*" from the in-memory string;
                    // adding appends it. Both write the separator-free form to preferences and,
                    // when set, to the database. Example: "000456*" plus 000789 stores
                    // "000456000789" and keeps "000456*000789*" in memory.
                    holder.favoriteButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val editor = preferences!!.edit()
                            val favoriteNumber =
                                formatRecipeNumber(HomeActivity.recipes!![newIndex].number.toString() + "")
                            var result: String
                            if (favorites!!.contains(favoriteNumber)) {
                                holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                                favorites = favorites!!.replace("$favoriteNumber*", "")
                                result = favorites!!.replace("*", "")
                                editor.putString("numbers", result)
                                editor.apply()
                                // favoritesRef is only set in onResume for a signed-in user, and
                                // cleared in onPause. While it is null, the change stays in
                                // preferences.
                                favoritesRef?.setValue(result)
                                // result is reused as the snackbar text once the stored value has
                                // been written.
                                result = getText(R.string.dellFromFavorites) as String
                            } else {
                                holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                                result = favorites!!.replace("*", "") + favoriteNumber
                                editor.putString(favoritesKey, result)
                                editor.apply()
                                favoritesRef?.setValue(result)
                                favorites = favorites + "" + favoriteNumber + "*"
                                result = getText(R.string.addedToFavorites) as String
                            }
                            showSnackbar(result)
                        }
                    })
                    // Opens the full list of new recipes in HomeActivity.
                    holder.seeMoreButton!!.setOnClickListener { (activity as HomeActivity).openNewRecipes() }
                } else {
                    // Height 0 together with GONE keeps the hidden row from taking space in the
                    // list.
                    val params = holder.itemView.layoutParams
                    params.height = 0
                    holder.itemView.layoutParams = params
                    holder.itemView.visibility = View.GONE
                }
                // The menu row is shown only when the first recipe's subcategory (meal) is non-zero,
                // and is collapsed the same way otherwise.
                1 -> if (HomeActivity.recipes!![0].subcategory != 0) {
                    // Only the list's size is read, giving four meal tiles; MenuAdapter chooses
                    // each tile's content by position.
                    val items = ArrayList<Int>()
                    items.add(0)
                    items.add(0)
                    items.add(0)
                    items.add(0)
                    holder.categoryRecycler!!.setHasFixedSize(true)
                    // Uses the adapter's shared pool; the layout manager prefetches three tiles
                    // ahead when scrolled into view.
                    holder.categoryRecycler!!.setRecycledViewPool(viewPool)
                    val layoutManager = LinearLayoutManager(fragmentContext, LinearLayoutManager.HORIZONTAL, false)
                    layoutManager.setInitialPrefetchItemCount(3)
                    holder.categoryRecycler!!.setLayoutManager(layoutManager)
                    holder.categoryRecycler!!.setAdapter(MenuAdapter(items))
                } else {
                    val params = holder.itemView.layoutParams
                    params.height = 0
                    holder.itemView.layoutParams = params
                    holder.itemView.visibility = View.GONE
                }
                2 -> {
                    // Row 2 mirrors row 0 for the recipe at randomIndex, but shows a share button
                    // instead of see-more and plus buttons, and it is never hidden.
                    holder.titleText!!.text = HomeActivity.recipes!![randomIndex].title
                    val number = HomeActivity.recipes!![randomIndex].number.toString()
                    loadRecipeThumbnail(number, holder.recipeImage!!, fragmentContext!!)
                    holder.cardView!!.setOnClickListener { (activity as HomeActivity).openRecipe(HomeActivity.recipes!![randomIndex].numArray) }
                    holder.kolText!!.text = "" + randomVotes
                    // Same display rule as row 0: a whole average shows no decimals, otherwise
                    // one.
                    val randomPlaces = if (floor(randomStars.toDouble()).toFloat() == randomStars) 0 else 1
                    holder.starText!!.text = String.format(roundToDecimals(randomStars, randomPlaces).toString())
                    val randomIngredients = HomeActivity.recipes!![randomIndex].ingredients
                    val randomIngredientsNum =
                        randomIngredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    val randomSteps = HomeActivity.recipes!![randomIndex].directions
                    val randomStepsNum =
                        randomSteps.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    holder.ingredientsText!!.text =
                        String.format(getString(R.string.ingredientsPlusSteps, "" + randomIngredientsNum, "" + randomStepsNum))
                    val keyString = favorites!!
                    holder.favoriteButton!!.setImageResource(
                        if (keyString.contains(
                                formatRecipeNumber(
                                    HomeActivity.recipes!![randomIndex].number
                                        .toString() + ""
                                )
                            )
                        ) R.drawable.ic_heart_black_24dp else R.drawable.ic_heart_outline_black_24dp
                    )
                    // Same toggle as in row 0, applied to the recipe at randomIndex.
                    holder.favoriteButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val editor = preferences!!.edit()
                            val favoriteNumber =
                                formatRecipeNumber(HomeActivity.recipes!![randomIndex].number.toString() + "")
                            var result: String
                            if (favorites!!.contains(favoriteNumber)) {
                                holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                                favorites = favorites!!.replace("$favoriteNumber*", "")
                                result = favorites!!.replace("*", "")
                                editor.putString("numbers", result)
                                editor.apply()
                                favoritesRef?.setValue(result)
                                result = getText(R.string.dellFromFavorites) as String
                            } else {
                                holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                                result = favorites!!.replace("*", "") + favoriteNumber
                                editor.putString(favoritesKey, result)
                                editor.apply()
                                favoritesRef?.setValue(result)
                                favorites = favorites + "" + favoriteNumber + "*"
                                result = getText(R.string.addedToFavorites) as String
                            }
                            showSnackbar(result)
                        }
                    })
                    // The raw number is passed; shareRecipe pads it itself.
                    holder.shareButton!!.setOnClickListener { shareRecipe(HomeActivity.recipes!![randomIndex].number.toString() + "") }
                }
                3 -> {
                    // Position 3 is the category row, whose title and more button lead to the full
                    // category list.
                    holder.categoryTitle!!.text = getText(R.string.textCategory)
                    holder.moreButton!!.setOnClickListener { (activity as HomeActivity).openCategoryList() }
                    val items = ArrayList<Int>()
                    items.add(0)
                    items.add(0)
                    items.add(0)
                    items.add(0)
                    items.add(0)
                    items.add(0)
                    // Eight category tiles for these languages and six otherwise; CategoryAdapter
                    // binds by position, so only its first six or eight cases ever show.
                    if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
                        items.add(0)
                        items.add(0)
                    }
                    // The nested list shares the adapter's pool like the menu row does.
                    holder.categoryRecycler!!.setRecycledViewPool(viewPool)
                    val layoutManager = LinearLayoutManager(fragmentContext, LinearLayoutManager.HORIZONTAL, false)
                    layoutManager.setInitialPrefetchItemCount(3)
                    holder.categoryRecycler!!.setLayoutManager(layoutManager)
                    holder.categoryRecycler!!.setAdapter(CategoryAdapter(items))
                }
            }
        }

        /**
         * A null list gives 0 rows and an empty one gives only the three fixed rows; otherwise
         * each entry adds one row after them, so the single entry from initRecyclerView gives 4.
         */
        override fun getItemCount(): Int {
            if (items == null) return 0
            return if (items.size != 0) items.size + 3 else 3
        }

        /**
         * Types follow position alone; anything past position 2 falls to RecyclerView's default
         * type 0.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> topViewType
                1 -> recycleViewType
                2 -> randomRecipeViewType
                else -> super.getItemViewType(position)
            }
        }

        /**
         * Looks up only the views its layout has; the rest stay null, and onBindViewHolder
         * dereferences only the ones belonging to that position's layout.
         */
        inner class MainViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            var categoryTitle: TextView? = null
            var categoryRecycler: RecyclerView? = null
            var moreButton: TextView? = null
            var titleText: TextView? = null
            var recipeImage: SelectableRoundedImageView? = null
            var kolText: TextView? = null
            var starText: TextView? = null
            var cardView: CardView? = null
            var ingredientsText: TextView? = null
            var favoriteButton: ImageView? = null
            var seeMoreButton: TextView? = null
            var plusCard: CardView? = null
            var shareButton: ImageView? = null

            init {
                when (viewType) {
                    topViewType -> {
                        titleText = itemView.findViewById(R.id.textTitle)
                        recipeImage = itemView.findViewById(R.id.imageRecipe)
                        kolText = itemView.findViewById(R.id.textKol)
                        starText = itemView.findViewById(R.id.textMark)
                        cardView = itemView.findViewById(R.id.cardView)
                        ingredientsText = itemView.findViewById(R.id.textIngredients)
                        favoriteButton = itemView.findViewById(R.id.buttonFavor)
                        seeMoreButton = itemView.findViewById(R.id.buttonSeeMore)
                        plusCard = itemView.findViewById(R.id.buttonPlus)
                    }
                    recycleViewType -> {
                        categoryRecycler = itemView.findViewById(R.id.recycleView)
                        // Assigns the adapter's viewPool field, so each newly created nested-list
                        // holder replaces the shared pool, and rows bound later use the newest
                        // one.
                        viewPool = RecyclerView.RecycledViewPool()
                        setViewPool(viewPool!!)
                    }
                    randomRecipeViewType -> {
                        titleText = itemView.findViewById(R.id.textTitle)
                        recipeImage = itemView.findViewById(R.id.imageRecipe)
                        kolText = itemView.findViewById(R.id.textKol)
                        starText = itemView.findViewById(R.id.textMark)
                        cardView = itemView.findViewById(R.id.cardView)
                        ingredientsText = itemView.findViewById(R.id.textIngredients)
                        favoriteButton = itemView.findViewById(R.id.buttonFavor)
                        shareButton = itemView.findViewById(R.id.buttonShare)
                    }
                    else -> {
                        // Type 0 is the category row: title, more button and its own nested list.
                        categoryTitle = itemView.findViewById(R.id.nameCategory)
                        categoryRecycler = itemView.findViewById(R.id.recycleView)
                        moreButton = itemView.findViewById(R.id.moreButton)
                        viewPool = RecyclerView.RecycledViewPool()
                        setViewPool(viewPool!!)
                    }
                }
            }
        }
    }

    /**
     * Fills the category row. Positions 0 to 14 each pick their own image and title string
     * resources, and a tap passes the zero-based position to HomeActivity.openCategory.
     */
    inner class CategoryAdapter(private val items: ArrayList<Int>?) :
        RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryAdapter.CategoryViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_for_main_category, parent, false)
            return CategoryViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            when (position) {
                0 -> {
                    // The first tile gets a wider start margin (margin16) than its end margin
                    // (margin8), so the row starts with a wider gap.
                    loadRecipeImage(getString(R.string.imageCategory1), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    val layoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(
                        resources.getDimension(R.dimen.margin16).toInt(),
                        resources.getDimension(R.dimen.margin2).toInt(),
                        resources.getDimension(R.dimen.margin8).toInt(),
                        resources.getDimension(R.dimen.margin8).toInt()
                    )
                    holder.itemView.layoutParams = layoutParams
                    holder.titleView.text = getString(R.string.textCategory1)
                }
                1 -> {
                    loadRecipeImage(getString(R.string.imageCategory2), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory2)
                }
                2 -> {
                    loadRecipeImage(getString(R.string.imageCategory3), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory3)
                }
                3 -> {
                    loadRecipeImage(getString(R.string.imageCategory4), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory4)
                }
                4 -> {
                    loadRecipeImage(getString(R.string.imageCategory5), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory5)
                }
                5 -> {
                    loadRecipeImage(getString(R.string.imageCategory6), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory6)
                }
                6 -> {
                    loadRecipeImage(getString(R.string.imageCategory7), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory7)
                }
                7 -> {
                    loadRecipeImage(getString(R.string.imageCategory8), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory8)
                }
                8 -> {
                    loadRecipeImage(getString(R.string.imageCategory9), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory9)
                }
                9 -> {
                    loadRecipeImage(getString(R.string.imageCategory10), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory10)
                }
                10 -> {
                    loadRecipeImage(getString(R.string.imageCategory11), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory11)
                }
                11 -> {
                    loadRecipeImage(getString(R.string.imageCategory12), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory12)
                }
                12 -> {
                    loadRecipeImage(getString(R.string.imageCategory13), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory13)
                }
                13 -> {
                    loadRecipeImage(getString(R.string.imageCategory14), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory14)
                }
                14 -> {
                    loadRecipeImage(getString(R.string.imageCategory15), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.titleView.text = getString(R.string.textCategory15)
                    // The case for position 14 widens the end margin instead, mirroring the first
                    // tile.
                    val layoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(
                        resources.getDimension(R.dimen.margin8).toInt(),
                        resources.getDimension(R.dimen.margin2).toInt(),
                        resources.getDimension(R.dimen.margin16).toInt(),
                        resources.getDimension(R.dimen.margin8).toInt()
                    )
                    holder.itemView.layoutParams = layoutParams
                }
            }
        }

        /**
         * The row length is the size of the list built in MainAdapter, six or eight, whatever its
         * contents.
         */
        override fun getItemCount(): Int {
            if (items == null) return 0
            return items.size
        }

        /**
         * Both views are looked up once when the holder is made and reused on every bind.
         */
        inner class CategoryViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            var imageView: SelectableRoundedImageView
            var titleView: TextView

            init {
                imageView = itemView.findViewById(R.id.imageRecipe)
                titleView = itemView.findViewById(R.id.textCategory)
            }
        }
    }

    /**
     * Fills the four meal tiles. Taps pass fixed codes to openCategory instead of positions: 100,
     * 102, 103 and 101 for positions 0 to 3.
     */
    inner class MenuAdapter(private val items: ArrayList<Int>?) :
        RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuAdapter.MenuViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_for_menu, parent, false)
            return MenuViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            when (position) {
                0 -> {
                    loadRecipeImage(getString(R.string.imageBreakfast), holder.imageView, fragmentContext!!)
                    // The code differs from the position; position 3 passes 101, not 103.
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(100) }
                    val layoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(
                        resources.getDimension(R.dimen.margin16).toInt(),
                        resources.getDimension(R.dimen.margin2).toInt(),
                        resources.getDimension(R.dimen.margin8).toInt(),
                        resources.getDimension(R.dimen.margin8).toInt()
                    )
                    holder.itemView.layoutParams = layoutParams
                    holder.menuTitleView.text = getString(R.string.textBreakfast)
                }
                1 -> {
                    loadRecipeImage(getString(R.string.imageLaunch), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(102) }
                    holder.menuTitleView.text = getString(R.string.textLunch)
                }
                2 -> {
                    loadRecipeImage(getString(R.string.imageDinner), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(103) }
                    holder.menuTitleView.text = getString(R.string.textDinner)
                }
                3 -> {
                    loadRecipeImage(getString(R.string.imageSupper), holder.imageView, fragmentContext!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(101) }
                    // The last tile widens its end margin (margin16), mirroring the first tile's
                    // wider start margin.
                    val layoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(
                        resources.getDimension(R.dimen.margin8).toInt(),
                        resources.getDimension(R.dimen.margin2).toInt(),
                        resources.getDimension(R.dimen.margin16).toInt(),
                        resources.getDimension(R.dimen.margin8).toInt()
                    )
                    holder.itemView.layoutParams = layoutParams
                    holder.menuTitleView.text = getString(R.string.textSupper)
                }
            }
        }

        /**
         * Always four when called from MainAdapter's row 1; only the list's size is used.
         */
        override fun getItemCount(): Int {
            if (items == null) return 0
            return items.size
        }

        /**
         * The image and title views are looked up once, when the holder is created.
         */
        inner class MenuViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            var imageView: SelectableRoundedImageView
            var menuTitleView: TextView

            init {
                imageView = itemView.findViewById(R.id.imageRecipe)
                menuTitleView = itemView.findViewById(R.id.textMenu)
            }
        }
    }
}
