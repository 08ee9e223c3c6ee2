/*
 * Shows a searchable, sortable list of recipes, limited to one category or meal-type code when the
 * "numCategory" extra is non-empty. onCreate builds the shared items list of maps from
 * HomeActivity.recipes, loading them through RecipeLoader if they are absent. It then wires the
 * RecyclerView adapter and the sort spinner. Each change of the search text calls filterRecipes,
 * which refills that same list in place and reapplies the spinner's current sort, so the adapter,
 * holding the same list object, sees the result. A bottom banner ad is added unless a premium
 * value or a reward under a day old is stored, and tapping a row opens RecipeActivity with that
 * one recipe.
 */
package com.seltaria.multicookerrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.joooonho.SelectableRoundedImageView
import java.util.concurrent.TimeUnit

class SearchActivity : AppCompatActivity() {

    /**
     * Map keys for the rows of items; the comparators below use the literal strings "TITLE" and
     * "NUMBER", so these values must stay equal to them.
     */
    private val NUMBER = "NUMBER"
    private val TITLE = "TITLE"
    private val NUMARRAY = "NUMARRAY"

    private val PREMIUM_FILE = "premium"
    private val PREMIUM_KEY = "numbers"
    private lateinit var context: Context
    private var recipeList: RecyclerView? = null
    var adapter: RecipeAdapter? = null
        private set
    /**
     * An empty string means no category filter; setupToolbar gives titles for codes "0" to "14"
     * and "100" to "103".
     */
    private var numCategory = ""
    /**
     * Each map holds TITLE (the recipe title), NUMBER (the recipe number as a String) and NUMARRAY
     * (the recipe's index in HomeActivity.recipes); RecipeAdapter holds this same list object.
     */
    private var items: ArrayList<HashMap<String, Any>>? = null
    private var searchView: SearchView? = null
    private var sortSpinner: Spinner? = null
    private var adView: AdView? = null
    // === PREMIUM / REWARD ===
    private var prefs: SharedPreferences? = null
    /**
     * The "numbers" value in the "reward" file is read as epoch milliseconds; the reward counts
     * only if it is longer than one character and less than 24 hours old, e.g. stored
     * 1000000000000 with now 1000050000000 gives 50000000 ms, under 86400000, so true.
     */
    private fun isRewardActive(): Boolean {
        val now = System.currentTimeMillis()
        val rp = getSharedPreferences("reward", MODE_PRIVATE)
        val last = if (rp.contains("numbers")) rp.getString("numbers", "") else ""
        return last!!.length > 1 && (now - last.toLong()) < TimeUnit.DAYS.toMillis(1)
    }
    /**
     * Any non-empty "numbers" value in the "premium" file counts as premium; only when it is empty
     * does a live reward count instead. Each call also reassigns the prefs field.
     */
    private fun isPremium(): Boolean {
        prefs = getSharedPreferences(PREMIUM_FILE, MODE_PRIVATE)
        val premiumStatus = if (prefs!!.contains(PREMIUM_KEY)) prefs!!.getString(PREMIUM_KEY, "") else ""
        val effectiveStatus = when {
            premiumStatus!!.isEmpty() && isRewardActive() -> "1"
            else -> premiumStatus
        }
        return effectiveStatus.length > 0
    }
    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 2.75 gives 392 dp.
     */
    private fun getAdSize(): AdSize {
        val display = this.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * For premium users it returns before creating a view, so adView stays null.
     */
    private fun loadBannerAd() {
        if (isPremium()) return
        val layout = findViewById<ConstraintLayout>(R.id.mainLayout)
        adView = AdView(this)
        adView!!.id = ViewCompat.generateViewId()
        if (layout != null) {
            layout.addView(adView)
            val constraintSet = ConstraintSet()
            // The clone is taken after addView so the constraint set already contains the new
            // view's id before it is pinned to the bottom, left and right of the parent.
            constraintSet.clone(layout)
            constraintSet.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            constraintSet.connect(adView!!.id, ConstraintSet.LEFT,   ConstraintSet.PARENT_ID, ConstraintSet.LEFT,   0)
            constraintSet.connect(adView!!.id, ConstraintSet.RIGHT,  ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,  0)
            constraintSet.applyTo(layout)
            adView!!.adUnitId = getString(R.string.banner_search)
            adView!!.adSize = getAdSize()
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
        }
    }

    /**
     * Must run after items is created, because the adapter keeps the list reference it gets here;
     * if recipeList is null nothing is set up.
     */
    private fun setupRecyclerView() {
        recipeList?.let {
            it.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(context)
            it.layoutManager = layoutManager
            adapter = RecipeAdapter(items)
            it.adapter = adapter
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // Codes "0" to "14" put a category name and "100" to "103" a meal name into the
        // textSearchBy format; any other code, including the empty one, gets the general search
        // title.
        val titleText = when (numCategory) {
            "0" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory1))
            "1" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory2))
            "2" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory3))
            "3" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory4))
            "4" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory5))
            "5" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory6))
            "6" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory7))
            "7" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory8))
            "8" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory9))
            "9" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory10))
            "10" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory11))
            "11" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory12))
            "12" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory13))
            "13" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory14))
            "14" -> String.format(getString(R.string.textSearchBy), getString(R.string.textCategory15))
            "100" -> String.format(getString(R.string.textSearchBy), getString(R.string.textBreakfast))
            "101" -> String.format(getString(R.string.textSearchBy), getString(R.string.textSupper))
            "102" -> String.format(getString(R.string.textSearchBy), getString(R.string.textLunch))
            "103" -> String.format(getString(R.string.textSearchBy), getString(R.string.textDinner))
            else -> getString(R.string.generalSearch)
        }

        toolbar.title = titleText
        toolbar.setTitleTextAppearance(context, R.style.OpenSansTextAppearance)
        toolbar.setTitleTextColor(Color.BLACK)
        // The support action bar, which carries the options menu with the search item, is set on
        // the view with id searchView, not on the toolbar titled above.
        setSupportActionBar(findViewById(R.id.searchView))
    }

    /**
     * Each sort helper reorders items in place and redraws the whole list, so items and adapter
     * must already exist.
     */
    private fun sortByTitle() {
        items!!.sortWith(TitleAscComparator())
        adapter!!.notifyDataSetChanged()
    }

    private fun sortByTitleDesc() {
        items!!.sortWith(TitleDescComparator())
        adapter!!.notifyDataSetChanged()
    }

    private fun sortByNumberDesc() {
        items!!.sortWith(NumberDescComparator())
        adapter!!.notifyDataSetChanged()
    }

    private fun sortByNumberAsc() {
        items!!.sortWith(NumberAscComparator())
        adapter!!.notifyDataSetChanged()
    }

    /**
     * compareValues puts a null title before any non-null one; titles are Strings, so the order is
     * case-sensitive by char code, e.g. "Zucchini" sorts before "apple".
     */
    class TitleAscComparator : Comparator<HashMap<String, Any>> {
        override fun compare(map1: HashMap<String, Any>, map2: HashMap<String, Any>): Int {
            return compareValues(map1.get("TITLE") as Comparable<Any>?, map2.get("TITLE") as Comparable<Any>?)
        }
    }

    /**
     * Same as TitleAscComparator with the arguments swapped, giving the reverse order.
     */
    class TitleDescComparator : Comparator<HashMap<String, Any>> {
        override fun compare(map1: HashMap<String, Any>, map2: HashMap<String, Any>): Int {
            return compareValues(map2.get("TITLE") as Comparable<Any>?, map1.get("TITLE") as Comparable<Any>?)
        }
    }

    /**
     * NUMBER is stored as a String and parsed back to Int so that numbers compare by value, e.g.
     * 10 after 9, rather than as text, where "10" would precede "9"; arguments are swapped for
     * descending order.
     */
    class NumberDescComparator : Comparator<HashMap<String, Any>> {
        override fun compare(map1: HashMap<String, Any>, map2: HashMap<String, Any>): Int {
            val numberValue1: Int = map1.get("NUMBER").toString().toInt()
            val numberValue2: Int = map2.get("NUMBER").toString().toInt()
            return compareValues(numberValue2, numberValue1)
        }
    }

    /**
     * Ascending counterpart of NumberDescComparator, parsing NUMBER the same way.
     */
    class NumberAscComparator : Comparator<HashMap<String, Any>> {
        override fun compare(map1: HashMap<String, Any>, map2: HashMap<String, Any>): Int {
            val numberValue1: Int = map1.get("NUMBER").toString().toInt()
            val numberValue2: Int = map2.get("NUMBER").toString().toInt()
            return compareValues(numberValue1, numberValue2)
        }
    }

    // Left-pads the number with zeros up to six digits
    fun padNumber(value: String): String {
        // Each of the five checks adds at most one zero, e.g. "42" becomes "000042"; values of six
        // or more characters come back unchanged.
        var paddedNum = value
        if (paddedNum.length < 6) paddedNum = "0$paddedNum"
        if (paddedNum.length < 6) paddedNum = "0$paddedNum"
        if (paddedNum.length < 6) paddedNum = "0$paddedNum"
        if (paddedNum.length < 6) paddedNum = "0$paddedNum"
        if (paddedNum.length < 6) paddedNum = "0$paddedNum"
        return paddedNum
    }

    fun loadImage(num: String, image: ImageView) {
        // Constructing the URL with padding
        val paddedNumber = padNumber(num)
        // Builds base URL plus database path plus the small image file name, e.g. recipe 42 gives
        // ".../imagesSmall/img000042.jpg".
        val url = getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "imagesSmall/img$paddedNumber.jpg"

        // DiskCacheStrategy.ALL caches both the downloaded and the resized image, and override
        // decodes at 256 by 256 px; Glide.with(this) ties each request to this activity's
        // lifecycle.
        val options = RequestOptions()
            .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image)) // Placeholder while loading
            .centerCrop()  // Center crop image
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(256, 256)

        // Load the image with the given options
        Glide.with(this)
            .load(url)
            .apply(options)
            .into(image)  // Apply the options and load into the imageView
    }

    // Функция для фильтрации
    fun filterRecipes(query: String) {
        // The list is cleared and refilled rather than replaced, because the adapter keeps a
        // reference to this exact object; HomeActivity.recipes must already be loaded, which
        // onCreate ensures.
        val arrayList = items!!
        arrayList.clear()
        val recipes = HomeActivity.recipes!!
        // Both sides are lowercased for a case-insensitive match. Title and description are joined
        // with no separator, so a query can match across the join, e.g. title "rice" plus
        // description "cream..." matches "ricecream"; an empty query matches every recipe.
        val lowerQuery = query.lowercase()
        for (recipe in recipes) {
            val titleLower = recipe.title.lowercase()
            val descLower = recipe.description.lowercase()
            val textToSearch = "$titleLower$descLower"
            val matches = when {
                numCategory.isNotEmpty() -> {
                    // Проверяем и по категории и по ID
                    val categoryMatches = recipe.subcategory >= 99 && recipe.subcategory.toString() == numCategory
                    val idMatches = recipe.category.toString() == numCategory
                    (categoryMatches || idMatches) && textToSearch.contains(lowerQuery)
                }
                else -> {
                    textToSearch.contains(lowerQuery)
                }
            }
            if (matches) {
                val map = HashMap<String, Any>()
                map[TITLE] = recipe.title
                map[NUMBER] = recipe.number.toString()
                // NUMARRAY is later used by the row click handler as an index into
                // HomeActivity.recipes.
                map[NUMARRAY] = recipe.numArray
                arrayList.add(map)
            }
        }
        // После фильтрации вызываем сортировку еще раз
        when (sortSpinner!!.selectedItemPosition) {
            0 -> sortByNumberAsc()
            1 -> sortByNumberDesc()
            2 -> sortByTitle()
            3 -> sortByTitleDesc()
            else -> print("11")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The "numCategory" extra is required; the !! throws if it is missing.
        numCategory = intent.getStringExtra("numCategory")!!
        recipeList = findViewById<RecyclerView>(R.id.recipeListFind)

        loadBannerAd()

        // Must be set before setupToolbar and setupRecyclerView, which read context.
        context = this
        setupToolbar()

        items = ArrayList()
        val arrayList = items!!
        // Loads recipes once into the HomeActivity field, which filterRecipes and the row click
        // handler then read.
        val recipes = HomeActivity.recipes ?: run {
            HomeActivity.recipes = RecipeLoader(context).load()
            HomeActivity.recipes!!
        }
        for (recipe in recipes) {
            // Same category rule as filterRecipes but with no text test, so every recipe matches
            // when numCategory is empty.
            val matches = when {
                numCategory.isNotEmpty() -> {
                    // Проверяем и по категории и по ID
                    val categoryMatches = recipe.subcategory >= 99 && recipe.subcategory.toString() == numCategory
                    val idMatches = recipe.category.toString() == numCategory
                    categoryMatches || idMatches
                }
                else -> true
            }
            if (matches) {
                val map = HashMap<String, Any>()
                map[TITLE] = recipe.title
                map[NUMBER] = recipe.number.toString()
                map[NUMARRAY] = recipe.numArray
                arrayList.add(map)
            }
        }

        setupRecyclerView()
        val screenWidth = resources.displayMetrics.widthPixels
        // The order of these labels must match the position cases in onItemSelected and
        // filterRecipes.
        val spinnerElements = arrayOfNulls<String>(4)
        spinnerElements[0] = getString(R.string.textOldFirst)
        spinnerElements[1] = getString(R.string.textNewFirst)
        spinnerElements[2] = getString(R.string.textByAlphabet)
        spinnerElements[3] = getString(R.string.textAlphabetReverse)
        sortSpinner = findViewById<Spinner?>(R.id.spinner)!!
        sortSpinner?.dropDownWidth = screenWidth
        // This local adapter is only the spinner's and shadows the adapter property;
        // spinner_item_top styles the closed spinner and spinner_item its dropdown rows.
        val adapter = ArrayAdapter(context, R.layout.spinner_item_top, R.id.textItem, spinnerElements)
        adapter.setDropDownViewResource(R.layout.spinner_item)
        sortSpinner?.adapter = adapter
        // A Spinner reports its initial selection once laid out, so the position 0 sort, by number
        // ascending, is applied at startup as well as on each user choice.
        sortSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> sortByNumberAsc()
                    1 -> sortByNumberDesc()
                    2 -> sortByTitle()
                    3 -> sortByTitleDesc()
                    else -> print("11")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.for_kcal, menu)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.action_search)
        if (searchItem != null) {
            // The search field is opened at once, before the expand listener is set, so this first
            // expand is not vetoed.
            searchItem.expandActionView()
            val searchView = searchItem.getActionView() as SearchView
            this.searchView = searchView
            searchView.setIconifiedByDefault(true)
            searchView.setBackgroundColor(Color.WHITE)
            val queryTextView: AutoCompleteTextView = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
            queryTextView.setHintTextColor(ContextCompat.getColor(context, R.color.text30))
            queryTextView.setTextColor(ContextCompat.getColor(context, R.color.text87))
            queryTextView.textSize = 16f
            searchView.setQueryHint(getText(R.string.findText2))
            searchView.findViewById<View?>(R.id.search_plate)!!.setBackgroundColor(Color.WHITE)
            // Int.MAX_VALUE lets the search field take the full width of the bar.
            searchView.maxWidth = Int.MAX_VALUE
            val typeface = ResourcesCompat.getFont(context, R.font.open_sans)
            queryTextView.typeface = typeface
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return false
                }

                // Collapsing the search field leaves the screen through onBackPressed; returning
                // false keeps the view from collapsing.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    onBackPressed()
                    return false
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Every text change re-filters and re-sorts the list; returning false from both
                // callbacks leaves the default handling in place.
                override fun onQueryTextChange(newText: String): Boolean {
                    filterRecipes(newText)
                    adapter!!.notifyDataSetChanged()
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }
            })
            // Links the search view to this activity's own searchable configuration, so search
            // intents come back to this activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.componentName))
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A search intent delivered to this running activity puts its query into the search view
     * without submitting it; the text change then re-filters the list.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            searchView?.setQuery(query, false)
        }
    }

    /**
     * An inner class so it can call loadImage and read the activity's items; it shows one extra
     * footer row after the recipes, e.g. 3 recipes give 4 rows with the footer at position 3, and
     * an empty list gives the footer alone.
     */
    inner class RecipeAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        /**
         * The footer type differs from the default view type 0 returned by super.getItemViewType
         * for recipe rows.
         */
        private val TYPE_FOOTER = 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view = if (viewType == TYPE_FOOTER) {
                LayoutInflater.from(parent.context).inflate(R.layout.transparent_footer, parent, false)
            } else {
                LayoutInflater.from(parent.context).inflate(R.layout.item_for_search, parent, false)
            }
            return RecipeViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            val list = items!!
            // The footer position equals the list size and is skipped, since its holder has no
            // views to bind.
            if (position < list.size) {
                val numberStr = list.get(position).get(NUMBER).toString()
                loadImage(numberStr, holder.imageView!!)
                holder.titleView!!.text = list.get(position).get(TITLE) as CharSequence?
                holder.itemView.setOnClickListener {
                    // The click handler keeps the position from bind time and checks it against
                    // the current items before reading that row. It looks up the recipe by its
                    // NUMARRAY index and passes a one-element list as "numRecipe".
                    if (position < this@SearchActivity.items!!.size) {
                        val intent = Intent(this@SearchActivity, RecipeActivity::class.java)
                        val selectedRecipes = ArrayList<Recipe>()
                        selectedRecipes.add(HomeActivity.recipes!![this@SearchActivity.items!!.get(position).get(NUMARRAY) as Int])
                        intent.putExtra("numRecipe", selectedRecipes)
                        this@SearchActivity.startActivity(intent)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // A null list gives no rows at all, not even the footer.
            val list = items ?: return 0
            return if (list.size != 0) list.size + 1 else 1
        }

        override fun getItemViewType(position: Int): Int {
            val list = items!!
            return if (position == list.size) TYPE_FOOTER else super.getItemViewType(position)
        }

        /**
         * Footer holders leave both views null; onBindViewHolder never touches them for the footer
         * position.
         */
        inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            var imageView: SelectableRoundedImageView? = null
                private set
            var titleView: TextView? = null
                private set

            init {
                if (viewType != TYPE_FOOTER) {
                    titleView = itemView.findViewById<TextView?>(R.id.recipeTitle)
                    imageView = itemView.findViewById<SelectableRoundedImageView?>(R.id.recipeImage)
                }
            }
        }
    }
}
