/*
 * Shows the recipe categories in a two-column grid. Each cell's picture is fetched with Glide from
 * a URL built out of string resources, and tapping a cell passes its position to
 * HomeActivity.openCategory. onCreate saves the device language, and that language sets both the
 * number of cells (six or eight) and how image numbers are formatted in formatRecipeNumber.
 * onCreateView inflates the layout and then sets up the toolbar and the grid, because both setup
 * methods read rootView. The adapter's list holds only zeros: its size sets the cell count, and
 * the bound position alone picks which category resources are shown.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.joooonho.SelectableRoundedImageView
import java.util.Locale

class CategoryListFragment : Fragment() {
    /**
     * Set once in onCreateView and read with !! by both setup methods, so they must run after
     * inflation.
     */
    private var rootView: View? = null
    /**
     * Saved in onCreate and read only by setupToolbar. The adapter and loadImage use
     * requireContext() or a context parameter instead.
     */
    private var context: Context? = null
    /**
     * Two-letter language code of the default Locale. It stays empty until onCreate runs.
     */
    private var language = ""
    private var adapter: CategoryAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = getContext()
        language = Locale.getDefault().language
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_category_list, null)
        setupToolbar()
        setupRecyclerView()
        return rootView
    }

    private fun setupRecyclerView() {
        // setHasFixedSize is acceptable because the item count is fixed once setupRecyclerView
        // builds the list. The grid uses two spans, so positions 0,2,4… fall in the left column
        // and 1,3,5… in the right.
        val recyclerView : RecyclerView = rootView!!.findViewById(R.id.recycleView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(getContext(),2)
        // The values are never read, only the list's size. For example, language "ru" gives 8
        // items bound as positions 0–7 (textCategory1–textCategory8), and "en" gives 6 items
        // (textCategory1–textCategory6).
        val list : ArrayList<Int> = ArrayList()
        list.add(0)
        list.add(0)
        list.add(0)
        list.add(0)
        list.add(0)
        list.add(0)
        // These languages have two extra categories
        if(language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
            list.add(0)
            list.add(0)
        }
        adapter = CategoryAdapter(list)
        recyclerView.adapter = adapter
    }

    private fun setupToolbar() {
        val toolbar : Toolbar = rootView!!.findViewById(R.id.toolbar)
        // Uses the context field saved in onCreate, not requireContext().
        toolbar.setTitleTextAppearance(context, R.style.OpenSansTextAppearance)
        toolbar.title = getString(R.string.textCategory)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        // The cast requires the host activity to be HomeActivity; any other host throws
        // ClassCastException when the icon is tapped.
        toolbar.setNavigationOnClickListener{
            (activity as HomeActivity).onBackPressed()
        }
    }

    /**
     * Binds each position to a hardcoded set of category resources. The items list matters only
     * through getItemCount.
     */
    inner class CategoryAdapter(private val items : ArrayList<Int>) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        inner class CategoryViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
            val imageView: SelectableRoundedImageView = view.findViewById(R.id.imageRecipe)
            val textView: TextView = view.findViewById(R.id.textCategory)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            // Inflating with the parent but attachToRoot false gives the item layout params
            // generated by the RecyclerView. onBindViewHolder later casts those params to
            // MarginLayoutParams.
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_for_main_category_list, parent, false)
            return CategoryViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {

            // Position n uses imageCategory(n+1) and textCategory(n+1), but the 0-based position
            // itself is passed to openCategory. For example, tapping the third cell binds
            // imageCategory3/textCategory3 and calls openCategory(2). Each image string goes
            // through loadImage, which pads and formats it first.
            when (position) {
                0 -> {
                    loadImage(getString(R.string.imageCategory1),holder.imageView,requireContext())
                    // The listener captures the position at bind time. This stays correct because
                    // the list is never changed after setupRecyclerView.
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory1)
                }
                1 -> {
                    loadImage(getString(R.string.imageCategory2),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory2)
                }
                2 -> {
                    loadImage(getString(R.string.imageCategory3),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory3)
                }
                3 -> {
                    loadImage(getString(R.string.imageCategory4),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory4)
                }
                4 -> {
                    loadImage(getString(R.string.imageCategory5),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory5)
                }
                5 -> {
                    loadImage(getString(R.string.imageCategory6),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory6)
                }
                6 -> {
                    loadImage(getString(R.string.imageCategory7),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory7)
                }
                7 -> {
                    loadImage(getString(R.string.imageCategory8),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory8)
                }
                8 -> {
                    loadImage(getString(R.string.imageCategory9),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory9)
                }
                9 -> {
                    loadImage(getString(R.string.imageCategory10),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory10)
                }
                10 -> {
                    loadImage(getString(R.string.imageCategory11),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory11)
                }
                11 -> {
                    loadImage(getString(R.string.imageCategory12),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory12)
                }
                12 -> {
                    loadImage(getString(R.string.imageCategory13),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory13)
                }
                13 -> {
                    loadImage(getString(R.string.imageCategory14),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory14)
                }
                14 -> {
                    loadImage(getString(R.string.imageCategory15),holder.imageView,requireContext())
                    holder.itemView.setOnClickListener{(activity as HomeActivity).openCategory(position)}
                    holder.textView.text = getString(R.string.textCategory15)
                }
            }

            // Odd items sit in the right column, even items in the left one
            val margins: ViewGroup.MarginLayoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            // The wider marginListBigger goes on the outer screen edge and marginListSmaller on
            // the inner side. For example, position 3 (right column) gets small left/top/bottom
            // margins and a big right margin, while position 2 gets a big left margin.
            if (position % 2 != 0)
                margins.setMargins(
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt()
                )
            else
                margins.setMargins(
                    resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt()
                )

            // setMargins changes the existing params object, and assigning it back makes the view
            // request a new layout with the new margins.
            holder.itemView.layoutParams = margins

        }

        /**
         * Returns 6 or 8, depending on the language check in setupRecyclerView.
         */
        override fun getItemCount() = items.size
    }

    /**
     * Pads s with leading zeros to six characters, adding at most five zeros. "42" becomes
     * "000042", and an empty string becomes "00000". Input of six or more characters is left as
     * is. For any language other than the five listed, a padded string with no '5' has every '0'
     * replaced by '5': "000042" becomes "555542". A string that already contains '5', such as
     * "000050", is left unchanged.
     */
    fun formatRecipeNumber(s : String): String {
        var string = s
        // Pad to six digits with leading zeros
        if(string.length < 6) string = "0$string"
        if(string.length < 6) string = "0$string"
        if(string.length < 6) string = "0$string"
        if(string.length < 6) string = "0$string"
        if(string.length < 6) string = "0$string"
        if(language != "uk"  && language != "ru" && language != "kk" && language != "az" && language != "be" && !string.contains("5"))
            string = string.replace(Regex("0"),"5")
        return string
    }

    /**
     * Builds the URL as url_for_recipes + path_to_database + folder + "img" + formatted number +
     * ".jpg". Glide.with(this) ties the request to the fragment's lifecycle, and empty_image is
     * shown until the download finishes.
     */
    fun loadImage(num : String, image : ImageView,context: Context) {
        val number = formatRecipeNumber(num)
        // The isTablet resource chooses the branch. Tablets load from "images/" resized to
        // 512×512, and other devices load from "imagesSmall/" at 256×256. Both branches
        // center-crop and cache with DiskCacheStrategy.ALL, which keeps the source and the
        // transformed image on disk.
        if (resources.getBoolean(R.bool.isTablet)) Glide.with(this)
            .load(context.getText(R.string.url_for_recipes).toString() + context.getText(R.string.path_to_database) + "images/img" + number + ".jpg")
            .apply(
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                    .override(512,512)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            )
            .into(image)
        else Glide.with(this)
            .load(context.getText(R.string.url_for_recipes).toString() + context.getText(R.string.path_to_database) + "imagesSmall/img" + number + ".jpg")
            .apply(
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                    .override(256, 256)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            )
            .into(image)
    }
}
