/*
 * Shows a two-column grid of the recipes written by one author, picked by the "userUid" intent
 * extra from the shared HomeActivity recipe list, with the author's name and live photo above the
 * grid. onCreate drives the flow in order: it adds a bottom banner unless premium access or a
 * reward from the last day applies, connects Firebase, filters the recipes, registers the photo
 * listener, and sets up the toolbar and grid. It then attaches one live rating listener per
 * recipe. Ratings arrive asynchronously and are written into the same Recipe objects the adapter
 * shows, and each one refreshes only its own row. Favorites are kept as six-digit codes in
 * SharedPreferences and, for a signed-in user, copied to a Firebase node, while the in-memory copy
 * puts "*" after each code.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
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
import java.util.concurrent.TimeUnit
import kotlin.math.floor

// +++++++++++++++++ 1 ++++++++++++++++
class UserRecipesListActivity : AppCompatActivity() {

    // ----------------------------------------------------
    // +++++++++++++++++ 2 ++++++++++++++++
    // очистка массива открытых рецептов
    override fun onDestroy() {
        // Emptying the list first makes any rating callback that still arrives skip its update,
        // because onDataChange checks recipes.isEmpty() before it touches rows.
        recipes.clear()
        // Every rating listener and the author's photo listener, each with its own path.
        databaseListeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        // adView is null when premium access skipped the banner, hence the safe calls here and in
        // onPause and onResume.
        adView?.destroy()
        super.onDestroy()
    }

    // ----------------------------------------------------
    // +++++++++++++++++ 3 ++++++++++++++++
    // на паузу
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    // ----------------------------------------------------
    // +++++++++++++++++ 4 ++++++++++++++++
    // продолжение
    override fun onResume() {
        super.onResume()
        // Favorites are read again and every row is redrawn each time the screen returns, so the
        // hearts show changes saved elsewhere. This relies on onCreate having created the adapter,
        // which is dereferenced with !!.
        loadFavorites()
        adapter!!.notifyDataSetChanged()
        adView?.resume()
    }

    // ----------------------------------------------------
    // +++++++++++++++++ 5 ++++++++++++++++
    // получение даты для рекламы
    private fun isRewardActive(): Boolean {

        // читаем из памяти
        val currentDate = System.currentTimeMillis()
        // The "reward" file holds, under "numbers", a millisecond timestamp as a string, and the
        // reward counts as active for 24 hours after it. Example: stored 1000 and now 1000 +
        // 3,600,000 gives 3,600,000 < 86,400,000, so true; 25 hours later the result is false.
        val prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var dateString: String? = ""
        if (prefs.contains("numbers"))
            dateString = prefs.getString("numbers", "")
        // A stored string of one character or less counts as no reward; anything longer must parse
        // as a Long.
        if (dateString!!.length > 1) {
            val lastSeenDate = java.lang.Long.parseLong(dateString)
            return currentDate - lastSeenDate < TimeUnit.DAYS.toMillis(1)
        }
        return false

    }

    // ----------------------------------------------------
    // +++++++++++++++++ 6 ++++++++++++++++
    // получение размера и настройка для баннера всему телу
    private fun getAdSize(): AdSize {
        val wm = windowManager
        val display = wm.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels
        // The adaptive banner size takes its width in density-independent pixels, so the pixel
        // width is divided by the density; for example 1080 px at density 2.625 gives 411.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    // ----------------------------------------------------
    // +++++++++++++++++ 7 ++++++++++++++++
    // загрузка банера (GoogleAdmob)
    private fun setupBanner() {

        // проверяем или оно надо
        if (hasPremiumAccess()) return

        // The recycler's id is kept so the ad listener can tie the bottom of the list to the
        // banner once the banner has loaded.
        val followingViewId = R.id.recycleView
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        // The AdView is created before the layout lookup is checked, so adView is non-null even if
        // mainLayout is not found, and the lifecycle calls still reach it.
        adView = AdView(this)
        // A generated id is needed because ConstraintSet connects views by id.
        adView!!.setId(ViewCompat.generateViewId())
        if (mainLayout != null) {
            mainLayout.addView(adView)

            // продолжаем
            val set = ConstraintSet()
            // Cloning copies the current constraints of every child, so only the banner's bottom,
            // left and right links are added and the rest of the layout stays as declared.
            set.clone(mainLayout)
            set.connect(adView!!.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            set.connect(adView!!.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            set.connect(adView!!.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            set.applyTo(mainLayout)
            adView!!.adUnitId = getString(R.string.banner_list)
            adView!!.adSize = getAdSize()
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // продолжаем
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(mainLayout)
                    // Only after a successful load is the bottom of the list tied to the top of
                    // the banner. Until then, or if loading fails, the list keeps whatever bottom
                    // constraint the layout file gives it.
                    constraintSet.connect(followingViewId, ConstraintSet.BOTTOM, adView!!.getId(), ConstraintSet.TOP)
                    constraintSet.applyTo(mainLayout)
                }
            }
        }

    }

    // ----------------------------------------------------
    // +++++++++++++++++ 8 ++++++++++++++++
    // раскладка для всего списка
    private fun setupRecycler(list: ArrayList<Recipe>) {
        val myRecycler = findViewById<RecyclerView>(R.id.recycleView)
        myRecycler.setHasFixedSize(true)
        // Two spans per row; the even/odd margin rule in onBindViewHolder is built on this column
        // count.
        val layoutManager = GridLayoutManager(context, 2)
        myRecycler.layoutManager = layoutManager
        // The adapter keeps this same ArrayList instance, so rating values written into recipes
        // later show up whenever a row is notified.
        adapter = RecipeAdapter(list)
        myRecycler.adapter = adapter
    }

    // ----------------------------------------------------
    // +++++++++++++++++ 9 ++++++++++++++++
    // проверяем или оно надо премум или нет
    private fun hasPremiumAccess(): Boolean {

        // читаем из памяти
        premiumPrefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)
        // Any non-empty string stored under premiumKey counts as premium. Otherwise an active
        // reward sets the marker "1", so the final check also returns true.
        var dateString: String? = ""
        if (premiumPrefs.contains(premiumKey))
            dateString = premiumPrefs.getString(premiumKey, "")
        if (dateString!!.isEmpty())
            if (isRewardActive()) dateString = "1"
        // возвращаем результат
        return dateString.isNotEmpty()

    }

    // ----------------------------------------------------
    // +++++++++++++++++ 10 ++++++++++++++++
    // загружаем избранное
    private fun loadFavorites() {
        // читаем из памяти
        favoritesPrefs = getSharedPreferences(favoritesPrefsName, Context.MODE_PRIVATE)
        // If the key is missing, favoritesIds keeps its current value, which starts as "" from the
        // field initializer.
        if (favoritesPrefs!!.contains(favoritesKey))
            favoritesIds = favoritesPrefs!!.getString(favoritesKey, "")
        // разделяем коды рецептов звездочками через каждые 6 знаков
        if (favoritesIds != null)
            // Stars are inserted from the highest offset down, so a star added earlier never
            // shifts the offsets still to come. Example: "000123000456" (length 12) gets "*" at 12
            // and then at 6, giving "000123*000456*". Every code then ends in "*", which is the
            // form the adapter searches and edits.
            for (i in favoritesIds!!.length / 6 downTo 1)
                favoritesIds = StringBuilder(favoritesIds!!).insert(i * 6, "*").toString()
    }

    // ----------------------------------------------------
    // +++++++++++++++++ 11 ++++++++++++++++
    // дополняем коды рецептов и показываем результаты оценки
    private fun loadRatings() {

        // получаем рейтинг из firebase для каждого рецепта
        for (i in recipes.indices) {

            // дополняем коды рецептов
            val code = padNumber(recipes[i].number.toString())
            // postRef is overwritten on each pass, so afterwards it refers to the query for the
            // last recipe in the list.
            postRef = databaseRoot!!
                .child(getText(R.string.name_database_posts).toString())
                .child("short-user-posts")
                .child(code)
            // keepSynced keeps this node cached on the device and up to date, so the listener can
            // also be answered from the local copy.
            postRef?.keepSynced(true)
            // The listener updates this position, which keeps each query tied to its own recipe
            // and adapter row.
            val position = i
            // Each row starts at zero votes and mark "0" before the query answers, so the adapter
            // has a number to parse from mark.
            recipes[position].kol = 0
            recipes[position].mark = "0"
            val ratingListener = object : ValueEventListener {

                // The children of the node are single ratings, and the average is the sum of their
                // starCount values divided by the number of children. Example: three children with
                // 5, 4 and 4 give a sum of 13 and mark "4.3333335", shown as "4.3". A child
                // without starCount adds nothing to the sum but still counts in the divisor.
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // пока не пустой
                    if (!recipes.isEmpty()) {

                        // показываем результат оценки
                        val count = dataSnapshot.childrenCount.toInt()
                        var sum = 0f
                        // When the node has no children, kol and mark keep their current values
                        // and the row is still refreshed.
                        if (count > 0) {
                            // The snapshot value is cast to a map of children, each child to a
                            // HashMap and starCount to Long; data of any other shape fails these
                            // casts.
                            val starCountHashMap = dataSnapshot.value as Map<*, *>
                            val starCountValues = starCountHashMap.values
                            val starCountValuesArray = starCountValues.toTypedArray()
                            for (j in 0 until count) {
                                if ((starCountValuesArray[j] as HashMap<*, *>)["starCount"] != null) {
                                    sum += (starCountValuesArray[j] as HashMap<*, *>)["starCount"] as Long
                                }
                            }
                            recipes[position].kol = count
                            recipes[position].mark = (sum / count).toString()

                        }
                        // Only the row at this recipe's position is redrawn.
                        adapter!!.notifyItemChanged(position)
                    }

                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            // Once registered, the listener fires with the current data and again on every change
            // until onDestroy removes it.
            postRef!!.addValueEventListener(ratingListener)
            databaseListeners.add(Pair(postRef!!, ratingListener))
        }
    }

    // ----------------------------------------------------
    // ----------------------------------------------------
    // +++++++++++++++++ 12 ++++++++++++++++
    // пишем событие экрана в Firebase Analytics и подключаем базу
    private fun setupAnalytics() {
        // Must run before loadRatings and the author photo lookup in onCreate, since both
        // dereference databaseRoot with !!.
        analytics = FirebaseAnalytics.getInstance(this)

        // передаем текст события
        val bundle = Bundle()
        bundle.putString("full_text", "list screen")
        analytics?.logEvent("list_screen", bundle)

        // firebase для избранного из интернет
        databaseRoot = FirebaseDatabase.getInstance().reference
        val auth = FirebaseAuth.getInstance()
        // Without a signed-in user favoritesRef stays null, so the favorite toggle writes only to
        // SharedPreferences.
        if (auth.currentUser != null)
            favoritesRef = databaseRoot!!.child("Favorites").child(auth.currentUser!!.uid)

    }


    // ----------------------------------------------------
    // +++++++++++++++++ 13 ++++++++++++++++
    // установки заголовка сверху активити
    private fun setupToolbar() {
        val headerId = R.id.toolbar
        toolbar = findViewById(headerId)

        // настройки шрифта и цвета
        toolbar!!.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar!!.title = getString(R.string.textRecipesAuthor)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        toolbar!!.setTitleTextColor(Color.BLACK)

        // продолжаем
        setSupportActionBar(toolbar)
        // The toolbar is installed as the action bar on the line above, so supportActionBar here
        // refers to it.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // настройка для возвращения
        toolbar?.setNavigationOnClickListener {
            onBackPressed()
        }

    }

    // ----------------------------------------------------
    // ----------------------------------------------------
    // +++++++++++++++++ 14 ++++++++++++++++
    // всплывающее сообщение внизу экрана
    private fun showSnackbar(textForSnackbar: String) {
        // The snackbar is anchored on the root ConstraintLayout.
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        Snackbar
                .make(mainLayout, textForSnackbar, Snackbar.LENGTH_SHORT)
                .show()
    }

    // ----------------------------------------------------
    // ----------------------------------------------------
    // +++++++++++++++++ 15 ++++++++++++++++
    // дополнение кода рецепта до 6 знаков (не более пяти нулей)
    fun padNumber(value: String): String {
        var s = value
        // Up to five zeros are added in front while the code is shorter than six characters: "7"
        // becomes "000007" and "123" becomes "000123". Codes of six or more characters pass
        // through unchanged.
        repeat(5) { if (s.length < 6) s = "0$s" }
        return s
    }

    // ----------------------------------------------------
    // загрузка картинки рецепта (для планшета - большая)
    fun loadRecipeImage(num: String, image: ImageView) {
        val code = padNumber(num)
        val folder: String
        val size: Int
        // Tablets, flagged by the isTablet resource, load 512 by 512 images from the full-size
        // folder and other devices load 256 by 256 from the small one. For example, code 42 on a
        // phone gives a URL ending in "imagesSmall/img000042.jpg".
        if (resources.getBoolean(R.bool.isTablet)) {
            folder = "images/img"
            size = 512
        } else {
            folder = "imagesSmall/img"
            size = 256
        }
        val url = getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + folder + code + ".jpg"
        // Glide keeps both the source and the resized image in its disk cache and shows the
        // placeholder until the picture arrives.
        Glide.with(this)
                .load(url)
                .apply(RequestOptions()
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(size, size))
                .into(image)
    }

    // ----------------------------------------------------
    // открытие рецепта
    fun openRecipe(index: Int) {
        // The recipe is sent wrapped in a one-element ArrayList under the "numRecipe" extra.
        val recipeIntent = Intent(this, RecipeActivity::class.java)
        val list = ArrayList<Recipe>()
        // This indexes the shared HomeActivity list, not the local one, and the caller passes the
        // recipe's numArray, its position there.
        list.add(HomeActivity.recipes!![index])
        recipeIntent.putExtra("numRecipe", list)
        startActivity(recipeIntent)
    }

    // ----------------------------------------------------
    // округление до нужного количества знаков
    fun roundToScale(value: Float, scale: Int): BigDecimal {
        // The float goes through its string form, so rounding works on the printed digits. For
        // example 4.25f becomes "4.25" and rounds half-up to 4.3 at scale 1, while 4.0f gives 4 at
        // scale 0.
        return BigDecimal("" + value).setScale(scale, BigDecimal.ROUND_HALF_UP)
    }

    // ----------------------------------------------------
    // ==================== =========================================
    // ==================== =========================================
    // класс список
    inner class RecipeAdapter    // получение ссылки
    /**
     * The adapter holds the activity's recipes list, and a null dataset is treated as an empty
     * one.
     */
    constructor(private val dataset: ArrayList<Recipe>?) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        // получение количества
        override fun getItemCount(): Int {
            if (dataset == null) return 0
            return dataset.size
        }

        // получение расположения
        override fun getItemViewType(position: Int): Int {
            if (dataset == null) return 0
            return dataset.size
        }

        // вывод на экран
        inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            /**
             * The views are looked up once per holder. The last three use nullable casts, but
             * onBindViewHolder dereferences them with !!, so the item layout must contain them.
             */
            val recipeImage = itemView.findViewById<View>(R.id.imageRecipe) as SelectableRoundedImageView
            val titleText = itemView.findViewById<View>(R.id.textTitle) as TextView
            val ingredientsText = itemView.findViewById<View>(R.id.textIngredients) as TextView
            val kolText = itemView.findViewById<View>(R.id.textKol) as TextView?
            val markText = itemView.findViewById<View>(R.id.textMark) as TextView?
            val favoriteButton = itemView.findViewById<View>(R.id.buttonFavor) as ImageView?
        }

        // привязка к отображению
        override fun onBindViewHolder(holder: RecipeAdapter.RecipeViewHolder, position: Int) {

            // стандартное создание
            val recipe = dataset!![position]

            // размер изображения
            loadRecipeImage(recipe.number.toString(), holder.recipeImage)

            // сколько шагов показать
            val texts = StringBuilder()
            // Ingredient and step counts are line counts: the text is split on newlines and
            // trailing empty entries are dropped, so "a\nb\n" counts 2.
            val ingredientsArray = recipe.ingredients.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
            val directionsArray = recipe.directions.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()

            // показываем все
            texts.append(getString(R.string.ingredientsPlusSteps,
                    ingredientsArray.size.toString(), directionsArray.size.toString()))
            holder.ingredientsText.text = String.format(texts.toString())
            holder.titleText.text = recipe.title
            // kol is the number of ratings written by the listener in loadRatings.
            holder.kolText!!.text = recipe.kol.toString()

            // округляем звезды
            val rating = recipe.mark.toFloat()
            // Whole ratings show without decimals and others with one: 4.0 shows "4", 4.3333335
            // shows "4.3".
            if (floor(rating.toDouble()).toFloat() == rating)
                holder.markText!!.text = String.format(roundToScale(rating, 0).toString())
            else
                holder.markText!!.text = String.format(roundToScale(rating, 1).toString())

            // открытие рецепта
            holder.itemView.setOnClickListener {
                // The click uses the position captured at bind time, guarded against a list that
                // has since shrunk, for example one emptied by onDestroy. numArray, not the row
                // position, is then passed on.
                if (position < dataset.size) {
                    val numRecipe = dataset[position].numArray
                    openRecipe(numRecipe)
                }
            }

            // это избранное проверяем
            val isFavorite = favoritesIds!!.contains(padNumber(recipe.number.toString()))
            // A recipe is a favorite when its padded six-digit code occurs in favoritesIds. The
            // heart icon is set on every bind because holders are reused for other rows.
            if (isFavorite)
                holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
            else
                holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)

            // добавления рецепта в избранное или удаления раб через память и сеть
            holder.favoriteButton!!.setOnClickListener {

                // для удаления и добавления
                var textForSnackbar = ""
                // Each toggle rewrites the whole list in star-free form, both locally, where apply
                // writes in the background, and, when signed in, to the user's Favorites node.
                val editor = favoritesPrefs!!.edit()
                if (favoritesIds!!.contains(padNumber(dataset[position].number.toString()))) {

                    // удаляем
                    holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                    // Removing deletes the code together with its trailing star. For example,
                    // removing 123 from "000123*000456*" leaves "000456*", which is stored as
                    // "000456".
                    favoritesIds = favoritesIds!!.replace(padNumber(dataset[position].number.toString()) + "*", "")
                    val writeString = favoritesIds!!.replace("*", "")
                    editor.putString(favoritesKey, writeString)
                    editor.apply()
                    favoritesRef?.setValue(writeString)
                    textForSnackbar = getText(R.string.dellFromFavorites) as String
                } else {

                    holder.favoriteButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                    // Adding appends the code to the star-free string for storage and appends the
                    // code plus "*" to the in-memory form. For example, adding 456 to "000123*"
                    // stores "000123000456" and keeps "000123*000456*".
                    var writeString = favoritesIds!!.replace("*", "")
                    writeString += padNumber(dataset[position].number.toString())
                    editor.putString(favoritesKey, writeString)
                    editor.apply()
                    favoritesRef?.setValue(writeString)
                    favoritesIds = favoritesIds + padNumber(dataset[position].number.toString()) + "*"
                    textForSnackbar = getText(R.string.addedToFavorites) as String
                }

                // показываем сообщение
                showSnackbar(textForSnackbar)
            }

            // дизайн отступов между ячейками
            val layoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams

            // если нечетное - больший отступ справа
            if (position % 2 != 0)
                // Odd positions sit in the right column of the two-span grid and get the bigger
                // margin on the right. Even positions, in the left column, get it on the left, so
                // the outer edges are wider than the gap between columns.
                layoutParams.setMargins(
                        resources.getDimension(R.dimen.marginListSmaller).toInt(),
                        resources.getDimension(R.dimen.marginListSmaller).toInt(),
                        resources.getDimension(R.dimen.marginListBigger).toInt(),
                        resources.getDimension(R.dimen.marginListSmaller).toInt()
                )
            else
                layoutParams.setMargins(
                        resources.getDimension(R.dimen.marginListBigger).toInt(),
                        resources.getDimension(R.dimen.marginListSmaller).toInt(),
                        resources.getDimension(R.dimen.marginListSmaller).toInt(),
                        resources.getDimension(R.dimen.marginListSmaller).toInt()
                )
            // Setting layoutParams again asks for a new layout with the changed margins.
            holder.itemView.layoutParams = layoutParams

        }

        // получение хранилище картинок и расположение
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): RecipeAdapter.RecipeViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because the RecyclerView adds the item view itself; parent is
            // still passed so the layout parameters are created for it.
            val view = inflater.inflate(R.layout.item_for_recipes_list, parent, false)
            return RecipeViewHolder(view, viewType)
        }

    }
    // ---------------------------------------------------------------------
    //++++++++++++++ 1 ++++++++++++++++++++++
    // переменная для раскладки вью Галереи (текст и кнопка)
    private var adapter: RecipeAdapter? = null
    // переменные для заголовка
    private var toolbar: Toolbar? = null
    // обозначения для баннера
    private var adView: AdView? = null
    // список рецептов
    private val recipes = ArrayList<Recipe>()
    // обозначения для избранного
    var favoritesIds: String? = ""
    /**
     * Assigned in loadFavorites; the favorite toggle uses it with !!, relying on onResume having
     * run first.
     */
    private var favoritesPrefs: SharedPreferences? = null
    // это для блоков ошибок для базы
    private var postRef: DatabaseReference? = null
    // every listener added here with its path, all removed in onDestroy
    private val databaseListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Root of the Firebase Realtime Database, set in setupAnalytics.
     */
    private var databaseRoot: DatabaseReference? = null
    /**
     * Null unless a user is signed in when setupAnalytics runs.
     */
    private var favoritesRef: DatabaseReference? = null
    // это для аналитики
    private var analytics: FirebaseAnalytics? = null
    // контекст
    var context: UserRecipesListActivity = this
        /**
         * context is this activity, used where an inner listener or the adapter needs the
         * activity.
         */
        private set
    // это для проверки премиум или нет
    private lateinit var premiumPrefs: SharedPreferences
    private val premiumPrefsName = "premium"
    /**
     * Both preference files use the key "numbers"; they are separate files, so the values do not
     * clash.
     */
    private val premiumKey = "numbers"
    // id пользователя
    private var userUid = ""
    // обозначения для избранного
    private val favoritesPrefsName = "myfavoritesnew"
    private val favoritesKey = "numbers"

    // ++++++++++++++ 2 +++++++++++++++
    // при создании
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before setupBanner, which looks up mainLayout.
        setContentView(R.layout.activity_user_recipes_list)

        // получение uid
        if (intent.getStringExtra("userUid") != null) userUid = intent.getStringExtra("userUid")!!

        // загружаем баннер
        setupBanner()

        // пишем событие экрана в Firebase Analytics и подключаем базу
        setupAnalytics()

        // выводим рецепты
        if (HomeActivity.recipes == null) {
            // The shared list is loaded once through RecipeLoader if HomeActivity has not filled
            // it yet.
            val helper = RecipeLoader(context)
            HomeActivity.recipes = helper.load()
        }

        // ищем рецепты этого юзера
        for (i in HomeActivity.recipes!!.indices) {
            // Matching recipes are kept in catalogue order as the same objects, so rating values
            // written here also land in HomeActivity's entries.
            if (HomeActivity.recipes!![i].uid == userUid)
                recipes.add(HomeActivity.recipes!![i])
        }

        // показываем автора и его фото
        findViewById<TextView>(R.id.userName).text = recipes.last().author
        // At least one matching recipe is needed: last() throws on an empty list, as does
        // recipes[0]. The name comes from the last match and the photo path from the first match's
        // uid, which equals userUid because of the filter.
        val databaseUserRef = databaseRoot!!.child("Users").child(recipes[0].uid).child("photoUrl")
        databaseUserRef.keepSynced(true)
        // addValueEventListener returns the listener it was given, which is kept so onDestroy can
        // remove it.
        val photoListener = databaseUserRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // добавляем
                Glide.with(context)
                        .load(dataSnapshot.value)
                        .apply(RequestOptions()
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_avatar))
                                .circleCrop()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.DATA))
                        .into(findViewById<ImageView>(R.id.userPhoto))
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        databaseListeners.add(Pair(databaseUserRef, photoListener))


        // устанавливаем заголовок
        setupToolbar()

        // загружаем сетку рецептов
        setupRecycler(recipes)

        // загрузка и установка оценки
        loadRatings()

    }

}
