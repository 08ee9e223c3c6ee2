/*
 * Shows the user's favorite recipes as a two-column grid, reading the favorites from a preferences
 * string and matching them against the shared recipe list held in HomeActivity. onCreateView gets
 * the views, preferences and an optional per-user Firebase reference ready. Each onResume then
 * reloads the string, rebuilds the row maps and the adapter, and starts one rating query per row.
 * Rating callbacks fill each row's count and average later, and the heart button removes a row,
 * rewriting the string in preferences and, when signed in, in Firebase. The adapter shares the
 * fragment's row list, so changes to that list show up in the grid.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import java.math.BigDecimal
import java.util.Locale

class FavoritesFragment2 : Fragment() {
    private var rootView: View? = null
    private var recipeNumbers: ArrayList<String> = ArrayList()
    /**
     * Each row map is keyed by the key constants below; the adapter reads some of them by literal
     * names, which must stay equal to those constants' values.
     */
    private var recipes: ArrayList<HashMap<String, Any>>? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var layoutManager: GridLayoutManager? = null
    private var language: String = ""
    var preferences: SharedPreferences? = null
    /**
     * Starts empty and keeps its last value when preferences have no entry; the heart button edits
     * it in place and saves it back.
     */
    var favoriteNumbers: String? = ""
    /**
     * Position of the last opened recipe; it starts at 0 and is used by onResume to scroll the
     * grid back.
     */
    private var selectedPosition: Int = 0

    private var emptyLayout: ConstraintLayout? = null
    private lateinit var auth: FirebaseAuth
    var databaseReference: DatabaseReference? = null


    private val prefsFileName = "myfavoritesnew"
    private val numbersKey = "numbers"

    /**
     * Set in onCreateView, so loadRecipes and the image placeholder need onCreateView to have run
     * first.
     */
    private lateinit var context: Context

    private val keyTitle = "TITLE"
    private val keyNumber = "NUMBER"
    private val keyNumArray = "NUMARRAY"
    private var keyIngredients = "INGREDIENTS"
    private var keyDirections = "DIRECTIONS"
    private var keyKol = "KOL"
    private var keyMark = "MARK"


    // Favorite numbers are stored as one string of consecutive 6-character chunks
    private fun loadRecipes() {
        // Only whole chunks are read: a 14-character string gives 14 / 6 = 2 numbers and its last
        // 2 characters are ignored.
        var chunkIndex: Int
        recipeNumbers.clear()
        // A new list each call, so rating callbacks from an earlier call hold rows that are no
        // longer in it.
        recipes = ArrayList()
        recipes?.clear()
        val chunk = CharArray(6)
        val string: String? = this.favoriteNumbers
        if (string != null) {
            chunkIndex = 0
            while (chunkIndex < string.length / 6) {
                string.toCharArray(chunk, 0, chunkIndex * 6, (chunkIndex * 6) + 6)
                this.recipeNumbers.add(String(chunk))
                chunkIndex += 1
            }
        }

        // The recipe list is loaded once and cached in a static field, then reused by later calls.
        if (HomeActivity.recipes == null)
            HomeActivity.recipes = RecipeLoader(context).load()
        val size = recipeNumbers.size

        for (i in 0 until size) {
            // Each number is found by a linear scan; a number with no matching recipe adds no row,
            // and only the first match is used.
            val number = recipeNumbers[i].toInt()
            val all = HomeActivity.recipes!!
            var position = 0
            while (position < all.size) {
                if (all[position].number != number) {
                    position++
                    continue
                }
                val map = HashMap<String, Any>()
                map[this.keyTitle] = all[position].title
                map[this.keyNumber] = all[position].number.toString()
                map[this.keyNumArray] = Integer.valueOf(all[position].numArray)
                map[this.keyIngredients] = all[position].ingredients
                map[this.keyDirections] = all[position].directions


                // Count and mark start at zero until the rating query for this row fills them; the
                // mark must be a Float because the adapter casts it that way.
                map[this.keyKol] = 0
                map[this.keyMark] = 0.0f
                recipes!!.add(map)
                break
            }
        }

        if (this.recipes!!.isNotEmpty()) {
            this.recyclerView!!.visibility = View.VISIBLE
            this.emptyLayout!!.visibility = View.INVISIBLE
        } else {
            this.recyclerView!!.visibility = View.INVISIBLE
            this.emptyLayout!!.visibility = View.VISIBLE
        }
        setupRecyclerView()
        loadRecipeRatings()
    }

    private fun setupRecyclerView() {
        if (this.recyclerView != null) {
            this.recyclerView!!.setHasFixedSize(true)
        }
        this.layoutManager = GridLayoutManager(this.context, 2)
        // Each call makes a new adapter over the same list object, so removals from the fragment's
        // list are seen by the adapter.
        this.adapter = RecipeAdapter(this.recipes)
        if (this.recyclerView != null) {
            this.recyclerView!!.layoutManager = this.layoutManager
            this.recyclerView!!.adapter = this.adapter
        }
    }

    private fun loadFavoriteNumbers() {
        // Needs preferences from onCreateView; a missing key leaves favoriteNumbers as it was.
        if (this.preferences!!.contains(this.numbersKey)) {
            this.favoriteNumbers = this.preferences!!.getString(this.numbersKey, "")
        }
    }

    private fun loadRecipeRatings() {
        // One single-value query per row, with keepSynced so the path is kept locally cached;
        // callbacks can arrive in any order.
        val database = FirebaseDatabase.getInstance()
        val reference = database.reference
        val size = this.recipes!!.size
        for (i in 0 until size) {
            val numberToStr = formatRecipeNumber(recipes!![i]["NUMBER"] as String)
            val row = recipes!![i]

            val query = reference.child(getString(R.string.name_database_posts))
                .child("short-user-posts").child(numberToStr)
            query.keepSynced(true)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Every child counts toward the divisor, even one without a starCount, so
                    // ratings 5, 4 and one missing give sum 9, kol 3, mark 3.0.
                    val kol = dataSnapshot.childrenCount.toInt()
                    if (kol > 0) {
                        // Reached only when there are children; with none, count and mark stay 0
                        // and the row is still refreshed.
                        val keys = dataSnapshot.value as Map<Any, *>
                        val values = keys.values.toTypedArray()
                        var sum = 0.0f
                        var n = 0
                        while (n < values.size) {
                            if ((values[n] as HashMap<*, *>)["starCount"] != null) {
                                sum += ((values[n] as HashMap<*, *>)["starCount"] as Long).toFloat()
                            }
                            n++
                        }
                        // Each rating callback writes into the row it was made for, and refreshes
                        // that row at its current position, if it is still listed.
                        row[keyKol] = kol
                        row[keyMark] = sum / kol
                    }

                    // Found by identity, not equality, so a row from a list rebuilt by a later
                    // onResume gives -1 and nothing is refreshed.
                    val position = recipes!!.indexOfFirst { it === row }
                    if (position != -1) adapter!!.notifyItemChanged(position)

                }

                // A cancelled query leaves the row at 0 ratings and a 0 mark.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }

    private fun showSnackbar(text: String) {
        // Needs the hosting activity to have a layout with id mainLayout.
        val mainLayout = activity!!.findViewById<ConstraintLayout>(R.id.mainLayout)
        Snackbar.make(mainLayout, text, Snackbar.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()


        // Both preferences and the list are reloaded each time this runs, so the grid reflects the
        // stored string. selectedPosition, set on item click, is restored only when it is not -1
        // and is below it.itemCount.
        loadFavoriteNumbers()

        loadRecipes()

        // Null only if loadRecipes never ran; itemCount is checked because removals may have made
        // the list shorter than the stored position.
        layoutManager?.let {
            if (selectedPosition != -1) {
                if (selectedPosition < it.itemCount) {
                    it.scrollToPosition(selectedPosition)
                }
            }
        }
    }

    // Pads the number to six digits; outside the listed languages zeros become fives
    fun formatRecipeNumber(value: String): String {
        // Adds up to five leading zeros, so "123" becomes "000123", and a value already six long
        // is kept as it is.
        var number: String = value
        if (number.length < 6) {
            number = "0" + number
        }
        if (number.length < 6) {
            number = "0" + number
        }
        if (number.length < 6) {
            number = "0" + number
        }
        if (number.length < 6) {
            number = "0" + number
        }
        if (number.length < 6) {
            number = "0" + number
        }
        // With a language other than the five listed, "000123" holds no 5 and becomes "555123",
        // while "050123" stays unchanged.
        return if (this.language != "uk" && this.language != "ru" && this.language != "kk" && this.language != "az" && this.language != "be" && !number.contains(
                "5"
            )
        ) {
            number.replace("0".toRegex(), "5")
        } else {
            number
        }
    }

    fun loadRecipeImage(num: String, image: ImageView) {
        val number = formatRecipeNumber(num)



        // Tablets load the full image folder at 512 by 512, other devices the small folder at 256
        // by 256; both keep source and resized data in the disk cache.
        if (resources.getBoolean(R.bool.isTablet)) {
            Glide.with(this).load(
                "" + getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "images/img" + number + ".jpg"
            ).apply(
                RequestOptions().placeholder(
                    ContextCompat.getDrawable(
                        this.context!!,
                        R.drawable.empty_image
                    )
                ).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(512, 512)
            ).into(image)
        } else {
            Glide.with(this).load(
                "" + getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "imagesSmall/img" + number + ".jpg"
            ).apply(
                RequestOptions().placeholder(
                    ContextCompat.getDrawable(
                        this.context!!,
                        R.drawable.empty_image
                    )
                ).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(256, 256)
            ).into(image)
        }
    }


    /**
     * Goes through the float's string form, so 4.25f becomes "4.25" and rounds half up to 4.3 at
     * one digit, not to the binary value's nearest.
     */
    fun roundMark(value: Float, digits: Int): BigDecimal {
        return java.math.BigDecimal(
            "" + value
        )
            .setScale(digits, java.math.BigDecimal.ROUND_HALF_UP)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.rootView = inflater.inflate(R.layout.fragment_favorites_favorites, null)
        emptyLayout = this.rootView?.findViewById(R.id.noLayout)
        // Throws if the layout has no view with this id.
        recyclerView = this.rootView?.findViewById<RecyclerView>(R.id.recycleView)!!
        // Read on each view creation; formatRecipeNumber uses it for both image names and rating
        // paths.
        language = Locale.getDefault().language

        auth = FirebaseAuth.getInstance()
        val database = FirebaseDatabase.getInstance()
        val reference = database.reference

        // When nobody is signed in this stays null, also for a view made again after a sign-out,
        // and removals are saved only to preferences.
        databaseReference = null
        if (auth.currentUser != null) {
            // The whole favorites string for this user is stored at this one path.
            databaseReference = reference.child("Favorites")
                .child(auth.currentUser!!.uid)
        }


        this.preferences =
            activity!!.getSharedPreferences(this.prefsFileName, Context.MODE_PRIVATE)
        this.context = getContext()!!

        return this.rootView
    }

    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        /**
         * viewType is passed on but the holder does not use it.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecipeViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_for_recipes_list, parent, false)

            return RecipeViewHolder(v, viewType)
        }


        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {



            // This row's recipe number is formatted the same way as in the rating paths to build
            // the image file name.
            loadRecipeImage(recipes!![position]["NUMBER"].toString(), holder.recipeImage)



            // Counts lines after dropping trailing empty ones: "a\nb\n" splits into "a", "b", ""
            // and gives 2.
            holder.ingredientsView.text = String.format(
                getString(
                    R.string.ingredientsPlusSteps,
                    recipes[position].get("INGREDIENTS").toString().split("\n".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray().size.toString(),
                    recipes[position].get("DIRECTIONS").toString().split("\n".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
                )
            )

            holder.titleView.text = recipes[position][keyTitle] as CharSequence?


            holder.kolView!!.text = "" + recipes[position][keyKol]

            // A whole mark such as 4.0 shows as "4", and any other, such as 3.67, shows with one
            // digit as "3.7".
            val mark = recipes[position][keyMark] as Float

            if (Math.floor(mark.toDouble()).toFloat() == mark) {
                holder.markView!!.text = "" + roundMark(mark, 0)
            } else {
                holder.markView!!.text = "" + roundMark(mark, 1)
            }


            // The position is captured at bind time; the size check skips a stale position left
            // after removals shrank the list.
            holder.itemView.setOnClickListener { v ->
                if (position < recipes.size) {

                    (activity as HomeActivity).openRecipe(this.recipes[position]["NUMARRAY"] as Int)
                    selectedPosition = position
                }
            }

            val lp = holder.itemView.getLayoutParams() as ViewGroup.MarginLayoutParams
            // In the two-column grid odd positions sit on the right and get the bigger right
            // margin, even ones the bigger left margin.
            if (position % 2 != 0) {
                lp.setMargins(
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt()
                )
            } else {
                lp.setMargins(
                    resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt()
                )
            }

            holder.itemView.setLayoutParams(lp)
            // Every listed row is a favorite, so the filled heart is set on each bind.
            holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_black_24dp)


            holder.favoriteButton!!.setOnClickListener { v ->

                // Write new preferences
                val editor = preferences!!.edit()

                // Removes every occurrence of this recipe's formatted six-character number from
                // the stored string.
                favoriteNumbers = favoriteNumbers!!.replace(formatRecipeNumber(recipes[position]["NUMBER"].toString()), "")
                editor.putString(numbersKey, favoriteNumbers)
                editor.apply()

                // This is the same list the adapter holds, so the adapter's size already drops by
                // one here.
                this@FavoritesFragment2.recipes!!.removeAt(position)

                if (databaseReference != null) {
                    // The whole remaining string overwrites the user's stored value; without a
                    // signed-in user, only preferences change.
                    databaseReference!!.setValue(favoriteNumbers)
                }

                this@RecipeAdapter.notifyItemRemoved(position)
                // Rows after the removed one are rebound so their click handlers capture their new
                // positions.
                this@RecipeAdapter.notifyItemRangeChanged(position, recipes.size - position)

                showSnackbar(getText(R.string.dellFromFavorites) as String)
                // On the last removal the empty layout replaces the grid, as loadRecipes does for
                // an empty list.
                if (recipes.size == 0) {
                    recyclerView!!.visibility = View.INVISIBLE
                    emptyLayout!!.visibility = View.VISIBLE
                }

            }
        }

        /**
         * A null or empty list gives 0; otherwise the list's size.
         */
        override fun getItemCount(): Int {
            if (recipes == null) {
                return 0
            }
            return if (!(recipes.size == 0)) {
                recipes.size
            } else
                0
        }

        inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

            var recipeImage: SelectableRoundedImageView = itemView.findViewById<SelectableRoundedImageView>(R.id.imageRecipe)!!
            var titleView: TextView = itemView.findViewById(R.id.textTitle)
            var ingredientsView: TextView = itemView.findViewById(R.id.textIngredients)
            /**
             * The button and the two rating views may be missing from the layout, but bind code
             * dereferences them with !!.
             */
            var favoriteButton: ImageView? = itemView.findViewById(R.id.buttonFavor)
            var kolView: TextView? = itemView.findViewById(R.id.textKol)
            var markView: TextView? = itemView.findViewById(R.id.textMark)

        }
    }
}
