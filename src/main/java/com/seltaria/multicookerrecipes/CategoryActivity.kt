/*
 * Shows one meal category's recipe list in a fragment, titles the toolbar from a numeric category
 * code, and adds a bottom-anchored adaptive banner for users who are neither premium nor inside a
 * one-day reward window. onCreate reads the code from the intent, then sets up the toolbar, the
 * fragment and the banner in that order. Once the banner loads, its listener constrains the
 * content view to sit above it. The ad view lives in a field so the pause, resume and destroy
 * callbacks can reach it.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.util.concurrent.TimeUnit

class CategoryActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    private val prefsName = "premium"
    private val prefsKey = "numbers"

    private var adView: AdView? = null

    /**
     * Reads a millisecond timestamp string from the "reward" preferences. Returns true only when
     * the string has more than one character and is under one day (86,400,000 ms) old. For
     * example, a value stored 3 hours ago passes, while a missing key gives "" and returns false.
     */
    private fun isRewardValid(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        val rewardBonusTimestamp = if (prefs.contains("numbers")) prefs.getString("numbers", "")!! else ""
        return rewardBonusTimestamp.length > 1 && currentTimeMillis - rewardBonusTimestamp.toLong() < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392 dp after truncation.
     */
    private fun buildAdSize(): AdSize {
        val display: Display = windowManager.defaultDisplay
        val outMetrics: DisplayMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density: Float = outMetrics.density

        var adWidthPixels: Float = outMetrics.widthPixels.toFloat()

        val adWidth: Int = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun setupBannerAd() {
        // Premium or rewarded users never get an AdView, so adView stays null and the lifecycle
        // calls below do nothing.
        if(!isPremiumUser()) {
            val layout = findViewById<ConstraintLayout>(R.id.mainLayout)
            val constraintLayout = findViewById<ConstraintLayout>(R.id.mainLayout)

            adView = AdView(this)

            if (constraintLayout != null) {
                constraintLayout.addView(adView)

                // Anchor the banner to the bottom of the layout, centered horizontally
                val layoutParams = adView!!.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.startToStart = R.id.mainLayout
                layoutParams.endToEnd = R.id.mainLayout
                layoutParams.bottomToBottom = R.id.mainLayout

                // A generated id lets the ConstraintSet in onAdLoaded connect other views to the
                // banner.
                adView!!.id = ViewCompat.generateViewId()
                adView!!.adUnitId = getString(R.string.banner_home)
                adView!!.setAdSize(buildAdSize())

                adView!!.loadAd(AdRequest.Builder().build())

                adView!!.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // The content's bottom is tied to the banner's top only after an ad loads.
                        // Until then the content keeps its layout constraints.
                        val set = ConstraintSet()
                        set.clone(layout)
                        set.connect(
                            R.id.coordinatorLayout2, ConstraintSet.BOTTOM,
                            getAdView()!!.id, ConstraintSet.TOP
                        )
                        set.applyTo(layout)
                    }
                }
            }
        }
    }

    private fun showCategoryFragment(numCategory: Int) {
        val categoryFragment: Fragment = CategoryRecipesFragment()
        val arguments = Bundle()
        // The fragment receives the category code plus an isVisible flag set to false, and
        // replaces whatever occupies the container.
        arguments.putInt("numCategory", numCategory)
        arguments.putBoolean("isVisible", false)
        categoryFragment.arguments = arguments
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container, categoryFragment)
        fragmentTransaction.commit()
    }

    /**
     * Also stores the preferences in the prefs field. Any non-empty stored value counts as
     * premium. With no stored value, a valid reward stands in as "1", so the result is true.
     */
    private fun isPremiumUser(): Boolean {
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val premiumValue = if (prefs!!.contains(prefsKey)) prefs!!.getString(prefsKey, "")!! else ""
        // An active reward counts as premium when no premium value is stored
        return (if (premiumValue.isEmpty() && isRewardValid()) "1" else premiumValue).isNotEmpty()
    }


    private fun setupToolbar(numCategory: Int) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Codes 100 to 103 each map to a title string. Any other code leaves the toolbar's title
        // unset here.
        when (numCategory) {
            100 -> toolbar!!.title = getString(R.string.textBreakfast)
            101 -> toolbar!!.title = getString(R.string.textSupper)
            102 -> toolbar!!.title = getString(R.string.textLunch)
            103 -> toolbar!!.title = getString(R.string.textDinner)
        }
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * The banner listener calls this to read the ad view's generated id.
     */
    fun getAdView(): AdView? = adView

    /**
     * Wraps the recipe at this index of HomeActivity.recipes in a one-element list sent as
     * "numRecipe". The position must be a valid index into that list.
     */
    fun openRecipe(position: Int) {
        val intent = Intent(this, RecipeActivity::class.java)
        val recipes = ArrayList<Recipe?>()
        recipes.add(HomeActivity.recipes!![position])
        intent.putExtra("numRecipe", recipes)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        // Without a "num" extra the code defaults to 100, which selects the breakfast title.
        val numCategory = intent.getIntExtra("num", 100)

        setupToolbar(numCategory)
        showCategoryFragment(numCategory)
        setupBannerAd()
    }

    override fun onDestroy() {
        // The ad is destroyed before the activity's own teardown.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onPause() {
        // The ad pauses before super.onPause and resumes after super.onResume, mirroring the
        // activity's lifecycle order.
        adView?.pause()
        super.onPause()
    }
}
