/*
 * Shows the recipes whose type is 1 in a two-column grid. Each card has an image, counts of
 * ingredient and direction lines, the title, a vote count, an average star rating and a favourite
 * heart. onCreate records the device language, the auth instance and the context. onCreateView
 * builds the toolbar and finds the signed-in user's Favorites node. It then builds recipe maps
 * from the shared HomeActivity.recipes, creates the adapter and attaches one Realtime Database
 * listener per recipe; each listener fills votesCount and starsAverage at its own index and
 * refreshes that card. onResume rereads the favourite numbers from SharedPreferences, and each
 * heart toggle writes them back there and to Firebase. onDestroyView detaches the listeners.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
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

class NewRecipesFragment : Fragment() {

    private var rootView: View? = null
    private lateinit var context: Context
    /**
     * Null until setupRecyclerView runs; rating callbacks and onResume dereference it with !!, so
     * loadRecipes must come first.
     */
    private var adapter: RecyclerView.Adapter<*>? = null

    /**
     * One map per shown recipe; its list index equals the adapter position and the index into
     * votesCount and starsAverage.
     */
    private var recipes: ArrayList<HashMap<String, Any>>? = null

    private var auth: FirebaseAuth? = null
    private var favoritesRef: DatabaseReference? = null

    private var preferences: SharedPreferences? = null
    /**
     * The adapter reads these same values as literal strings "NUMBER", "INGREDIENTS",
     * "DIRECTIONS", "TITLE" and "NUMARRAY", so changing a key value here needs the same change
     * there.
     */
    private var numberKey = "NUMBER"
    private var ingredientsKey = "INGREDIENTS"
    private var directionsKey = "DIRECTIONS"
    private val titleKey = "TITLE"
    private val numArrayKey = "NUMARRAY"
    /**
     * Parallel to recipes: loadRecipes appends a zero entry per recipe, and the rating listener
     * for position i overwrites element i.
     */
    val starsAverage = ArrayList<Float>()
    val votesCount = ArrayList<Int>()
    private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * In memory each six-character number is followed by '*', e.g. "000012*000034*";
     * SharedPreferences and Firebase hold the same numbers joined without '*'.
     */
    var favorites: String? = ""
    private val preferencesName = "myfavoritesnew"
    private val favoritesKey = "numbers"

    // язык устройства
    private var language = ""

    /**
     * Rebuilds the list from scratch on every view creation so the three parallel lists restart
     * together; HomeActivity.recipes is loaded through RecipeLoader only when it is still null and
     * is shared afterwards.
     */
    private fun loadRecipes() {
        votesCount.clear()
        starsAverage.clear()
        recipes = ArrayList()
        recipes!!.clear()
        // Заполняем список рецептов
        val size: Int
        if (HomeActivity.recipes == null)
            HomeActivity.recipes = RecipeLoader(context).load()

        //Проходим по массиву НОВЫЕ рецепты
        size = HomeActivity.recipes!!.size
        for (i in 0 until size) {
            // Only entries with type 1 are kept; the number is stored as a string because
            // formatRecipeNumber and loadImage take strings.
            if (HomeActivity.recipes!![i].type == 1) {
                val map = HashMap<String, Any>()
                map[titleKey] = HomeActivity.recipes!![i].title
                map[numberKey] = HomeActivity.recipes!![i].number.toString()
                map[ingredientsKey] = HomeActivity.recipes!![i].ingredients
                map[directionsKey] = HomeActivity.recipes!![i].directions
                map[numArrayKey] = HomeActivity.recipes!![i].numArray

                recipes!!.add(map)
                // Zero placeholders keep votesCount and starsAverage the same length as recipes
                // before any rating arrives.
                votesCount.add(0)
                starsAverage.add(0f)
            }
        }
        // Установка для списка рецептов активити
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)

        recyclerView?.layoutManager = GridLayoutManager(context, 2)

        adapter = RecipesAdapter(recipes!!)
        recyclerView?.adapter = adapter
    }

    private fun loadFavorites() {
        preferences = requireActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        // favorites is replaced only when the key exists; otherwise it keeps its current value.
        if (preferences!!.contains(favoritesKey))
            favorites = preferences?.getString(favoritesKey, "")

        if(favorites != null){
            // Stars are inserted from the right end leftwards so each insert lands before any
            // offset still to be used. For "000012000034" (12 chars): i=2 inserts at 12 giving
            // "000012000034*", then i=1 inserts at 6 giving "000012*000034*". Going left to right,
            // each star would shift the later offsets.
            for (i in favorites!!.length/6 downTo 1)
                favorites = StringBuilder(favorites!!).insert(i*6, "*").toString()
        }
    }

    private fun loadRatings() {
        // получение оценок рецептов
        val size = recipes!!.size
        for (i in 0 until size) {
            loadRating(i)
        }
    }

    /**
     * Listens on the posts node, child short-user-posts, child padded recipe number; keepSynced
     * keeps that node cached locally. The captured index ties each callback to its slot in the
     * parallel lists.
     */
    private fun loadRating(position : Int) {
        val postReference: DatabaseReference

        val listener: ValueEventListener
        val index = position

        postReference = FirebaseDatabase.getInstance().reference
            .child(getString(R.string.name_database_posts))
            .child("short-user-posts").child(
                formatRecipeNumber(
                    recipes!![position][numberKey] as String
                )
            )
        postReference.keepSynced(true)
        votesCount[position] = 0
        starsAverage[position] = 0f

        // создаем обработчик, который будет срабатывать, когда данные в таблице
        // изменяются
        listener = object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Every child counts as a vote, including children without starCount, which add
                // nothing to the sum but still count in the divisor. Stars 5 and 4 plus one child
                // without starCount give 3 votes and an average of 9/3 = 3.0. Each child value is
                // cast to a HashMap and its starCount to a Long.
                val kolCount = dataSnapshot.childrenCount.toInt()
                if (kolCount > 0) {
                    val post: Map<String, String> =
                        dataSnapshot.value as Map<String, String>
                    val postArray: Array<Any> =
                        post.values.toTypedArray()

                    var sum = 0f
                    for (i in 0 until kolCount) {
                        if ((postArray[i] as HashMap<String, Any>)["starCount"] != null) {
                            val star =
                                (postArray[i] as HashMap<String, Any>)["starCount"] as Long
                            sum += star.toFloat()
                        }
                    }
                    votesCount[index] = kolCount
                    starsAverage[index] = sum / kolCount
                }
                // The card is refreshed even when the node has no children; in that case the slot
                // keeps its current values.
                adapter!!.notifyItemChanged(index)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // подключаем обработчик с помощью вызова addValueEventListener
        postReference.addValueEventListener(listener)
        // Kept so onDestroyView can detach the exact reference and listener pair.
        ratingListeners.add(Pair(postReference, listener))
    }

    /**
     * The back arrow delegates to the host's onBackPressed, and the cast requires the host to be
     * HomeActivity.
     */
    private fun setupToolbar() {
        // находим тулбар
        val toolbar = rootView!!.findViewById<Toolbar>(R.id.toolbar)
        // задаем стиль текста заголовка
        toolbar.setTitleTextAppearance(context, R.style.OpenSansTextAppearance)
        // устанавливаем цвет заголовка черный
        toolbar.setTitleTextColor(Color.BLACK)
        // устанавливаем текст заголовка
        toolbar.title = getString(R.string.textNewRecipes)
        // устанавливаем иконку в виде стрелки
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        // задаем слушатель нажатия на стрелку
        toolbar.setNavigationOnClickListener {
            // сворачиваем текущий фрагмент
            (activity as HomeActivity).onBackPressed()
        }
    }

    // показать короткое сообщение
    private fun showSnackbar(text: String) {
        // Anchored to the activity's mainLayout, which the host layout must contain as a
        // ConstraintLayout.
        Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.mainLayout), text, Snackbar.LENGTH_SHORT).show()
    }

    // при возвращении к фрагменту перечитываем избранное и обновляем список
    override fun onResume() {
        super.onResume()
        // The stored favourites may have changed while this screen was hidden, so they are reread
        // and every card is rebound to update its heart. This also sets preferences, which the
        // heart click listener needs.
        loadFavorites()
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Binds each card by position from the passed list and the fragment's votesCount, starsAverage
     * and favorites. The ingredient and step counts are line counts after splitting on "\n" and
     * dropping trailing empty strings, so "a\nb\n" counts 2, while an empty line in the middle
     * still counts.
     */
    inner class RecipesAdapter(private val recipes: ArrayList<HashMap<String, Any>>) : RecyclerView.Adapter<RecipesAdapter.RecipeViewHolder>() {

        // раздуваем макет одного рецепта
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipesAdapter.RecipeViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_for_recipes_list, parent, false)
            return RecipeViewHolder(view)
        }

        // возвращаем размер списка рецептов
        override fun getItemCount(): Int {
            return recipes.size
        }

        // заменяем содержимое виджетов в ViewHolder
        override fun onBindViewHolder(holder: RecipesAdapter.RecipeViewHolder, position: Int) {
            // высчитываем номер для картинки
            // загружаем картинку
            loadImage(recipes[position]["NUMBER"].toString(), holder.image)
            // записываем количество ингредиентов и шагов
            holder.ingredientsText.text =
                String.format(getString(R.string.ingredientsPlusSteps, recipes[position]["INGREDIENTS"].toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString(), recipes[position]["DIRECTIONS"].toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()))
            // записываем название рецепта
            holder.titleText.text = recipes[position].get("TITLE") as CharSequence?
            // задаем отзывы
            holder.kolText.text = votesCount[position].toString()

            // Whole averages print with no decimals and others with one, rounded half up. So 4.0
            // becomes "4", 11/3 ≈ 3.6666667 becomes "3.7", and a recipe with no votes shows "0".
            if(Math.floor(starsAverage[position].toDouble()).toFloat() == starsAverage[position]){
                holder.markText.text =
                    String.format(
                        roundStars(
                            starsAverage[position],
                            0
                        ).toString()
                    )
            } else{
                holder.markText.text =
                    String.format(
                        roundStars(
                            starsAverage[position],
                            1
                        ).toString()
                    )
            }

            holder.itemView.setOnClickListener {
                // position is captured at bind time, and the check avoids an out-of-range lookup;
                // the NUMARRAY value is handed to HomeActivity.openRecipe.
                if (position < recipes.size)
                    (activity as HomeActivity).openRecipe(recipes[position]["NUMARRAY"] as Int)
            }

            //Устанавливаем отступы вокруг изображений
            val mlp = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            // With two spans, odd positions sit in the right column and get the larger margin on
            // the right, and even positions get it on the left. The outer edges therefore come out
            // wider than the gap between columns.
            if (position % 2 != 0) {
                mlp.setMargins(resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt())
            } else {
                mlp.setMargins(resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt())
            }
            // Reassigning layoutParams makes the view lay out again with the new margins.
            holder.itemView.layoutParams = mlp

            // задаем изображение в виде пустого сердечка, а если рецепт в избранном, то
            // ставим полное сердечко
            holder.favoriteButton.setImageResource(if (favorites!!.contains(formatRecipeNumber(recipes[position]["NUMBER"].toString()))) R.drawable.ic_heart_black_24dp else R.drawable.ic_heart_outline_black_24dp)
            // задаем слушатель нажатия на кнопку добавления рецепта в избранное
            holder.favoriteButton.setOnClickListener {
                // preferences was set by loadFavorites in onResume, which runs before the list can
                // be clicked.
                val editor = preferences!!.edit()
                // если рецепт в избранном
                if (favorites!!.contains(formatRecipeNumber(recipes[position]["NUMBER"].toString()))) {
                    // ставим изображение в виде пустого сердечка
                    holder.favoriteButton.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                    // убираем его из списка избранных
                    favorites = favorites!!.replace(formatRecipeNumber(recipes[position]["NUMBER"].toString()) + "*", "")

                    // This local shadows the field. The field has already lost "<number>*" on the
                    // line above, and this star-free copy is what gets stored. The Firebase write
                    // happens only when favoritesRef was set, that is, when a user was signed in.
                    val favorites = favorites!!.replace("*", "")
                    // записываем его в преференции
                    editor.putString(favoritesKey, favorites)
                    editor.apply()

                    //Записываем избранное для текущего пользователя
                    favoritesRef?.setValue(favorites)

                    // показываем сообщение, что рецепт удален из избранного
                    showSnackbar(getText(R.string.dellFromFavorites) as String)
                } else {
                    // если рецепта не в избранном
                    // сменяем изображение на закрашенное сердечко
                    holder.favoriteButton.setImageResource(R.drawable.ic_heart_black_24dp)
                    // Сохраняем избранное

                    var favorites = favorites!!.replace("*", "")
                    // добавляем его в избранное
                    favorites += formatRecipeNumber(recipes[position]["NUMBER"].toString())
                    // записываем его в преференции
                    editor.putString(favoritesKey, favorites)
                    editor.apply()

                    //Записываем избранное для текущего пользователя
                    favoritesRef?.setValue(favorites)

                    // The qualified name reaches the field past the local favorites. Appending
                    // "<number>*" keeps the in-memory form star-delimited, matching what
                    // loadFavorites builds, while the stored form stays without stars.
                    this@NewRecipesFragment.favorites = this@NewRecipesFragment.favorites.plus(formatRecipeNumber(recipes[position]["NUMBER"].toString()) + "*")

                    // показываем сообщение, что рецепт добавлен в избранное
                    showSnackbar(getText(R.string.addedToFavorites) as String)
                }
            }
        }

        // класс вью-холдер
        inner class RecipeViewHolder : RecyclerView.ViewHolder {

            // количество отзывов
            var kolText: TextView
            // средняя оценка
            var markText: TextView
            // изображение рецепта
            var image: SelectableRoundedImageView
            // название рецепта
            var titleText: TextView

            // текст для вывода ингредиентов
            var ingredientsText: TextView

            var favoriteButton: ImageView

            /**
             * Each child view is looked up once here so that binding does not search the item
             * layout again.
             */
            constructor(itemView: View) : super(itemView) {
                // находим все виджеты
                kolText = itemView.findViewById(R.id.textKol)
                markText = itemView.findViewById(R.id.textMark)
                image = itemView.findViewById(R.id.imageRecipe)
                titleText = itemView.findViewById(R.id.textTitle)
                ingredientsText = itemView.findViewById(R.id.textIngredients)
                favoriteButton = itemView.findViewById(R.id.buttonFavor)
            }
        }

    }

    /**
     * Left-pads with up to five zeros to six characters, so "12" becomes "000012". For device
     * languages other than uk, ru, kk, az and be, a result not ending in "5" has every "0"
     * replaced by "5": "000012" becomes "555512", while "000105" stays as it is. The same result
     * keys favourites, the rating path and the image file name, and it depends on the language set
     * in onCreate.
     */
    fun formatRecipeNumber(number: String): String {
        var result = number
        if (result.length < 6)
            result = "0$result"
        if (result.length < 6)
            result = "0$result"
        if (result.length < 6)
            result = "0$result"
        if (result.length < 6)
            result = "0$result"
        if (result.length < 6)
            result = "0$result"
        if (language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be" && !result.endsWith(
                "5"
            )
        )
            result = result.replace("0".toRegex(), "5")
        return result
    }

    /**
     * On tablets (per the isTablet resource) the image comes from images/ at 512 px, and otherwise
     * from imagesSmall/ at 256 px. The URL is url_for_recipes + path_to_database + folder + "img"
     * + padded number + ".jpg". A placeholder shows while loading, DiskCacheStrategy.ALL caches on
     * disk, and override decodes to size × size.
     */
    fun loadImage(number: String, image: ImageView) {
        val paddedNumber = formatRecipeNumber(number)
        val requestBuilder: RequestBuilder<Drawable>
        val placeholderRequest =
            RequestOptions()
                .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
        val size: Int
        if (resources.getBoolean(R.bool.isTablet)) {
            size = 512
            requestBuilder =
                Glide.with(this)
                    .load(
                        (getString(R.string.url_for_recipes)
                                + getString(R.string.path_to_database)
                                + "images/img" + paddedNumber + ".jpg")
                    )
        } else {
            size = 256
            requestBuilder =
                Glide.with(this)
                    .load(
                        getString(R.string.url_for_recipes) +
                                getString(R.string.path_to_database) +
                                "imagesSmall/img" + paddedNumber + ".jpg"
                    )
        }
        requestBuilder
            .apply(
                placeholderRequest.override(
                    size,
                    size
                )
            )
            .into(image)
    }

    // округление
    fun roundStars(starCount: Float, numberOfPlaces: Int): BigDecimal {
        // The BigDecimal is built from the float's string form, so rounding works on the printed
        // digits: 3.25 with one place gives 3.3, and 3.6666667 gives 3.7.
        return BigDecimal("" + starCount).setScale(numberOfPlaces, BigDecimal.ROUND_HALF_UP)
    }

    // вызывается, когда фрагмент создается
    override fun onCreate(savedInstanceState: Bundle?) {
        // The language and the context are captured once here; formatRecipeNumber and loadRecipes
        // read them, so this must run before onCreateView.
        super.onCreate(savedInstanceState)
        // получаем язык устройства
        language = Locale.getDefault().language
        // инициализируем переменную auth
        auth = FirebaseAuth.getInstance()
        // сохраняем текущий контекст
        context = requireContext()
    }

    // вызывается, когда раздувается макет фрагмента
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // раздуваем макет фрагмента
        rootView = inflater.inflate(R.layout.fragment_new_recipes, null)
        // настраиваем тулбар
        setupToolbar()

        // получение ссылкм на базу данных
        val database = FirebaseDatabase.getInstance()
        // The order below matters: loadRecipes sizes the parallel lists and creates the adapter
        // that loadRatings and its callbacks index into.
        val databaseReference = database.reference

        // Находим элемент, который содержит информацию об избранных рецептах нужного пользователя
        if (auth!!.currentUser != null)
            // When nobody is signed in, favoritesRef stays null and heart toggles write only to
            // SharedPreferences.
            favoritesRef = databaseReference.child("Favorites").child(auth!!.currentUser!!.uid)

        // загружаем рецепты
        loadRecipes()

        // загрузка рейтинга для рецептов, чтобы вывести их в списке
        loadRatings()

        // возвращаем заданный нами вид
        return rootView
    }

    /**
     * The callbacks call adapter.notifyItemChanged. Because ratingListeners accumulates, skipping
     * this removal would stack another listener per recipe each time the view is recreated.
     */
    override fun onDestroyView() {
        // The rating listeners go with the view; onCreateView adds them again.
        for ((reference, listener) in ratingListeners) reference.removeEventListener(listener)
        ratingListeners.clear()
        super.onDestroyView()
    }

}
