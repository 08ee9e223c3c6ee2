/*
 * Shows the signed-in user's own recipes in a two-column grid under a profile header, with live
 * ratings and a favorite toggle on each recipe. On each resume the fragment reads the user again
 * and filters the shared recipe cache by author id into maps. It then builds a fresh adapter,
 * reloads favorites from preferences and attaches one database listener per recipe, which writes a
 * rating count and average into those maps and refreshes the row. Favorites are kept in memory as
 * six-character recipe numbers, each followed by "*". Preferences and the per-user database node
 * hold the same numbers without separators.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor

/**
 * Recipe rows are string-keyed maps, so ratings that arrive later can be written into the same
 * objects the adapter reads.
 */
class AccountFragment : Fragment() {

    private var prefs: SharedPreferences? = null

    private var rootView: View? = null
    /**
     * One map per recipe written by the current user, in recipe-cache order; loadRecipes replaces
     * the whole list rather than reusing it.
     */
    private var recipes: ArrayList<HashMap<String, Any>>? = null

    /**
     * Map keys; the adapter and loadRatings also use the literals "NUMBER", "KOL", "MARK" and so
     * on, so these values must keep matching them.
     */
    private var numberKey = "NUMBER"
    private var ingredientsKey = "INGREDIENTS"
    private var directionsKey = "DIRECTIONS"
    private val titleKey = "TITLE"
    private val numArrayKey = "NUMARRAY"
    private var kolKey = "KOL"
    private var markKey = "MARK"
    private var marks = ArrayList<Float>()
    private var counts = ArrayList<Int>()

    private var adapter: RecyclerView.Adapter<*>? = null

    private var currentUser: FirebaseUser? = null
    private var databaseRef: DatabaseReference? = null

    /**
     * Rebuilds the row list from HomeActivity.recipes, loading that shared cache through
     * RecipeLoader only while it is still null, then installs a new adapter over the new list.
     */
    private fun loadRecipes() {
        counts.clear()
        marks.clear()
        recipes = ArrayList()
        recipes!!.clear()
        if (HomeActivity.recipes == null) {
            val loader = RecipeLoader(context!!)
            HomeActivity.recipes = loader.load()
        }
        if (currentUser != null) {
            val recipeList = HomeActivity.recipes!!

            for (i in recipeList.indices) {
                val recipe = recipeList[i]
                // Keeps only recipes whose author id equals currentUser.uid. Signed out, the list
                // stays empty.
                if (recipe.getUid() == currentUser!!.uid) {
                    val item = HashMap<String, Any>()
                    item[titleKey] = recipe.getTitle()
                    item[numberKey] = recipe.getNumber().toString()
                    item[ingredientsKey] = recipe.getIngredients()
                    item[directionsKey] = recipe.getDirections()
                    item[numArrayKey] = recipe.getNumArray()
                    // Rating fields start at a count of 0 and a mark of 0F; loadRatings overwrites
                    // them once the database answers, and the mark must stay a Float because
                    // onBindViewHolder casts it.
                    item[kolKey] = 0
                    item[markKey] = 0F
                    recipes!!.add(item)
                }
            }
        }

        setupRecycler()
    }

    /**
     * Creates a new adapter on every call, so anything that notifies the adapter or binds rows
     * must run after this.
     */
    private fun setupRecycler() {
        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycle)
        recyclerView?.setHasFixedSize(true)

        adapter = RecipeAdapter(recipes)
        val glm = GridLayoutManager(context, 2)
        glm.setSpanSizeLookup(HeaderSpanLookup())
        recyclerView?.layoutManager = glm

        recyclerView?.adapter = adapter
    }

    /**
     * Turns the stored separator-free string into the in-memory form by inserting "*" after every
     * six characters, working from the end so earlier insert offsets stay valid. Example:
     * "000012000034" (length 12) gets "*" at 12, then at 6, giving "000012*000034*".
     */
    private fun loadFavorites() {
        if (prefs!!.contains(favoritesKey)) {
            favorites = prefs!!.getString(favoritesKey, "")
        }

        if (favorites != null) {
            val builder = StringBuilder(favorites!!)
            for (i in favorites!!.length / 6 downTo 1) {
                builder.insert((i) * 6, "*")
            }
            favorites = builder.toString()
        }
    }

    /**
     * Attaches a persistent listener per recipe under the node named by name_database_posts, then
     * short-user-posts/<formatted number>; keepSynced keeps that node cached locally, and every
     * later change runs onDataChange again and refreshes the row.
     */
    private fun loadRatings() {
        val database = FirebaseDatabase.getInstance()
        val dbr = database.reference
        for (position in recipes!!.indices) {
            val number =
                recipes!![position][numberKey] as String
            val numberF = formatRecipeNumber(number)

            val ref = dbr.child(getText(R.string.name_database_posts).toString()).child("short-user-posts").child(numberF)
            ref.keepSynced(true)
            ref.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Each child is one rating entry; kol counts all children, including ones
                    // without starCount, which add nothing to the sum. Example: starCount values
                    // 5, 4 and 3 give kol 3 and mark 12 / 3 = 4.0.
                    val kol = dataSnapshot.childrenCount.toInt()
                    if (kol > 0) {
                        val map = dataSnapshot.value as Map<String, Any>?
                        val collection = map!!.values
                        val mapArray = collection.toTypedArray()
                        var mark = 0F
                        for (i in 0 until kol) {
                            val item = mapArray[i] as HashMap<String, Any>
                            if (item.get("starCount") != null) {
                                mark +=
                                    (item["starCount"] as Long).toFloat()
                            }
                        }
                        // Written through the captured position into the current recipes list;
                        // when the node has no children the earlier values stay and only the row
                        // is refreshed.
                        recipes!![position]["KOL"] = kol
                        recipes!![position]["MARK"] = mark / kol
                    }
                    // adapter position is shifted by one because of the header row
                    adapter!!.notifyItemChanged(position + 1)
                }
            })
        }
    }

    /**
     * Rows are the header at position 0, recipes at positions 1 to size, then footer rows; view
     * type 3 marks a recipe row.
     */
    inner class RecipeAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        private val headerType = 1
        private val footerType = 2

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return headerType
            } else if (position < items!!.size + 1) {
                return 3
            }
            return footerType
        }

        /**
         * Adds three rows to the recipes: one header and two footers. Example: 4 recipes give 7
         * rows, with positions 5 and 6 as footers; an empty or null list gives 3.
         */
        override fun getItemCount(): Int {
            if (items != null) {
                if (items.size != 0) {
                    return 3 + items.size
                }
                return 3
            }
            return 3
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view: View
            if (viewType == footerType) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_account, parent, false)
            } else if (viewType == headerType) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_account, parent, false)
            } else {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_for_recipes_list, parent, false)
            }
            return this.RecipeViewHolder(view, viewType)
        }

        /**
         * Looks up only the views its type needs; footer holders leave every field null, and
         * onBindViewHolder binds nothing at footer positions.
         */
        inner class RecipeViewHolder(view: View, viewType: Int ) : RecyclerView.ViewHolder(view) {
            var kolView: TextView? = null
            var markView: TextView? = null
            var recipeImage: SelectableRoundedImageView? = null
            var titleView: TextView? = null
            var ingredientsView: TextView? = null
            var favoriteButton: ImageView? = null

            var headerLayout: LinearLayout? = null
            var avatarNameView: TextView? = null
            var avatarImage: SelectableRoundedImageView? = null
            var editButton: ConstraintLayout? = null

            init {
                if (viewType == headerType || viewType == footerType) {
                    if (viewType == headerType) {
                        headerLayout = view.findViewById(R.id.layout)
                        avatarNameView = view.findViewById(R.id.nameAvatar)
                        avatarImage = view.findViewById(R.id.imageAvatar)
                        editButton = view.findViewById(R.id.editButton)
                    }
                } else {
                    kolView = view.findViewById(R.id.textKol)
                    markView = view.findViewById(R.id.textMark)
                    recipeImage = view.findViewById<SelectableRoundedImageView>(R.id.imageRecipe)!!
                    titleView = view.findViewById(R.id.textTitle)
                    ingredientsView = view.findViewById(R.id.textIngredients)
                    favoriteButton = view.findViewById(R.id.buttonFavor)
                }
            }

        }

        /**
         * Binds by position rather than by view type; the header branch needs a signed-in user
         * because it reads currentUser!! for the name and photo.
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            if (position == 0) {
                holder.avatarNameView!!.text = currentUser!!.displayName
                val url = currentUser!!.photoUrl.toString()
                // The avatar skips the memory cache and keeps only the source data on disk, so
                // each bind decodes it again.
                Glide.with(context!!).load(url)
                    .apply(
                        RequestOptions()
                            .placeholder(ContextCompat.getDrawable(context!!, R.drawable.empty_avatar))
                            .circleCrop().dontAnimate()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                    )
                    .into(holder.avatarImage!!)
                // With no recipes, an empty-state view is inflated and appended to the header
                // layout during that bind.
                if (items!!.size == 0) {
                    val header =
                        LayoutInflater.from(context).inflate(R.layout.header_account_no_recipes, null)
                    holder.headerLayout!!.addView(header)
                }
                holder.editButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        (activity as HomeActivity).openAccount()
                    }
                })


            } else if (position < items!!.size + 1) {
                val index = position - 1
                loadImage(items[index]["NUMBER"].toString(), holder.recipeImage!!)

                // Counts lines after dropping trailing empty ones: splits on newline, then keeps
                // everything up to the last non-empty line. Example: "a\nb\n\n" splits into a, b,
                // "", "", and the last non-empty index is 1, so the count is 2; text with no
                // non-empty line gives 0.
                val directionsArray =
                    Regex("\n").split(
                        items[index]["DIRECTIONS"].toString(),
                        0
                    ).take(
                        Regex("\n").split(
                            items[index]["DIRECTIONS"].toString(), 0
                        )
                            .indexOfLast { it.isNotEmpty() } + 1
                    )
                    .toTypedArray()

                val ingredientsArray =
                    Regex("\n").split(
                        items[index]["INGREDIENTS"].toString(),
                        0
                    ).take(
                        Regex("\n").split(
                            items[index]["INGREDIENTS"].toString(), 0
                        )
                            .indexOfLast { it.isNotEmpty() } + 1
                    )
                    .toTypedArray()

                // Both counts are passed as strings into the ingredientsPlusSteps resource.
                holder.ingredientsView!!.text =
                    String.format(
                        getString(
                            R.string.ingredientsPlusSteps,
                            "" + ingredientsArray.size,
                            "" + directionsArray.size
                        )
                    )
                holder.titleView!!.text = items[index]["TITLE"] as CharSequence?
                holder.kolView!!.text = items[index]["KOL"].toString() + ""

                // A whole-number mark is shown without decimals and any other mark with one,
                // rounded half up. Example: 4.0 shows "4" and 3.6666667 shows "3.7".
                if ((floor((items[index]["MARK"] as Float).toDouble())).toFloat() == items[index]["MARK"] as Float) {
                    holder.markView!!.text = String.format(
                        roundMark(
                            items[index]["MARK"] as Float,
                            0
                        ).toString()
                    )
                } else {
                    holder.markView!!.text = String.format(
                        roundMark(
                            items[index]["MARK"] as Float,
                            1
                        ).toString()
                    )
                }


                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Passes the value stored under numArrayKey, which must be an Int, to
                        // openRecipe, and only while index is inside the list.
                        if (index < items.size) {
                            (activity as HomeActivity).openRecipe(
                                items[index][numArrayKey] as Int
                            )
                        }
                    }
                })
                // Because the header fills row 0, even indexes land in the left column and odd
                // ones in the right; the outer side gets marginListBigger and the inner side
                // marginListSmaller.
                val lp =
                    holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                if ((index) % 2 != 0) {
                    lp.setMargins(
                        resources.getDimension(R.dimen.marginListSmaller).toInt()
                        , resources.getDimension(R.dimen.marginListSmaller).toInt()
                        , resources.getDimension(R.dimen.marginListBigger).toInt()
                        , resources.getDimension(R.dimen.marginListSmaller).toInt()
                    );
                } else {
                    lp.setMargins(
                        resources.getDimension(R.dimen.marginListBigger).toInt()
                        , resources.getDimension(R.dimen.marginListSmaller).toInt()
                        , resources.getDimension(R.dimen.marginListSmaller).toInt()
                        , resources.getDimension(R.dimen.marginListSmaller).toInt()
                    );
                }

                holder.itemView.setLayoutParams(lp)

                // Matches against the "*"-separated in-memory string, so a six-character number
                // can only match one whole stored entry.
                if (getFavorites()!!.contains(
                        formatRecipeNumber(
                            items[index]["NUMBER"].toString() + ""
                        )
                    )
                ) {
                    holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                } else {
                    holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                }
                val number = formatRecipeNumber(
                    items[index]["NUMBER"].toString() + ""
                )
                // Toggles the favorite. Memory gets the "*" form, while preferences and the
                // per-user database node get the same list with the separators stripped. Removing
                // deletes number + "*"; adding appends the number to the stored copy and number +
                // "*" to memory. databaseRef is null when signed out, and then only preferences
                // change.
                holder.favoriteButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val editor = prefs!!.edit()
                        if (getFavorites()!!.contains(number)) {
                            holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                            setFavorites(getFavorites()!!.replace(number + "*", ""))
                            val stored =
                                getFavorites()!!.replace("*", "")
                            editor.putString(favoritesKey, stored)
                            editor.apply()
                            databaseRef?.setValue(stored)
                            showSnackbar(getText(R.string.dellFromFavorites) as String)
                        } else {
                            holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                            val stored =
                                getFavorites()!!.replace("*", "") + number
                            editor.putString(favoritesKey, stored)
                            editor.apply()
                            databaseRef?.setValue(stored)
                            setFavorites(getFavorites() + (number + "*"))
                            showSnackbar(getText(R.string.addedToFavorites) as String)
                        }
                    }
                })

            }
        }
    }

    /**
     * In-memory favorites: six-character recipe numbers, each followed by "*".
     */
    private var favorites: String? = ""

    /**
     * Preference key for the favorites string, stored without separators in the file named by
     * prefsName.
     */
    private val favoritesKey = "numbers"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_account, null)

        loadRecipes()

        rootView!!.findViewById<ImageView>(R.id.navBarButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity as HomeActivity).toggleDrawer()
            }
        })

        val addButton = rootView!!.findViewById<ExtendedFloatingActionButton>(R.id.floatingActionButton)
        addButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View){
                // Only a signed-in user can open the recipe submission screen; anyone else gets
                // the sign-in prompt snackbar.
                if(currentUser!=null){
                    (activity as HomeActivity).openSendRecipe()
                } else {
                    showSnackbar(getString(R.string.textNeedToRegister))
                }
            }
        })

        return rootView
    }

    /**
     * Reads the signed-in user at creation; databaseRef points at Favorites/<uid> and stays null
     * when no one is signed in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAuth.getInstance()
        val mAuth = FirebaseAuth.getInstance()
        currentUser = mAuth.currentUser
        if (currentUser != null) databaseRef = FirebaseDatabase.getInstance().reference.child("Favorites").child(currentUser!!.uid)

        prefs = activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        GoogleSignIn.getClient(context!!, gso)
    }

    /**
     * Left-pads the number with zeros up to six characters; five checks are enough for any input
     * of at least one character. Unless the device language is uk, ru, kk, az or be, or the padded
     * value already ends in 5, every 0 is then replaced by 5. Example: "12" becomes "000012" and,
     * in an English locale, "555512"; "105" becomes "000105" and is left as is because it ends in
     * 5.
     */
    fun formatRecipeNumber(value: String): String {
        var numberF = value
        val locale = Locale.getDefault()
        val lang = locale.language
        if (numberF.length < 6) {
            numberF = "0$numberF"
        }
        if (numberF.length < 6) {
            numberF = "0$numberF"
        }
        if (numberF.length < 6) {
            numberF = "0$numberF"
        }
        if (numberF.length < 6) {
            numberF = "0$numberF"
        }
        if (numberF.length < 6) {
            numberF = "0$numberF"
        }
        if (lang != "uk" && lang != "ru" && lang != "kk" && lang != "az" && lang != "be" && !numberF.endsWith(
                "5"
            )
        ) {
            numberF = numberF.replace("0".toRegex(), "5")
        }
        return numberF
    }

    /**
     * Builds the small-image URL from two string resources plus imagesSmall/img<formatted
     * number>.jpg, so the locale rewrite in formatRecipeNumber also changes which file is
     * requested. Images are decoded at 256 by 256, and both the original and the resized form are
     * cached on disk.
     */
    fun loadImage(num: String, image: ImageView) {
        val link =
            getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "imagesSmall/img" + formatRecipeNumber(
                num
            ) + ".jpg"
        Glide.with(this).load(link).apply(
            RequestOptions().placeholder(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.empty_image
                )
            ).dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL).override(256, 256)
        ).into(image)
    }

    /**
     * Builds the BigDecimal from the float's decimal string rather than its binary value. Example:
     * 0.35F rounds to 0.4 at one digit, where its binary value, just under 0.35, would give 0.3.
     */
    fun roundMark(mark: Float, digits: Int): BigDecimal {
        return BigDecimal(mark.toString() + "").setScale(
            digits,
            BigDecimal.ROUND_HALF_UP
        )
    }

    /**
     * Needs the hosting activity's layout to contain mainLayout.
     */
    private fun showSnackbar(message: String) {
        Snackbar.make(activity!!.findViewById<ConstraintLayout>(R.id.mainLayout), message, Snackbar.LENGTH_SHORT).show()
    }

    fun getFavorites(): String? {
        return favorites
    }

    fun setFavorites(s: String?) {
        favorites = s
    }

    private val prefsName = "myfavoritesnew"

    /**
     * Makes position 0, the header, span both grid columns; every other row takes one column, the
     * two footer rows included.
     */
    class HeaderSpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            if (position == 0) {
                return 2
            }
            return 1
        }
    }

    /**
     * Order matters here. The user is read first so loadRecipes filters by the current uid, and
     * loadRecipes then creates the list and adapter that the refresh and loadRatings use. A
     * signed-out user triggers the activity's back handling.
     */
    override fun onResume() {
        super.onResume()
        val mAuth = FirebaseAuth.getInstance()
        currentUser = mAuth.currentUser
        loadRecipes()
        if (currentUser == null) {
            (activity as HomeActivity).onBackPressed()
        }
        loadFavorites()
        adapter!!.notifyDataSetChanged()
        loadRatings()
    }

}
