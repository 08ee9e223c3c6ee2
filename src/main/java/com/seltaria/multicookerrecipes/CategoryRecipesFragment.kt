/*
 * Shows one recipe category as a two-column grid that the user can reorder, with a rating and a
 * favorites toggle on each card. onCreateView filters the shared recipe list into dataset. Each of
 * the six sort choices reorders dataset in place, rebuilds RecipeAdapter on it and calls
 * loadStarCounts, which attaches one database listener per recipe that writes kol and mark back by
 * position. Favorites are kept in SharedPreferences as concatenated six-digit numbers and in the
 * favorites field with a "*" after each number; loadFavorites, run in onResume, sets prefs, which
 * the heart click handler needs. onDestroyView clears dataset and detaches the listeners, so a
 * recreated view starts empty.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Comparator


class CategoryRecipesFragment : Fragment() {
    private var rootView: View? = null
    /**
     * Category id from the "numCategory" argument. Below 100 it is matched against
     * Recipe.category, from 100 up against Recipe.subcategory, and it also selects the toolbar
     * title.
     */
    private var category: Int = 0
    private var database: DatabaseReference? = null
    private var analytics: FirebaseAnalytics? = null

    private var postQuery: DatabaseReference? = null
    /**
     * Holds one reference and listener pair per recipe of the current order, so
     * removeStarListeners can detach exactly what loadStarCounts attached.
     */
    private val starListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private var adapter: RecipeAdapter? = null

    /**
     * Display width in pixels, read once in onCreate and used as the drop-down width of the sort
     * spinner.
     */
    private var screenWidth: Int = 0
    private var context: Context? = null
    private var auth: FirebaseAuth? = null
    private var favoritesRef: DatabaseReference? = null

    private var prefs: SharedPreferences? = null
    /**
     * Recipes of this category in the current sort order. RecipeAdapter is built on this same list
     * and the rating listeners index into it, so sorts refill it with clear and addAll instead of
     * replacing it.
     */
    private val dataset = ArrayList<Recipe>()

    /**
     * In-memory favorites: six-digit recipe numbers, each followed by "*", e.g. "000012*000034*".
     * The copy stored in prefs has no separators.
     */
    var favorites = ""
    private val prefsName = "myfavoritesnew"
    private val favoritesKey = "numbers"
    /**
     * Copied from the "isVisible" argument. It decides whether navigation goes through
     * HomeActivity or CategoryActivity.
     */
    private var toolbarVisible = true


    /**
     * Builds a new RecipeAdapter on every call, so all cells are bound again in the list's current
     * order. The sort methods rely on this after reordering.
     */
    private fun updateRecycler(list: ArrayList<Recipe>) {
        val recyclerView = rootView!!.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(getContext(), 2)
        adapter = RecipeAdapter(list)
        recyclerView.adapter = adapter
    }

    /**
     * Reads the stored string when the key exists, then inserts "*" after every six characters. It
     * works from the end so earlier insert points do not shift. Example: "000012000034" gets "*"
     * at 12, then at 6, giving "000012*000034*". With every number six digits long and separated,
     * a six-digit contains() match cannot span two numbers.
     */
    private fun loadFavorites() {
        prefs = requireActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (prefs!!.contains(favoritesKey)) {
            favorites = prefs!!.getString(favoritesKey, "") ?: ""
        }
        for (cnt in favorites.length / 6 downTo 1) {
            favorites = StringBuilder(favorites).insert(cnt * 6, "*").toString()
        }
    }

    /**
     * Detaches every listener in starListeners and forgets it. Called before each new order is
     * loaded and when the view is destroyed.
     */
    private fun removeStarListeners() {
        for ((ref, listener) in starListeners) ref.removeEventListener(listener)
        starListeners.clear()
    }

    /**
     * Resets each recipe to kol 0 and mark "0", then fills both in asynchronously from that
     * recipe's posts. The calling sort has already ordered dataset by the previous values, which
     * this then resets.
     */
    private fun loadStarCounts() {
        // The listeners of the previous order write by its indexes, so they go before the new ones.
        removeStarListeners()

        for (i in dataset.indices) {

            // Posts are keyed by the recipe number padded to six digits.
            val number = padNumber(dataset[i].number.toString())

            // postQuery only keeps the last reference; each pair in starListeners keeps its own.
            postQuery = database!!.child(getString(R.string.name_database_posts)).child("short-user-posts").child(number)
            // keepSynced keeps this location in the client's local cache.
            postQuery!!.keepSynced(true)

            lateinit var listener: ValueEventListener

            dataset[i].kol = 0
            dataset[i].mark = "0"

            // The listener writes back by this index, which is the recipe's position in dataset
            // while this order lasts: a new order replaces the listeners.
            val position = i

            listener = object : ValueEventListener {

                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var kolCount = 0
                    // onDestroyView empties dataset and removes the listeners, so this skips
                    // callbacks that arrive after the view is gone.
                    if (dataset.isNotEmpty()) {
                        kolCount += dataSnapshot.childrenCount.toInt()
                        var stars = 0f
                        if (kolCount > 0) {
                            // Each child is one user's post. Their "starCount" values are summed
                            // and divided by the number of children, including children without a
                            // starCount. Example: 5, 4 and 3 stars give kol 3 and mark "4.0". With
                            // no children, kol and mark stay 0 and "0".
                            val posts = dataSnapshot.value as Map<*, *>
                            val userPosts = posts.values.toTypedArray()
                            for (k in 0 until kolCount) {
                                val starCount : Any? = (userPosts[k] as HashMap<*, *>).get("starCount")
                                if (starCount != null ) stars += starCount as Long
                            }
                            dataset[position].kol = kolCount
                            dataset[position].mark = (stars / kolCount).toString()
                        }
                        // Runs even when there are no posts, so the cell shows the reset values.
                        adapter!!.notifyItemChanged(position)
                    }
                }
            }

            // addValueEventListener stays attached until the next order or onDestroyView, so later
            // rating changes in the database update the cell again.
            postQuery!!.addValueEventListener(listener)
            starListeners.add(Pair(postQuery!!, listener))
        }
    }

    private fun initFirebase() {
        // Logs one "list_screen" event each time the view is created.
        analytics = FirebaseAnalytics.getInstance(requireContext())

        val bundle = Bundle()
        bundle.putString("full_text", "list screen")
        analytics!!.logEvent("list_screen", bundle)

        database = FirebaseDatabase.getInstance().reference
        // favoritesRef stays null when no user is signed in, so favorite changes are then only
        // saved on the device.
        if (auth!!.currentUser != null) {
            favoritesRef = database!!.child("Favorites").child(auth!!.currentUser!!.uid)
        }
    }


    private fun setupToolbar() {
        val toolbar = rootView!!.findViewById<Toolbar>(R.id.toolbar)
        // Ids 0–14 map to the fifteen category titles and 100–103 to meal titles. Any other id
        // leaves the toolbar title unchanged.
        val res = when (category) {
            0 -> R.string.textCategory1
            1 -> R.string.textCategory2
            2 -> R.string.textCategory3
            3 -> R.string.textCategory4
            4 -> R.string.textCategory5
            5 -> R.string.textCategory6
            6 -> R.string.textCategory7
            7 -> R.string.textCategory8
            8 -> R.string.textCategory9
            9 -> R.string.textCategory10
            10 -> R.string.textCategory11
            11 -> R.string.textCategory12
            12 -> R.string.textCategory13
            13 -> R.string.textCategory14
            14 -> R.string.textCategory15
            100 -> R.string.textBreakfast
            101 -> R.string.textSupper
            102 -> R.string.textLunch
            103 -> R.string.textDinner
            else -> null
        }
        if (res!=null) toolbar.title = getString(res)
        toolbar.setTitleTextAppearance(context, R.style.OpenSansTextAppearance)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        // The host differs by mode: with the toolbar shown it must be HomeActivity, otherwise
        // CategoryActivity, since the click handler casts to it.
        if (toolbarVisible) toolbar.setNavigationOnClickListener { (activity as HomeActivity).onBackPressed() }
        else toolbar.setNavigationOnClickListener { (activity as CategoryActivity).onBackPressed() }

        val bundle = arguments

        // Requires arguments to be present. It reads the same flag as toolbarVisible and hides the
        // toolbar when the flag is false.
        if(!bundle!!.getBoolean("isVisible", true))  toolbar.visibility = View.GONE

    }

    private fun showSnackbar(text : String) {
        // The snackbar is anchored to the host activity's mainLayout, not to this fragment's view.
        val layout = requireActivity().findViewById<ConstraintLayout>(R.id.mainLayout)
        Snackbar.make(layout, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Every sort method reorders dataset in place, rebuilds the adapter and attaches fresh rating
     * listeners, because the previous listeners write by the old positions.
     */
    private fun sortByTitle() {
        val newList = ArrayList<Recipe>()
        val sortList = dataset.sortedWith(TitleAscComparator())
        newList.addAll(sortList)
        dataset.clear()
        dataset.addAll(newList)

        updateRecycler(dataset)
        loadStarCounts()
    }
    private fun sortByTitleDesc() {
        val newList = ArrayList<Recipe>()
        val sortList = dataset.sortedWith(TitleDescComparator())
        newList.addAll(sortList)
        dataset.clear()
        dataset.addAll(newList)
        updateRecycler(dataset)
        loadStarCounts()
    }

    private fun sortByKolFeeds() {
        val newList = ArrayList<Recipe>()
        // Order: most ratings first, then higher mark, then title A–Z. Marks are compared as
        // strings.
        val sortList = dataset.sortedWith(
            KolThenTitleComparator(
                KolThenMarkComparator(
                    KolFeedsComparator())))
        newList.addAll(sortList)
        dataset.clear()
        dataset.addAll(newList)
        updateRecycler(dataset)
        loadStarCounts()
    }

    private fun sortByMark() {
        val newList = ArrayList<Recipe>()
        // Order: higher mark first, then most ratings, then title A–Z.
        val sortList = dataset.sortedWith(
            MarkThenTitleComparator(
                MarkThenKolComparator(
                    MarkComparator())))
        newList.addAll(sortList)
        dataset.clear()
        dataset.addAll(newList)
        updateRecycler(dataset)
        loadStarCounts()
    }

    private fun sortByNewest() {
        val newList = ArrayList<Recipe>()
        // Higher recipe number first.
        val sortList = dataset.sortedWith(NewestComparator())
        newList.addAll(sortList)
        dataset.clear()
        dataset.addAll(newList)
        updateRecycler(dataset)
        loadStarCounts()
    }
    private fun sortByOldest() {

        val newList = ArrayList<Recipe>()
        // Lower recipe number first.
        val sortList = dataset.sortedWith(OldestComparator())
        newList.addAll(sortList)
        dataset.clear()
        dataset.addAll(newList)
        updateRecycler(dataset)
        loadStarCounts()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments fall back to category 0 with the toolbar shown.
        category = arguments?.getInt("numCategory", 0) ?: 0
        toolbarVisible = arguments?.getBoolean("isVisible", true) ?: true

        auth = FirebaseAuth.getInstance()
        // Cached context used for toolbar and adapter setup; it is null until the fragment is
        // attached.
        context = getContext()

        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_category, null)

        initFirebase()

        // The full recipe list is loaded once and shared through HomeActivity.recipes; later
        // fragments only filter it.
        if (HomeActivity.recipes == null) HomeActivity.recipes = RecipeLoader(context!!).load()
        val recipes = HomeActivity.recipes!!

        val count = recipes.size

        // Ids below 100 select by category, ids from 100 up by subcategory.
        if (category < 100) for (i in 0 until count) {
            if (recipes[i].category == category ) dataset.add(recipes[i])
        } else for (i in 0 until count) {
            if (recipes[i].subcategory == category ) dataset.add(recipes[i])
        }


        setupToolbar()

        val sortNames = arrayOf(
            getString(R.string.textOldFirst),
            getString(R.string.textNewFirst),
            getString(R.string.textByKolFeedsReverse),
            getString(R.string.textByMarkReverse),
            getString(R.string.textByAlphabet),
            getString(R.string.textAlphabetReverse)
        )
        val spinner = rootView!!.findViewById<Spinner>(R.id.spinner)
        spinner.dropDownWidth = screenWidth
        val adapter = ArrayAdapter(context!!, R.layout.spinner_item_top, R.id.textItem, sortNames)
        adapter.setDropDownViewResource(R.layout.spinner_item)
        spinner.adapter = adapter
        // Positions follow the order of sortNames above. Each choice sorts dataset and rebuilds
        // the grid.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> sortByOldest()
                    1 -> sortByNewest()
                    2 -> sortByKolFeeds()
                    3 -> sortByMark()
                    4 -> sortByTitle()
                    5 -> sortByTitleDesc()
                    else -> print("11")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // The first grid shows dataset in source order. Ratings are only requested from the sort
        // methods.
        updateRecycler(dataset)

        return rootView
    }

    override fun onDestroyView() {
        // onCreateView appends to dataset again when the view is recreated. Clearing here prevents
        // duplicate entries, and the rating listeners go with the view.
        dataset.clear()
        removeStarListeners()
        super.onDestroyView()

    }

    /**
     * Re-reads favorites every time the fragment resumes, then rebinds all cards so the hearts
     * match. It needs the adapter that onCreateView set through updateRecycler.
     */
    override fun onResume() {
        super.onResume()
        loadFavorites()
        this.adapter!!.notifyDataSetChanged()
    }

    //Дополнение номера рецепта до 6 цифр
    fun padNumber(number: String): String {
        // Adds up to five leading zeros, so "42" becomes "000042". Numbers of six or more digits
        // pass through unchanged.
        var str = number
        if (str.length < 6) str="0"+str
        if (str.length < 6) str="0"+str
        if (str.length < 6) str="0"+str
        if (str.length < 6) str="0"+str
        if (str.length < 6) str="0"+str
        return str
    }

    //Загрузка изображения с сервера
    fun loadImage(num: String, image: ImageView) {
        // Tablets load the full image set at 512 px, phones the small set at 256 px. Both URLs end
        // in "img", the padded number and ".jpg".
        val paddedNumber = padNumber(num)
        val requestManager = Glide.with(this@CategoryRecipesFragment)
        val path: String
        val size: Int

        if (resources.getBoolean(R.bool.isTablet)) {
            path = getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "images/" + "img" + paddedNumber + ".jpg"
            size = 512
        }
        else {
            path = getString(R.string.url_for_recipes)+ getString(R.string.path_to_database) + "imagesSmall/" + "img" + paddedNumber + ".jpg"
            size = 256
        }

        // The placeholder shows until loading ends. DATA caches the downloaded file, so a later
        // resize does not download it again.
        val requestOptions = RequestOptions()
        requestOptions
                .placeholder(ContextCompat.getDrawable(requireContext(), R.drawable.empty_image))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.DATA)

        requestManager.load(path)
                .apply(requestOptions.override(size, size))
                .into(image)

    }


    /**
     * Binds recipes to grid cards. items is always the fragment's dataset, so kol and mark written
     * by the rating listeners appear on the next bind of that position.
     */
    inner class RecipeAdapter(items: ArrayList<Recipe>) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        private val myDataset = items



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_for_recipes_list, parent, false)
            return RecipeViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // kol is the number of ratings, shown as is.
            holder.kolView.text = myDataset[position].kol.toString()

            // A recipe with ratings shows a whole mark without decimals and any other mark to one
            // place, e.g. "4.0" shows as 4 and "4.3333" as 4.3.
            if (dataset[position].kol > 0) {
                if (Math.floor(myDataset[position].mark.toFloat().toDouble()) == myDataset[position].mark.toFloat().toDouble())
                    holder.markView.text = String.format(roundMark(myDataset[position].mark.toFloat(), 0).toString())
                else
                    holder.markView.text = String.format(roundMark(myDataset[position].mark.toFloat(), 1).toString())
            }
            else holder.markView.text = "0"


            // Counts lines after dropping trailing empty ones, so "a\nb\n" counts 2.
            val ingredientCount = myDataset[position].ingredients.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
            val stepCount = myDataset[position].directions.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
            val textIngredients = getString(R.string.ingredientsPlusSteps, ingredientCount, stepCount)
            holder.ingredientsView.text = String.format(textIngredients)


            loadImage(myDataset[position].number.toString(), holder.imageView)
            holder.titleView.text = myDataset[position].title

            // The padded number is looked up in the starred favorites string.
            if (favorites.contains(padNumber(myDataset[position].number.toString()))) holder.favoriteButton.setImageResource(R.drawable.ic_heart_black_24dp)
            else holder.favoriteButton.setImageResource(R.drawable.ic_heart_outline_black_24dp)


            // Uses the position captured at bind time. A click toggles the recipe, saves the
            // unstarred string to prefs and, if signed in, to the database, then shows a snackbar.
            holder.favoriteButton.setOnClickListener {
                val edit = prefs!!.edit()
                val text: String
                var newFavorites: String

                if (favorites.contains(padNumber(dataset[position].number.toString()))) {
                    //удалить из избранного

                    holder.favoriteButton.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                    // Removes the number and its separator from memory, then saves and uploads the
                    // same string with all separators stripped.
                    favorites = favorites.replace(padNumber(myDataset[position].number.toString()) + "*", "")
                    newFavorites = favorites.replace("*", "")
                    edit.putString(favoritesKey, newFavorites)
                    edit.apply()

                    // Analytics event: delete from favorites
                    var bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                    analytics!!.logEvent("dell_from_wishlist", bundle)

                    //Запись данных об избранном пользователя на сервер
                    if (favoritesRef != null) favoritesRef!!.setValue(newFavorites)

                    text = getString(R.string.dellFromFavorites)
                } else {
                    //добавить в избранное

                    holder.favoriteButton.setImageResource(R.drawable.ic_heart_black_24dp)
                    // The stored form is the unstarred current string plus the new number. The
                    // in-memory copy gets the number and "*" appended afterwards.
                    newFavorites = favorites.replace("*", "")
                    newFavorites = newFavorites + padNumber(myDataset[position].number.toString())
                    edit.putString(favoritesKey, newFavorites)
                    edit.apply()

                    // Analytics event: add to favorites
                    var bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                    analytics!!.logEvent("add_to_wishlist", bundle)

                    //Запись данных об избранном пользователя на сервер
                    if (favoritesRef != null) favoritesRef!!.setValue(newFavorites)

                    favorites = favorites + padNumber(myDataset[position].number.toString()) + "*"

                    text = getString(R.string.addedToFavorites)
                }

                showSnackbar(text)
            }

            holder.itemView.setOnClickListener {
                // Skips the click when the captured position is past the end of the list.
                if (position < myDataset.size) {
                    // The host activity opens the recipe by numArray, not by number.
                    if (toolbarVisible) (requireActivity() as HomeActivity).openRecipe(myDataset[position].numArray)
                    else (requireActivity() as CategoryActivity).openRecipe(myDataset[position].numArray)
                }
            }

            // Outer edges get the larger margin: left cells have it on the left, right cells on
            // the right.
            val bigMargin = resources.getDimension(R.dimen.marginListBigger).toInt()
            val smallMargin = resources.getDimension(R.dimen.marginListSmaller).toInt()
            val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams

            // Odd items sit in the right column, even items in the left one
            if (position % 2 != 0) {
                params.setMargins(smallMargin, smallMargin, bigMargin, smallMargin)
            } else {
                params.setMargins(bigMargin, smallMargin, smallMargin, smallMargin)
            }

            holder.itemView.layoutParams = params
        }

        override fun getItemCount(): Int {   return myDataset.size   }


        /**
         * Looks up the card's views once per holder, so binds only set their content.
         */
        inner class RecipeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val kolView: TextView = itemView.findViewById(R.id.textKol)
            val markView: TextView = itemView.findViewById(R.id.textMark)
            val imageView: SelectableRoundedImageView = itemView.findViewById(R.id.imageRecipe)
            val titleView: TextView = itemView.findViewById(R.id.textTitle)
            val ingredientsView: TextView = itemView.findViewById(R.id.textIngredients)
            val favoriteButton: ImageView = itemView.findViewById(R.id.buttonFavor)
        }
    }

    //округление значения рейтинга
    fun roundMark(mark: Float, places: Int): BigDecimal {

        // Built from the float's string form, so HALF_UP rounds the printed digits; e.g. 4.25 at
        // one place becomes 4.3.
        return BigDecimal("" + mark).setScale(places, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Titles in String natural order, A–Z.
     */
    class  TitleAscComparator : Comparator<Recipe> {
        override fun compare(p0: Recipe, p1: Recipe): Int {
            return compareValuesBy(p0, p1, {it.title})
        }
    }
    /**
     * The arguments are swapped to give Z–A.
     */
    class  TitleDescComparator : Comparator<Recipe> {
        override fun compare(p0: Recipe, p1: Recipe): Int {
            return compareValuesBy(p1, p0, {it.title})
        }
    }
    /**
     * Most ratings first.
     */
    class  KolFeedsComparator: Comparator<Recipe> {
        override  fun compare(p0: Recipe, p1: Recipe): Int {
            return compareValuesBy(p1, p0, {it.kol})
        }
    }
    /**
     * Keeps the wrapped comparator's result and breaks its ties by title A–Z.
     */
    class  KolThenTitleComparator(val first: Comparator<Recipe>): Comparator<Recipe> {
        override  fun compare(p0: Recipe, p1: Recipe): Int {
            return first.compare(p0, p1).let {result -> if (result != 0) result else compareValuesBy(p0, p1, {it.title})}
        }
    }
    /**
     * Breaks ties by mark, highest first, compared as strings.
     */
    class  KolThenMarkComparator(val first: Comparator<Recipe>): Comparator<Recipe> {
        override  fun compare(p0: Recipe, p1: Recipe): Int {
            return first.compare(p0, p1).let {result -> if (result != 0) result else compareValuesBy(p1, p0, {it.mark})}
        }
    }
    /**
     * Highest mark first by string comparison, so "4.5" comes before "4.0".
     */
    class  MarkComparator: Comparator<Recipe> {
        override  fun compare(p0: Recipe, p1: Recipe): Int {
            return compareValuesBy(p1, p0, {it.mark})
        }
    }
    /**
     * Breaks ties by title A–Z.
     */
    class  MarkThenTitleComparator(val first: Comparator<Recipe>): Comparator<Recipe> {
        override  fun compare(p0: Recipe, p1: Recipe): Int {
            return first.compare(p0, p1).let {result -> if (result != 0) result else compareValuesBy(p0, p1, {it.title})}
        }
    }
    /**
     * Breaks ties by most ratings first.
     */
    class  MarkThenKolComparator(val first: Comparator<Recipe>): Comparator<Recipe> {
        override  fun compare(p0: Recipe, p1: Recipe): Int {
            return first.compare(p0, p1).let {result -> if (result != 0) result else compareValuesBy(p1, p0, {it.kol})}
        }
    }
    /**
     * Compares by recipe number, highest first.
     */
    class NewestComparator: Comparator<Recipe> {
        override fun compare(p0: Recipe, p1: Recipe): Int {
            return compareValuesBy(p1, p0, {it.number})
        }
    }
    /**
     * Compares by recipe number, lowest first.
     */
    class OldestComparator: Comparator<Recipe> {
        override fun compare(p0: Recipe, p1: Recipe): Int {
            return compareValuesBy(p0, p1, {it.number})
        }
    }

}
