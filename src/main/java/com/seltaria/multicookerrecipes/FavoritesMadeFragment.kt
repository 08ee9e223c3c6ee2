/*
 * Shows the user's saved recipes in a two-column grid, rebuilding the list each time the fragment
 * resumes from a preferences string of six-character recipe keys. onCreateView binds the views,
 * reads the device language and opens the preferences. onResume then reads the saved string, and
 * loadRecipes matches each key against HomeActivity.recipes, builds a fresh adapter and starts
 * loadRating, which asks Firebase once per row for votes and refreshes that row. The trash button
 * strips the key from the saved string and drops the row. formatRecipeNumber gives the key form
 * used in preferences, image URLs and database paths.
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
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor

class FavoritesMadeFragment : Fragment() {

    private var rootView: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var noLayout: ConstraintLayout
    /**
     * Shadows Fragment.getContext and is only set in onCreateView, so loadRecipes and loadImage
     * must not run before that.
     */
    private lateinit var context: Context

    /**
     * Each row is a map keyed by the field names below. The adapter receives this same list
     * object, so removing from recipeList also shrinks the adapter's items.
     */
    private lateinit var recipeList: ArrayList<HashMap<String, Any>>
    private lateinit var adapter: RecipesAdapter
    private var lManager: GridLayoutManager? = null
    /**
     * Index of the last tapped row; onResume scrolls back to it if the rebuilt list is still long
     * enough.
     */
    private var scrollPosition = 0


    /**
     * Language code of the default locale, read in onCreateView; formatRecipeNumber uses it to
     * decide whether zeros become fives.
     */
    private var thisLanguage = ""

    //сохранение рецептов
    private lateinit var preferences: SharedPreferences
    /**
     * Concatenated six-character keys of saved recipes, read from the "numbers" entry. It can be
     * null, so every read is guarded or asserted.
     */
    private var textPrefer: String? = ""
    /**
     * Name of the private preferences file; numbers is the entry inside it, and the strings after
     * it are map keys for each row.
     */
    private var storage = "mymade"
    private var numbers = "numbers"
    private var title = "TITLE"
    private var number = "NUMBER"
    private var numArray = "NUMARRAY"
    private var ingredients = "INGREDIENTS"
    private var directions = "DIRECTIONS"
    private var kol = "KOL"
    private var mark = "MARK"

    private var savNumArray: ArrayList<String> = ArrayList()



    //====================================================функции====================================================

    //===================== считываем все рецепты и записываем параметры в recyclerView для сохраненных====================================================
    private fun loadRecipes() {
        // Cleared because the keys are re-read on every resume and would otherwise pile up.
        savNumArray.clear()
        recipeList = ArrayList()
        recipeList.clear()

        // the saved string is a sequence of 6-character recipe numbers
        var chunk = CharArray(6)
        if (textPrefer != null) {
            // Integer division drops a tail that is shorter than six characters; a 14-character
            // string yields keys from 0..5 and 6..11 and ignores the last two.
            for (i in 0 until textPrefer!!.length / 6) {
                chunk = CharArray(6)
                textPrefer!!.toCharArray(chunk, 0, i * 6, i * 6 + 6)
                savNumArray.add(String(chunk))
            }
        }

        // The full recipe set is loaded once and kept on HomeActivity, so later resumes reuse it.
        if (HomeActivity.recipes == null) {
            val recipeLoader = RecipeLoader(context)
            HomeActivity.recipes = recipeLoader.load()
        }
        var pos = 0
        for (i in 0 until savNumArray.size) {
            // A key that is not all digits throws NumberFormatException here and ends the load.
            val number = savNumArray[i].toInt()
            pos = -1
            // Linear search where the first recipe with a matching number wins; keys with no match
            // are skipped below without notice.
            for (j in HomeActivity.recipes!!.indices) {
                if (HomeActivity.recipes!![j].number == number) {
                    pos = j
                    break
                }
            }
            if (pos != -1) {
                var item = HashMap<String, Any>()
                item[title] = HomeActivity.recipes!![pos].title
                item[this.number] = HomeActivity.recipes!![pos].number.toString()
                item[numArray] = HomeActivity.recipes!![pos].numArray
                item[ingredients] = HomeActivity.recipes!![pos].ingredients
                item[directions] = HomeActivity.recipes!![pos].directions
                // Vote count and average start at zero until loadRating fills them; mark must stay
                // a Float because onBindViewHolder casts it.
                item[kol] = 0
                item[mark] = 0F
                recipeList.add(item)
            }
        }
        if (recipeList.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            noLayout.visibility = View.INVISIBLE
        } else {
            recyclerView.visibility = View.INVISIBLE
            noLayout.visibility = View.VISIBLE
        }
        // The adapter has to exist before loadRating, because its callbacks call
        // adapter.notifyItemChanged.
        setupRecyclerView()
        loadRating()
    }


    private fun setupRecyclerView() {
        recyclerView.setHasFixedSize(true)
        lManager = GridLayoutManager(context, 2)
        recyclerView.layoutManager = lManager
        adapter = RecipesAdapter(recipeList)
        recyclerView.adapter = adapter
    }


    private fun getTextSharedPreferences() {
        // If the entry is absent, textPrefer keeps whatever it held before, which starts as an
        // empty string.
        if (preferences.contains(numbers)) {
            textPrefer = preferences.getString(numbers, "")
        }
    }

    //===================== вначале записываем рейтинг====================================================
    private fun loadRating() {
        // For each row it reads the node short-user-posts/<key> under the posts root named in
        // resources; each child of that node counts as one vote.
        val database = FirebaseDatabase.getInstance().reference

        for (i in 0 until recipeList.size) {
            var numberRec = formatRecipeNumber(recipeList[i][number] as String)
            val item = recipeList[i]
            val starCountRef = database.child(getText(R.string.name_database_posts).toString())
                .child("short-user-posts").child(numberRec)
            // Keeps a local copy of each node synchronised, so later reads can be served from it.
            starCountRef.keepSynced(true)

            val postListener = object : ValueEventListener {
                // On error the row simply keeps count 0 and mark 0.0.
                override fun onCancelled(databaseError: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Get Post object and use the values to update the UI
                    val count = dataSnapshot.childrenCount.toInt()
                    var sum = 0.0f

                    if (count > 0) {
                        val data: MutableCollection<Any> =
                            (dataSnapshot.value as MutableMap<Any, Any>).values
                        val values = data.toTypedArray()

                        // Children without a starCount still count in the divisor: three children
                        // rated 5, 4 and none give sum 9 and a mark of 3.0.
                        for (n in 0 until count) {
                            if ((values[n] as HashMap<*, *>)["starCount"] != null) {
                                sum += ((values[n]) as HashMap<*, *>)["starCount"] as Long
                            }
                        }
                        item[kol] = count
                        item[mark] = sum / count
                    }
                    // The row is refreshed at its current position even when there are no votes,
                    // and it then keeps 0 and 0.0. A row removed or reloaded meanwhile is skipped.
                    val position = recipeList.indexOfFirst { it === item }
                    if (position != -1) adapter.notifyItemChanged(position)
                }
            }

            // Fires once with the current data instead of listening for later changes.
            starCountRef.addListenerForSingleValueEvent(postListener)
        }
    }


    /**
     * Order matters: read the saved keys, rebuild the list and adapter, then restore the scroll
     * position on the new layout manager.
     */
    override fun onResume() {
        super.onResume()
        getTextSharedPreferences()

        loadRecipes()


        // The position is checked against the new item count because rows may have been removed
        // since the tap.
        if (lManager != null && scrollPosition != -1 && scrollPosition < lManager!!.itemCount) {
            lManager!!.scrollToPosition(
                scrollPosition
            )
        }
    }

    //===================== класс адаптер для рецептов - recyclerView====================================================
    inner class RecipesAdapter(private val items: ArrayList<HashMap<String, Any>>) :
        RecyclerView.Adapter<RecipesAdapter.RecipeViewHolder?>() {
        inner class RecipeViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            var recipeImage: SelectableRoundedImageView = itemView.findViewById(R.id.imageRecipe)
            var titleView: TextView = itemView.findViewById(R.id.textTitle)
            var ingredientsView: TextView = itemView.findViewById(R.id.textIngredients)
            var kolView: TextView = itemView.findViewById(R.id.textKol)
            var markView: TextView = itemView.findViewById(R.id.textMark)
            var favorButton: ImageView = itemView.findViewById(R.id.buttonFavor)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecipeViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.item_for_recipes_list, parent, false
            )
            return RecipeViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // The image is located by the row's recipe number, which loadImage turns into the
            // six-character key.
            loadImage(items[position].get(number).toString(), holder.recipeImage)
            // Counts lines in ingredients and directions, ignoring trailing blank lines; "a\nb\n"
            // counts as 2.
            holder.ingredientsView.setText(
                String.format(
                    getString(
                        R.string.ingredientsPlusSteps,
                        items[position].get(ingredients).toString().split(
                            "\n".toRegex()
                        ).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString(),
                        items[position].get(directions).toString().split("\n".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
                    )
                )
            )
            holder.titleView.setText(items[position].get(title) as CharSequence?)

            holder.kolView.setText(items[position].get(kol).toString())
            // Whole marks print without a decimal and others with one: 4.0 shows "4", and
            // 3.6666667 shows "3.7".
            if (floor((items[position].get(mark) as Float).toDouble()).toFloat() == items[position].get(
                    mark
                ) as Float) {
                holder.markView.setText(roundMark(items[position].get(mark) as Float, 0).toString() + "")
            } else {
                holder.markView.setText(roundMark(items[position].get(mark) as Float, 1).toString() + "")
            }

            // The listener keeps the position from bind time; the size check stops a stale index
            // after removals from reaching items.
            holder.itemView.setOnClickListener {
                if (position < items.size) {
                    (activity as HomeActivity).openRecipe(
                        items[position].get(numArray) as Int
                    )
                    scrollPosition = position
                }

            }

            val lp =
                holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Odd positions form the right column and get the larger margin on the right; even
            // positions get it on the left, so outer edges are wider than the gap between columns.
            if (position % 2 != 0) {
                val pixelLeft = resources.getDimension(R.dimen.marginListSmaller)
                    .toInt()
                val pixelTop = resources.getDimension(R.dimen.marginListSmaller)
                    .toInt()
                val pixelRight = resources.getDimension(R.dimen.marginListBigger)
                    .toInt()
                val pixelBottom = resources.getDimension(R.dimen.marginListSmaller)
                    .toInt()
                lp.setMargins(pixelLeft, pixelTop, pixelRight, pixelBottom)
            } else {
                val pixelLeft = resources.getDimension(R.dimen.marginListBigger)
                    .toInt()
                val pixelTop = resources.getDimension(R.dimen.marginListSmaller)
                    .toInt()
                val pixelRight = resources.getDimension(R.dimen.marginListSmaller)
                    .toInt()
                val pixelBottom = resources.getDimension(R.dimen.marginListSmaller)
                    .toInt()
                lp.setMargins(pixelLeft, pixelTop, pixelRight, pixelBottom)
            }
            holder.itemView.layoutParams = lp
            holder.favorButton.setImageResource(R.drawable.ic_trash_red)
            holder.favorButton.setOnClickListener {

                val editor = preferences.edit()
                // Removes every occurrence of this recipe's six-character key from the saved
                // string. It must use the same formatRecipeNumber form as when the key was saved.
                textPrefer = textPrefer!!.replace(
                    formatRecipeNumber(
                        items[position].get(number)
                            .toString()
                    ), ""
                )
                editor.putString(numbers, textPrefer)
                editor.apply()

                // recipeList is the same list as items, so this removal is what the adapter sees.
                recipeList.removeAt(position)
                this@RecipesAdapter.notifyItemRemoved(position)
                // Rebinding the following rows refreshes the positions captured by their click
                // listeners, which otherwise would point one row too far.
                this@RecipesAdapter.notifyItemRangeChanged(position, items.size - position)

                // When the last row is deleted the empty-state layout replaces the grid.
                if (items.size == 0) {
                    recyclerView.visibility = View.INVISIBLE
                    noLayout.visibility = View.VISIBLE
                }
            }
        }

        override fun getItemCount(): Int {
            return if (items!!.size != 0) items.size else 0
        }
    }


    /**
     * Left-pads with zeros through five checks, so 1 to 5 characters become 6, longer input is
     * unchanged, and an empty string ends as five zeros; "42" becomes "000042".
     */
    fun formatRecipeNumber(value: String): String {
        var recipeNumber: String = value
        if (recipeNumber.length < 6) {
            recipeNumber = "0$recipeNumber"
        }
        if (recipeNumber.length < 6) {
            recipeNumber = "0$recipeNumber"
        }
        if (recipeNumber.length < 6) {
            recipeNumber = "0$recipeNumber"
        }
        if (recipeNumber.length < 6) {
            recipeNumber = "0$recipeNumber"
        }
        if (recipeNumber.length < 6) {
            recipeNumber = "0$recipeNumber"
        }
        // For any language outside uk, ru, kk, az and be, a key with no '5' has every 0 turned
        // into 5: "000042" becomes "555542", while "000512" stays as it is.
        if (thisLanguage != "uk" && thisLanguage != "ru" && thisLanguage != "kk" && thisLanguage != "az" && thisLanguage != "be" && !recipeNumber.contains(
                "5"
            )
        ) {
            recipeNumber = recipeNumber.replace("0".toRegex(), "5")
        }
        return recipeNumber

    }

    fun loadImage(numb: String, image: ImageView) {
        var url: String
        val width: Int
        val recipeNumber: String = formatRecipeNumber(numb)
        // Tablets load the full-size image folder at 512 pixels; other devices load the small
        // folder at 256. The URL joins two string resources, the folder and the key.
        if (resources.getBoolean(R.bool.isTablet)) {
            url = getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "images/img" + recipeNumber + ".jpg"
            width = 512
        } else {
            url = getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "imagesSmall/img" + recipeNumber + ".jpg"
            width = 256
        }
        // Glide caches all variants on disk, shows a placeholder while loading, skips the fade and
        // resizes to a square of the chosen width.
        Glide.with(this).load(url)
            .apply(
                RequestOptions()
                    .placeholder(
                        ContextCompat.getDrawable(context,
                            R.drawable.empty_image
                        )
                    )
                    .dontAnimate()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .override(
                        width,
                        width
                    )
            ).into(image)

    }

    fun roundMark(value: Float, digits: Int): BigDecimal {
        // Passing through the Float's string form makes BigDecimal round the printed decimal
        // instead of its binary value: 2.45f becomes "2.45" and then 2.5 with half-up rounding.
        return BigDecimal(value.toString() + "").setScale(digits, BigDecimal.ROUND_HALF_UP)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Что-то требуется получить из XML
        rootView = inflater.inflate(R.layout.fragment_favorites_made, null)


        noLayout = rootView!!.findViewById(R.id.noLayout)
        recyclerView = rootView!!.findViewById(R.id.recycleView)


        val locale = Locale.getDefault()
        thisLanguage = locale.language
        FirebaseAuth.getInstance()

        // Throws if the fragment is not attached to an activity; the preferences come from the
        // private "mymade" file.
        preferences = activity!!.getSharedPreferences(storage, Context.MODE_PRIVATE)
        context = getContext()!!
        return rootView
    }
}
