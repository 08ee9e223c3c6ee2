/*
 * Runs the app's main screen: five bottom tabs swap fragments inside one container, a right-hand
 * drawer offers share, rate, ad removal, other apps and feedback, and a bottom banner ad lifts the
 * tabs by its height while it is visible. Ads stay hidden while a premium flag in
 * SharedPreferences is set, which the billing callbacks write after each purchase query, or during
 * a 24-hour window started by a rewarded video. onCreate builds everything in a fixed order
 * (recipes, preference files, billing, banner, tabs, rate prompt, Firebase, drawer), and the
 * public open methods rely on those fields being set. While the activity is started, the signed-in
 * user's favorites string is mirrored between a local preference and that user's Realtime Database
 * node.
 */
package com.seltaria.multicookerrecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import hotchemi.android.rate.AppRate
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The activity is also the rewarded video listener: loading the ad shows it at once, and
 * onRewarded starts the ad-free window.
 */
class HomeActivity : AppCompatActivity(), RewardedVideoAdListener{
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private val premiumPrefsName = "premium"
    /**
     * Holds "1" once the no-ads purchase has been found and "" after a purchase check finds none;
     * isAdsRemoved treats any non-empty value as removed.
     */
    private val adsRemovedKey = "numbers"
    private var premiumPrefs: SharedPreferences? = null

    private var billingClient: BillingClient? = null
    /**
     * Latest result of loadPurchases, refreshed when billing setup finishes, after purchase
     * updates and on every onResume.
     */
    private var purchases: List<Purchase>? = null
    /**
     * Filled asynchronously by querySkuDetails and keyed by sku; launchBillingFlow reads its
     * entry, which exists only after an OK details response has arrived.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()
    private val noAdsSku = "no_ads_app"

    private var adView: AdView? = null
    /**
     * Banner height in pixels, used by showBanner as the tabs' bottom margin so the tabs sit above
     * the banner; it stays 0 until setupBanner requests an ad.
     */
    private var adHeight = 0
    private var rewardedAd: RewardedVideoAd? = null
    private val rewardPrefsName = "reward"
    /**
     * Stores the reward time as epoch milliseconds in string form; isRewardActive parses it back
     * to a Long.
     */
    private val rewardTimeKey = "numbers"
    private var rewardPrefs: SharedPreferences? = null
    private var context: Context? = null
    /**
     * True from a successful banner load until ads are disabled, a reward is granted, or a load
     * fails with an internal-error or no-fill code; showBanner does nothing while it is false.
     */
    private var bannerVisible = false

    private var menu: Menu? = null

    private val favoritesPrefsName = "myfavoritesnew"
    /**
     * The premium, reward and favorites files all use the key "numbers", but each value lives in
     * its own preference file, so they never overwrite each other.
     */
    private val favoritesKey = "numbers"
    private var favoritesPrefs: SharedPreferences? = null
    private val favoritesAction = "favorites"
    private val cartAction = "shoppingCart"
    /**
     * Time of the previous back press on the last back-stack entry; onBackPressed exits only when
     * the next such press comes within 2000 ms of it.
     */
    private var lastBackPressTime: Long = 0
    private var currentTab = 0
    /**
     * Set when the activity is opened through the favorites or cart action; the banner's load
     * listener clears it after showing the first loaded ad.
     */
    private var fromShortcut = false


    private var firebaseAuth: FirebaseAuth? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null
    private var currentUser: FirebaseUser? = null
    private var favoritesRef: DatabaseReference? = null
    /**
     * The single value listener feeding the favorites preference; it is removed before a new one
     * is attached and in onDestroy, so listeners never pile up across auth changes.
     */
    private var favoritesListener: ValueEventListener? = null

    /**
     * Null until setupDrawer runs, which is why onBackPressed checks it before asking whether the
     * drawer is open.
     */
    private var drawer: Drawer? = null

    companion object {
        /**
         * Process-wide recipe list, filled in onCreate from RecipeLoader; openRecipe and the
         * recipe-link lookup in onCreate index into it.
         */
        @JvmField var recipes: ArrayList<Recipe>? = null

        /**
         * Throws NullPointerException if called before any HomeActivity has finished loading
         * recipes in onCreate.
         */
        fun getRecipes(): ArrayList<Recipe> {
            return recipes!!
        }
        fun setRecipes(recipesList: ArrayList<Recipe>) {
            recipes = recipesList
        }

        /**
         * Static reference to the current activity's tabs so other classes can reach them through
         * getTabLayout; onDestroy clears it only while it still points at that activity's own
         * view.
         */
        private var tabLayout: TabLayout? = null
        fun getTabLayout(): TabLayout?{
            return tabLayout
        }

    }

    /**
     * Builds the right-hand drawer; the click handler relies on item positions 0 to 4 following
     * the addDrawerItems order: share, rate, no ads, other apps, write to us.
     */
    private fun setupDrawer(){
        val metrics = resources.displayMetrics
        // Drawer width in dp is 11/15 of the screen width; the multiply and divide run on Int
        // before the Float division, e.g. 1080 px at density 2.625 gives 1080*11/15 = 792, then
        // 792/2.625 ≈ 301.7, truncated to 301.
        val unitWidth = (metrics.widthPixels * 11 / 15 / metrics.density).toInt()
        val font = ResourcesCompat.getFont(context!!, R.font.open_sans)
        drawer = DrawerBuilder()
                .withActivity(this)
                .withDrawerGravity(Gravity.END)
                .withCloseOnClick(true)
                .withTranslucentStatusBar(false)
                .withDrawerWidthDp(unitWidth)
                .addDrawerItems(
                        PrimaryDrawerItem()
                            .withName(R.string.shareApp)
                            .withTypeface(font)
                            .withIcon(R.drawable.outline_share_black_24)
                            .withTextColor(ContextCompat.getColor(this, R.color.text87))
                            .withSelectable(false),
                        PrimaryDrawerItem()
                            .withName(R.string.rate_app)
                            .withTypeface(font)
                            .withIcon(R.drawable.ic_rate_app)
                            .withTextColor(ContextCompat.getColor(this, R.color.text87))
                            .withSelectable(false),
                        PrimaryDrawerItem()
                            .withName(R.string.buyNoAds)
                            .withTypeface(font)
                            .withIcon(R.drawable.ic_off_ads)
                            .withTextColor(ContextCompat.getColor(this, R.color.text87))
                            .withSelectable(false),
                        PrimaryDrawerItem()
                            .withName(R.string.other_app)
                            .withTypeface(font)
                            .withIcon(R.drawable.ic_other_apps)
                            .withTextColor(ContextCompat.getColor(this, R.color.text87))
                            .withSelectable(false),
                        PrimaryDrawerItem()
                            .withName(R.string.writeToUs)
                            .withTypeface(font)
                            .withIcon(R.drawable.ic_contact_us)
                            .withTextColor(ContextCompat.getColor(this, R.color.text87))
                            .withSelectable(false)
                )
                .withOnDrawerListener(object : Drawer.OnDrawerListener{
                    override fun onDrawerClosed(drawerView: View) {
                    }

                    override fun onDrawerOpened(drawerView: View) {

                    }

                    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                        // slideOffset runs from 0 when closed to 1 when fully open, so a 300 px
                        // drawer half open gives 150 px.
                        val offsetValue = drawerView.width.toFloat() * slideOffset
                        // Drawer справа, поэтому основное содержимое сдвигаем влево на его видимую ширину
                        val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
                        mainLayout.translationX = -offsetValue
                    }
                })
                .withOnDrawerItemClickListener(object :Drawer.OnDrawerItemClickListener{
                    // Each position branch first checks for a connected network and shows the
                    // no-connection snackbar when offline, so none of the five actions starts
                    // without a connection.
                    override fun onItemClick(view: View?, position: Int, drawerItem: IDrawerItem<*, *>): Boolean {
                        if (position == 2){
                            val manager = getSystemService(Context.CONNECTIVITY_SERVICE)
                                    as ConnectivityManager
                            val activeNetwork: NetworkInfo? = manager.activeNetworkInfo
                            val isConnected: Boolean = activeNetwork?.isConnected == true
                            if (isConnected) {
                                showNoAdsDialog()
                            }else{
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        if (position == 1) {
                            val manager = getSystemService(Context.CONNECTIVITY_SERVICE)
                                    as ConnectivityManager
                            val activeNetwork: NetworkInfo? = manager.activeNetworkInfo
                            val isConnected: Boolean = activeNetwork?.isConnected == true
                            if (isConnected) {
                                try {
                                    // The store app is tried first; when no app handles the market
                                    // link, ActivityNotFoundException falls back to the store's
                                    // web page in a browser.
                                    startActivity(Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=$packageName")
                                    ))
                                } catch (anfe: ActivityNotFoundException) {
                                    startActivity(Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                                    ))
                                }
                            }else{
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        if(position == 3){
                            val manager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetwork: NetworkInfo? = manager.activeNetworkInfo
                            val isConnected: Boolean = activeNetwork?.isConnected == true
                            if (isConnected) {
                                try {
                                    // Opens the publisher search in the store app, or the
                                    // developer page in a browser when no store app handles the
                                    // market link.
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Publisher")
                                        )
                                    )
                                } catch (anfe: ActivityNotFoundException) {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                                        )
                                    )
                                }
                            }else{
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        if(position == 4){
                            val manager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetwork: NetworkInfo? = manager.activeNetworkInfo
                            val isConnected: Boolean = activeNetwork?.isConnected == true
                            if (isConnected) {
                                sendFeedbackEmail()
                            }else{
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        if(position==0){
                            val manager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetwork: NetworkInfo? = manager.activeNetworkInfo
                            val isConnected: Boolean = activeNetwork?.isConnected == true
                            if (isConnected) {
                                shareApp()
                            }else{
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        // Returning false leaves the click to the drawer's default handling, which
                        // closes it because withCloseOnClick is true.
                        return false
                    }

                })
                .build()
        // An identifier of -1 matches no item, so no entry starts out highlighted.
        drawer!!.setSelection(-1L)
        // A transparent scrim keeps the content undimmed; together with the slide listener the
        // content looks pushed aside rather than covered.
        drawer!!.drawerLayout.setScrimColor(ContextCompat.getColor(this, android.R.color.transparent))
        drawer!!.drawerLayout.drawerElevation = resources.getDimension(R.dimen.size2dp)

    }

    /**
     * Converts the screen width to dp for an anchored adaptive banner, e.g. 1080 px / 2.625 = 411
     * dp; the ads library picks the banner height for that width and the current orientation.
     */
    private fun createAdSize(): AdSize {
        val display: Display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density: Float = outMetrics.density
        val widthPixels = outMetrics.widthPixels
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Starts the purchase screen with the details cached by querySkuDetails; the outcome arrives
     * in the purchases listener set in setupBillingClient, not here.
     */
    private fun launchBillingFlow(productId: String) {
        val skuDetails = skuDetailsMap[productId]

        val flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        billingClient!!.launchBillingFlow(
                this,  // Активность
                flowParams)
    }

    /**
     * Only requests the rewarded video; onRewardedVideoAdLoaded shows it once loaded, and
     * onRewarded then grants the ad-free day.
     */
    private fun showRewardAd() {
        rewardedAd!!.loadAd(getString(R.string.reward_ad),
                AdRequest.Builder().build()
                )
    }

    /**
     * Shares an invitation message followed by the store link as plain text, adds a bold HTML
     * version on API 16 and later, and logs a share_app analytics event before opening the
     * chooser.
     */
    private fun shareApp(){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        val message = "${getText(R.string.invitation_message)}\n\n"
        shareIntent.putExtra(Intent.EXTRA_TEXT, "${message}http://play.google.com/store/apps/details?id=$packageName")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            shareIntent.putExtra(
                    Intent.EXTRA_HTML_TEXT,
                    Html.fromHtml("<p><b>$message</b></p><a> http://play.google.com/store/apps/details?id=$packageName</a>")
            )
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        try {
            val shareBundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, "share_app")
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app")
            }
            firebaseAnalytics.logEvent("share_app", shareBundle)
            // The chooser makes the system ask which app to share with each time; an
            // ActivityNotFoundException from starting it ends in the share-error snackbar.
            startActivity(Intent.createChooser(shareIntent, getText(R.string.invitation_title)))
        } catch (ex: ActivityNotFoundException) {
            showSnackbar(getText(R.string.textShareError) as String)
        }
    }

    /**
     * Adds a new AdView to mainLayout pinned to the bottom, then requests an ad only when ads are
     * not removed; the banner stays hidden until showBanner, or the shortcut path in onAdLoaded,
     * makes it visible.
     */
    private fun setupBanner(){
        val constraintLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        // Создание экземпляра рекламы. com.google.android.gms.ads.AdView.
        adView = AdView(this)
        // ConstraintSet refers to views by id, so the programmatically created banner needs a
        // generated one before it is constrained.
        adView!!.id = ViewCompat.generateViewId()
        if (constraintLayout != null) {
            constraintLayout.addView(adView)
            val set = ConstraintSet()
            set.clone(constraintLayout)
            // Target id 0 is ConstraintSet.PARENT_ID, so these three connections pin the banner's
            // bottom, left and right to the layout's edges.
            set.connect(adView!!.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0)
            set.connect(adView!!.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0)
            set.connect(adView!!.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0)
            // The set was cloned after addView, so it already contains the banner; applying it
            // writes the new constraints back to the layout.
            set.applyTo(constraintLayout)
            adView!!.adUnitId = getString(R.string.banner_home)
            adView!!.setAdSize(createAdSize())
            // Открыто из ярлыка: баннер ждёт загрузки невидимым и показывается в onAdLoaded
            adView!!.visibility = if (fromShortcut) View.INVISIBLE else View.GONE
            if (!isAdsRemoved()) {
                // Запрос на получение объекта com.google.android.gms.ads.AdRequest.
                val adRequest = AdRequest.Builder()
                        .build()
                // Запуск загрузки баннера.
                adView!!.loadAd(adRequest)
                // Taken from the requested ad size, so the height is known right away, before the
                // ad has actually loaded.
                adHeight = adView!!.adSize.getHeightInPixels(context)
                adView!!.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Если баннер загрузился
                        bannerVisible = true
                        if(adView!!.visibility==View.INVISIBLE&&fromShortcut){
                            fromShortcut = false
                            showBanner()
                        }
                    }
                    // Error codes other than internal error and no fill leave bannerVisible as it
                    // was.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        if(errorCode==AdRequest.ERROR_CODE_INTERNAL_ERROR||errorCode==AdRequest.ERROR_CODE_NO_FILL) {
                            bannerVisible = false
                        }
                    }
                }
            }
        }

    }
    /**
     * Styles the given tab as active and puts the screen in home mode: the banner is hidden, the
     * tabs' margin reset, and the first menu item shown when a menu is stored; the tab listener
     * and onBackPressed call it for tab 0.
     */
    private fun updateTabStyle(tab: TabLayout.Tab){
        val selectedView = tab.customView
        selectedView!!.findViewById<TextView>(R.id.text).setTextColor(ContextCompat.getColor(applicationContext,R.color.tabActiveColor))
        selectedView.findViewById<ImageView>(R.id.icon).setColorFilter(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
        adView!!.visibility = View.GONE
        // The margin only needs resetting when showBanner could have set it, which happens only
        // while bannerVisible is true.
        if (bannerVisible) {
            val params: ConstraintLayout.LayoutParams = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = params
        }
        if(menu!=null) {
            val favoritesItem: MenuItem = menu!!.getItem(0)
            favoritesItem.isVisible = true
        }
    }

    /**
     * Does nothing until a banner has loaded; then it makes it visible and lifts the tabs by
     * adHeight, e.g. a 150 px banner gives the tabs a 150 px bottom margin.
     */
    private fun showBanner(){
        if (bannerVisible) {
            adView!!.visibility = View.VISIBLE
            val params: ConstraintLayout.LayoutParams = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, adHeight)
            tabLayout!!.layoutParams = params
        }
    }

    /**
     * Persists the ad-free flag first, then removes the banner and its margin; clearing
     * bannerVisible makes every later showBanner call a no-op.
     */
    private fun disableAds(){
        val editor = premiumPrefs!!.edit()
        editor.putString(adsRemovedKey, "1")
        editor.apply()
        adView!!.visibility = View.GONE
        adView!!.destroy()
        val params: ConstraintLayout.LayoutParams = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        tabLayout!!.layoutParams = params
        bannerVisible = false
    }

    // Диалог с просьбой оценить приложение
    private fun setupRateDialog(){
        // The prompt becomes due after 2 days since install and 5 launches, and after Later it
        // waits 2 more days; monitor() counts this launch, and onBackPressed shows the prompt when
        // it is due.
        AppRate
                .with(this)
                .setInstallDays(2)
                .setLaunchTimes(5)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setCancelable(false)
                .setTextRateNow(R.string.rateNow) // меняем текст на нужный нам
                .setTextLater(R.string.rateLater) // меняем текст на нужный нам
                .setTextNever(R.string.rateNever) // меняем текст на нужный нам
                .setOnClickButtonListener(RateLogger)
                .monitor()
    }

    /**
     * Synchronously reads the cached in-app purchases from a connected billingClient and returns
     * an empty list when the result carries none.
     */
    private fun loadPurchases(): List<Purchase> {
        var purchases: List<Purchase> = java.util.ArrayList()
        val purchasesResult = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchasesResult.purchasesList != null) {
            purchases = purchasesResult.purchasesList
        }
        return purchases
    }

    /**
     * Asks asynchronously for the details of the single no-ads product and caches every returned
     * entry by sku; a non-OK response leaves the map unchanged.
     */
    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
        val skuList: MutableList<String> = java.util.ArrayList()
        skuList.add(noAdsSku)
        params.setSkusList(skuList)
        params.setType(BillingClient.SkuType.INAPP)
        billingClient!!.querySkuDetailsAsync(params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            for (s in skuDetailsList!!) {
                                skuDetailsMap[s.sku] = s
                            }
                        }
                    }
                }
        )
    }


    /**
     * The mailto: data limits the chooser to email apps; the address travels in EXTRA_EMAIL as an
     * array and the app name as the subject.
     */
    private fun sendFeedbackEmail() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "text/plain"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        try {
            startActivity(
                    Intent.createChooser(
                            emailIntent,
                            getText(R.string.sendMail)
                    )
            )
        } catch (ex: ActivityNotFoundException) {
            showSnackbar("There are no email clients installed.")
        }
    }

    /**
     * Creates the client with a purchase-update listener and then connects; the listener after a
     * purchase and the setup callback run the same check: disable ads when the no-ads sku is
     * owned, otherwise clear the flag and set up a banner.
     */
    private fun setupBillingClient(){
        billingClient=BillingClient.newBuilder(this)
                .setListener{responseCode, purchases ->
                    if(responseCode==BillingClient.BillingResponse.OK){
                        // A null list is ignored; otherwise the purchases are reread from the
                        // client rather than taken from this callback's list.
                        if (purchases != null) {
                            querySkuDetails()
                            this.purchases = loadPurchases()
                            var isSUbscribeActive = false
                            for (p in this.purchases!!.indices) {
                                val i = this.purchases!![p].sku
                                if (TextUtils.equals(noAdsSku, i)) {
                                    disableAds()
                                    isSUbscribeActive = true
                                }
                            }
                            // No owned no-ads sku was found, so a flag left from an earlier check
                            // is cleared before a banner is set up.
                            if (!isSUbscribeActive){
                                val editor = premiumPrefs!!.edit()
                                editor.putString(adsRemovedKey, "")
                                editor.apply()
                                setupBanner()
                            }
                        }
                    }
                }
                .build()

        // Setup reports back asynchronously; the purchase check below runs only after an OK
        // result.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    querySkuDetails()
                    purchases = loadPurchases()
                    var isRemoved = false
                    for (p in purchases!!.indices) {
                        val i = purchases!![p].sku
                        if (TextUtils.equals(noAdsSku, i)) {
                            disableAds()
                            isRemoved = true
                        }
                    }
                    // Same reset as in the purchase listener: without the no-ads sku the flag
                    // becomes "" and a banner is set up.
                    if (!isRemoved){
                        val editor = premiumPrefs!!.edit()
                        editor.putString(adsRemovedKey, "")
                        editor.apply()
                        setupBanner()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Prepares the auth listener that onStart registers; on every auth change it swaps the
     * favorites listener to the current user's Favorites/<uid> node, or leaves none when signed
     * out.
     */
    private fun setupFirebase(){
        firebaseAuth = FirebaseAuth.getInstance()
        favoritesPrefs = getSharedPreferences(favoritesPrefsName,0)
        val database = FirebaseDatabase.getInstance().reference
        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            currentUser = firebaseAuth.currentUser
            // Каждый запуск активности снова вызывает этот обработчик: прежний слушатель убираем
            favoritesListener?.let { favoritesRef!!.removeEventListener(it) }
            favoritesListener = null
            if (currentUser!= null){
                val userFavoritesRef = database.child("Favorites").
                                        child(currentUser!!.uid)

                // keepSynced keeps a local copy of this node up to date, so the listener can get
                // data from cache while offline.
                userFavoritesRef.keepSynced(true)
                // Kept so the listener can later be removed from the same node it was added to.
                favoritesRef = userFavoritesRef
                favoritesListener = userFavoritesRef.addValueEventListener(object : ValueEventListener {
                    // A non-empty server value wins and overwrites the local string; when the
                    // server value is null or empty and a local string exists, the local one is
                    // uploaded, which fires onDataChange again with that value and writes it back
                    // locally.
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.value != null){
                            if (snapshot.value!!.toString().isNotEmpty() ){
                                val favoritesNumbers = snapshot.value!!.toString()
                                val editor = favoritesPrefs!!.edit()
                                editor.putString(favoritesKey, favoritesNumbers)
                                editor.apply()
                            }else if (favoritesPrefs!!.contains(favoritesKey)){
                                val favoritesNumbers = favoritesPrefs!!.getString(favoritesKey, "")
                                userFavoritesRef.setValue(favoritesNumbers)
                            }

                        }else if (favoritesPrefs!!.contains(favoritesKey)){
                            val favoritesNumbers = favoritesPrefs!!.getString(favoritesKey, "")
                            userFavoritesRef.setValue(favoritesNumbers)
                        }
                    }

                    // Cancellation leaves the local favorites string as it is.
                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
            }

        }
    }

    /**
     * Creates five tabs with custom icon-and-label views, commits the home fragment and installs
     * the listener that swaps fragments in R.id.container; positions are 0 home, 1 favorites, 2
     * search, 3 cart, 4 profile.
     */
    private fun setupTabs(){

        // onCreate already assigned the same view; both assignments point at R.id.tabs.
        tabLayout = findViewById(R.id.tabs)
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        var imageView: ImageView
        var textView: TextView
        lateinit var customTabFourthFragment: View
        var tab: TabLayout.Tab

        val customTabFirstFragment = View.inflate(context, R.layout.custom_tab, null)
        customTabFirstFragment.findViewById<TextView>(R.id.text).setText(R.string.textHome)
        textView = customTabFirstFragment.findViewById(R.id.text)
        // Only the first tab starts in the active color, matching the home fragment committed at
        // the end of this method.
        textView.setTextColor(ContextCompat.getColor(applicationContext,R.color.tabActiveColor))
        imageView = customTabFirstFragment.findViewById(R.id.icon)
        Glide.with(context!!).load("1")
                .apply(RequestOptions().circleCrop().placeholder(R.drawable.ic_home_tabbar).centerCrop().diskCacheStrategy(
                        DiskCacheStrategy.ALL)).into(imageView)
        // The tint is set on the ImageView itself, so it applies to the placeholder and to any
        // image Glide later puts into the view.
        imageView.setColorFilter(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
        // первая вкладка (item) - главная
        tab = tabLayout!!.getTabAt(0)!!
        tab.setCustomView(customTabFirstFragment)

        // вторая вкладка (item) - мои избранные
        val customTabSecondFragment = View.inflate(context, R.layout.custom_tab, null)
        customTabSecondFragment.findViewById<TextView>(R.id.text).setText(R.string.textFavMain)
        textView = customTabSecondFragment.findViewById(R.id.text)
        imageView = customTabSecondFragment.findViewById(R.id.icon)
        Glide.with(context!!).load("1")
                .apply(RequestOptions().circleCrop().placeholder(R.drawable.ic_favorites_tabbar).centerCrop().diskCacheStrategy(
                        DiskCacheStrategy.ALL)).into(imageView)
        imageView.setColorFilter(ContextCompat.getColor(applicationContext, R.color.text87))
        tab = tabLayout!!.getTabAt(1)!!
        tab.setCustomView(customTabSecondFragment)

        val customTabThirdFragment = View.inflate(context, R.layout.custom_tab, null)
        customTabThirdFragment.findViewById<TextView>(R.id.text).setText(R.string.titleSearch)
        textView = customTabThirdFragment.findViewById(R.id.text)
        imageView = customTabThirdFragment.findViewById(R.id.icon)
        Glide.with(context!!).load("1")
                .apply(RequestOptions().placeholder(R.drawable.ic_search_tabbar).centerCrop().circleCrop().diskCacheStrategy(
                        DiskCacheStrategy.ALL)).into(imageView)
        imageView.setColorFilter(ContextCompat.getColor(applicationContext, R.color.text87))
        tab = tabLayout!!.getTabAt(2)!!
        tab.setCustomView(customTabThirdFragment)

        customTabFourthFragment = View.inflate(context, R.layout.custom_tab, null)
        customTabFourthFragment.findViewById<TextView>(R.id.text).setText(R.string.textCart)
        textView = customTabFourthFragment.findViewById(R.id.text)
        imageView = customTabFourthFragment.findViewById(R.id.icon)
        Glide.with(context!!).load("1")
                .apply(RequestOptions().circleCrop().placeholder(R.drawable.ic_shopping_tabbar).centerCrop().diskCacheStrategy(
                        DiskCacheStrategy.ALL)).into(imageView)
        imageView.setColorFilter(ContextCompat.getColor(applicationContext, R.color.text87))
        tab = tabLayout!!.getTabAt(3)!!
        tab.setCustomView(customTabFourthFragment)

        val customTabFifthFragment = View.inflate(context, R.layout.custom_tab, null)
        customTabFifthFragment.findViewById<TextView>(R.id.text).setText(R.string.textProfile)
        textView = customTabFifthFragment.findViewById(R.id.text)
        imageView = customTabFifthFragment.findViewById(R.id.icon)
        Glide.with(context!!).load("1")
                .apply(RequestOptions().circleCrop().placeholder(R.drawable.ic_profile_tabbar).centerCrop().diskCacheStrategy(
                        DiskCacheStrategy.ALL)).into(imageView)
        imageView.setColorFilter(ContextCompat.getColor(applicationContext, R.color.text87))
        tab = tabLayout!!.getTabAt(4)!!
        tab.setCustomView(customTabFifthFragment)
        val fragmentHome = HomeFragment()
        val tag = "home"
        val homeTransaction = supportFragmentManager.beginTransaction()
        homeTransaction.replace(R.id.container, fragmentHome, tag)
        // The home entry is on the back stack, so the stack never drops below one entry through
        // tab navigation; onBackPressed reads a count above 1 as another screen being open.
        homeTransaction.addToBackStack(tag)
        homeTransaction.commit()

        // Действия при изменении вкладки
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reused across callbacks; each selection of tabs 1 to 4 begins a fresh transaction
            // before using it.
            lateinit var transaction: FragmentTransaction
            var screensTag: String = ""
            var tabView: View? = null

            // Tabs 1 to 4 reuse a fragment already known under their tag or create one, replace
            // the container with it and push a back-stack entry named by the tag; tab 0 instead
            // returns to home.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        updateTabStyle(tab)
                        currentTab = 4
                        // With flags 0 this pops every entry above the one with identifier 0 and
                        // keeps that entry, which is the home transaction committed first in
                        // setupTabs.
                        supportFragmentManager.popBackStack(0, 0)
                    }
                    1 -> {
                        // Non-home screens show the banner if one has loaded; home hides it
                        // through updateTabStyle.
                        showBanner()
                        tabView = tab.customView
                        tabView!!.findViewById<TextView>(R.id.text).setTextColor(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        tabView!!.findViewById<ImageView>(R.id.icon).setColorFilter(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        currentTab = 4
                        screensTag = "favorites"
                        transaction =  supportFragmentManager.beginTransaction()
                        if (supportFragmentManager.findFragmentByTag(screensTag) == null) {
                            transaction.replace(R.id.container, FavoritesFragment(), screensTag)
                        } else {
                            transaction.replace(R.id.container, supportFragmentManager.findFragmentByTag(screensTag)!!)
                        }
                        transaction.addToBackStack(screensTag)
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        transaction.commit()
                    }
                    2 -> {
                        showBanner()
                        tabView = tab.customView
                        tabView!!.findViewById<TextView>(R.id.text).setTextColor(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        tabView!!.findViewById<ImageView>(R.id.icon).setColorFilter(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        screensTag = "search"
                        transaction =  supportFragmentManager.beginTransaction()
                        if (supportFragmentManager.findFragmentByTag(screensTag) == null) {
                            transaction.replace(R.id.container, SearchCategoryFragment(), screensTag)
                        } else {
                            transaction.replace(R.id.container, supportFragmentManager.findFragmentByTag(screensTag)!!)
                        }
                        transaction.addToBackStack(screensTag)
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        transaction.commit()
                    }
                    3 -> {
                        showBanner()
                        tabView = tab.customView
                        tabView!!.findViewById<TextView>(R.id.text).setTextColor(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        tabView!!.findViewById<ImageView>(R.id.icon).setColorFilter(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        screensTag = "cart"
                        transaction =  supportFragmentManager.beginTransaction()
                        if (supportFragmentManager.findFragmentByTag(screensTag) == null) {
                            transaction.replace(R.id.container, ShoppingFragment(), screensTag)
                        } else {
                            transaction.replace(R.id.container, supportFragmentManager.findFragmentByTag(screensTag)!!)
                        }
                        transaction.addToBackStack(screensTag)
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        transaction.commit()
                    }
                    4 -> {
                        showBanner()
                        tabView = tab.customView
                        tabView!!.findViewById<TextView>(R.id.text).setTextColor(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        tabView!!.findViewById<ImageView>(R.id.icon).setColorFilter(ContextCompat.getColor(applicationContext, R.color.tabActiveColor))
                        transaction =  supportFragmentManager.beginTransaction()
                        // The sign-in state is checked at selection time: registration when signed
                        // out, account when signed in.
                        if (firebaseAuth!!.currentUser == null) {
                            screensTag = "registration"
                            if (supportFragmentManager.findFragmentByTag(screensTag) == null) {
                                transaction.replace(R.id.container, RegistrationFragment(), screensTag)
                            } else {
                                transaction.replace(R.id.container, supportFragmentManager.findFragmentByTag(screensTag)!!)
                            }
                        } else {
                            screensTag = "account"
                            if (supportFragmentManager.findFragmentByTag(screensTag) == null) {
                                transaction.replace(R.id.container, AccountFragment(), screensTag)
                            } else {
                                transaction.replace(R.id.container, supportFragmentManager.findFragmentByTag(screensTag)!!)
                            }
                        }
                        transaction.addToBackStack(screensTag)
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        transaction.commit()
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            // Only reverts the colors; the newly selected tab's colors are set in onTabSelected.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val nonSelectedView = tab.customView
                nonSelectedView!!.findViewById<TextView>(R.id.text).setTextColor(ContextCompat.getColor(applicationContext,R.color.text87))
                nonSelectedView.findViewById<ImageView>(R.id.icon).setColorFilter(ContextCompat.getColor(applicationContext, R.color.text87))
            }

        })
    }
    /**
     * Needs mainLayout from activity_home; the snackbar is anchored to it.
     */
    private fun showSnackbar(text: String){
        val constraintLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        Snackbar.make(constraintLayout!!, text , Snackbar.LENGTH_SHORT).show()
    }
    /**
     * Offers two ways to remove ads: with radioChoosed checked it starts the purchase, otherwise
     * it loads a rewarded video unless a reward window is already running.
     */
    private fun showNoAdsDialog(){
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        // Window features must be requested before setContentView, which comes next; otherwise
        // Android throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_no_ads)
        dialog.setCancelable(true)

        val buttonCancel = dialog.findViewById<Button>(R.id.buttonCancel)
        val buttonOk = dialog.findViewById<Button>(R.id.buttonOk)
        val textTitle = dialog.findViewById<TextView>(R.id.textTitle)
        val radioChoosed = dialog.findViewById<RadioButton>(R.id.radioChoosed)
        val radioAll = dialog.findViewById<RadioButton>(R.id.radioAll)
        buttonCancel.setOnClickListener (DismissClickListener(dialog))
        buttonOk.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if(radioChoosed.isChecked){
                    launchBillingFlow(noAdsSku)
                }else{
                    if(!isRewardActive()){
                        showRewardAd()
                    }else{
                        showSnackbar(getText(R.string.alreadyHaveNoAds) as String)
                    }
                }
                // The dialog closes in every case; purchase and reward results arrive later in
                // their own listeners.
                dialog.dismiss()
            }

        })
        dialog.show()
    }
    /**
     * Ads count as removed when the premium flag is non-empty or, with an empty or missing flag,
     * when a reward window is active; e.g. flag "" and a reward 3 hours old gives true.
     */
    private fun isAdsRemoved():Boolean{
        var adsRemoved: String? = ""
        if (premiumPrefs!!.contains(adsRemovedKey))
            adsRemoved = premiumPrefs!!.getString(adsRemovedKey, "")
        if (adsRemoved != null && adsRemoved.isEmpty()) {
            if(isRewardActive()){
                adsRemoved = "1"
            }
        }
        return adsRemoved!!.isNotEmpty()
    }
    /**
     * Rereads the reward preference each call and treats a missing value or one of length 0 or 1
     * as inactive; with stored time T it returns true while now - T < 86,400,000 ms, so a reward
     * 23 hours old is active and one 25 hours old is not.
     */
    private fun isRewardActive():Boolean{
        val now = System.currentTimeMillis()
        rewardPrefs = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
        var rewardTimeStr: String? = ""
        if (rewardPrefs!!.contains(rewardTimeKey))
            rewardTimeStr = rewardPrefs!!.getString(rewardTimeKey, "")

        return if(rewardTimeStr!!.length > 1) {
            val rewardTime = rewardTimeStr.toLong()
            val rewardDiff = now - rewardTime
            rewardDiff < TimeUnit.DAYS.toMillis(1L)
        }else{
            false
        }
    }
    /**
     * Order matters: context, prefs and tabLayout must be set before the setup calls that
     * dereference them, and setupTabs must run before the shortcut tab selection so its listener
     * opens the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        MobileAds.initialize(this)
        MobileAds.setAppVolume(0.5f)
        context = this
        firebaseAnalytics = Firebase.analytics

        // Must run before the recipe-link lookup below and before anything reads
        // HomeActivity.recipes.
        setRecipes(RecipeLoader(context!!).load())
        // setupBillingClient and setupBanner read and write this file, so it has to be opened
        // first.
        premiumPrefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)
        favoritesPrefs =getSharedPreferences(favoritesPrefsName, Context.MODE_PRIVATE)

        setupBillingClient()
        setupBanner()
        // The activity is registered as listener before any load, so every load result reaches the
        // callbacks below.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedAd!!.setRewardedVideoAdListener(this@HomeActivity)
        // Set before setupTabs so showBanner and updateTabStyle, which dereference it, have the
        // tabs available.
        tabLayout = findViewById(R.id.tabs)
        setupTabs()
        setupRateDialog()
        setupFirebase()
        setupDrawer()
        // Selecting the tab goes through the tab listener, which opens the favorites or cart
        // fragment on top of home.
        if(favoritesAction==intent.action){
            fromShortcut = true
            tabLayout!!.getTabAt(1)!!.select()
        }else if (cartAction==intent.action){
            fromShortcut = true
            tabLayout!!.getTabAt(3)!!.select()
        }
        // Проверяем, есть ли ссылка на открытие рецепта
        var openRecipeNumber = ""


        if (intent.getStringExtra("numOpenRecipe") != null){
            openRecipeNumber =  intent.getStringExtra("numOpenRecipe")!!

        }

        if (openRecipeNumber.isNotEmpty()){
            // The first character is replaced by 0, e.g. "4217" becomes "0217"; in a language
            // outside the list both "0217" and a recipe number 217 then normalize to "555217" and
            // match.
            openRecipeNumber = openRecipeNumber.replaceRange(0, 1, "0").toString()

            for(i in recipes!!.indices) {
                var number = recipes!![i].number.toString()
                number = normalizeNumber(number)

                if(number == normalizeNumber(openRecipeNumber)){
                    // Every matching recipe is opened, each using its numArray as the index into
                    // recipes that openRecipe expects.
                    openRecipe(recipes!![i].numArray)
                }
            }
        }


    }

    /**
     * Back closes the drawer first, then walks back to home, and only on home does a second press
     * within 2 seconds leave the app.
     */
    override fun onBackPressed() {
        if (drawer!=null){
            if (drawer!!.isDrawerOpen){
                drawer!!.closeDrawer()
                return
            }
        }
        val fm = supportFragmentManager
        // More than one entry means a screen beyond the initial home entry is stacked.
        if (fm.backStackEntryCount > 1) {
            // Selecting tab 0 lets its listener pop back to home in one step instead of one screen
            // at a time.
            if (!tabLayout!!.getTabAt(0)!!.isSelected) {
                tabLayout!!.getTabAt(0)!!.select()
            } else {
                fm.popBackStack()
                updateTabStyle(tabLayout!!.getTabAt(0)!!)
            }
        } else {
            // E.g. a press at 10,000 ms followed by one at 11,500 ms exits, because 10,000 + 2000
            // > 11,500; a second press at 12,500 ms only shows the hint again.
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                // When the rate prompt is due it is shown instead of exiting, so the app stays
                // open.
                if (!AppRate.showRateDialogIfMeetsConditions(this)) {
                    finish()
                    super.onBackPressed()
                }
            } else {
                showSnackbar(getText(R.string.tap_agan) as String)
            }
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    /**
     * Releases everything the activity holds outside itself: the billing connection, the banner,
     * the favorites database listener and the static tabs reference.
     */
    override fun onDestroy() {
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
        // Уничтожение рекламы перед закрытием активности.
        if (adView != null) {
            adView!!.destroy()
        }
        favoritesListener?.let { favoritesRef!!.removeEventListener(it) }
        // Статическое поле не должно держать вкладки (и с ними активность) после закрытия
        if (tabLayout === findViewById<TabLayout>(R.id.tabs)) tabLayout = null
        super.onDestroy()
    }

    override fun onPause() {
        // Приостановка рекламы.
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    /**
     * Purchases are reread on each resume so the purchases field reflects ownership changes made
     * while the activity was in the background.
     */
    override fun onResume() {
        super.onResume()
        // Возобновление рекламы.
        if (adView != null) {
            adView!!.resume()
        }
        if (billingClient != null) {
            purchases = loadPurchases()
        }
    }

    override fun onStart() {
        super.onStart()
        if (firebaseAuth!=null)
            // Registering fires the listener once, so favorites syncing is restarted on every
            // start.
            firebaseAuth!!.addAuthStateListener(authListener!!) //подключаем авторизацию на запуске активности

    }

    override fun onStop() {
        super.onStop()
        if (authListener!=null)
            // Pairs with onStart; the favorites value listener itself stays attached until the
            // next auth callback or onDestroy.
            firebaseAuth!!.removeAuthStateListener(authListener!!) //убираем авторизацию при остановке активности
    }

    /**
     * Failure, open, close and progress events need no handling; the dialog was already dismissed
     * when loading began.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}

    override fun onRewardedVideoAdClosed() {}

    override fun onRewardedVideoAdLeftApplication() {}

    override fun onRewardedVideoAdOpened() {}

    override fun onRewardedVideoCompleted() {}

    override fun onRewardedVideoStarted() {}

    /**
     * Shows the video as soon as the load requested by showRewardAd finishes.
     */
    override fun onRewardedVideoAdLoaded() {
        rewardedAd!!.show()
    }

    override fun onRewarded(reward: RewardItem) {
        // Only the reward types coins and reward count; the current time starts the 24-hour window
        // isRewardActive checks, and the banner is removed as in disableAds but without touching
        // the premium flag.
        if(reward.type=="coins" ||reward.type=="reward") {
            val now = System.currentTimeMillis()
            rewardPrefs = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
            val editor = rewardPrefs!!.edit()
            editor.putString(rewardTimeKey, now.toString())
            editor.apply()
            adView!!.visibility = View.GONE
            adView!!.destroy()
            val params: ConstraintLayout.LayoutParams = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = params
            bannerVisible = false
            showSnackbar(getString(R.string.adsOff))

        }
    }

    /**
     * Pads the value to six characters and, for languages outside the list, may rewrite zeros, so
     * recipe numbers and link numbers compare in the same form.
     */
    fun normalizeNumber(value: String): String {
        val currentLocale = Locale.getDefault()
        val arrayLanguage = listOf("uk","ru", "kk", "az", "be")
        val language = currentLocale.language

        var num = value
        // Up to five zeros pad the string to six characters, e.g. "42" becomes "000042", while six
        // or more characters stay unchanged.
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        // Outside the listed languages a value without any 5 has every 0 turned into 5, e.g.
        // "000042" becomes "555542"; a value already containing 5 is left as it is.
        if (arrayLanguage.indexOf(language) < 0){
            if(!num.contains("5")) {
                num = num.replace("0".toRegex(), "5")
            }
        }
        return num

    }

    /**
     * Shows any loaded banner, requests a fresh ad unless ads are removed, and pushes the
     * new-recipes fragment under the back-stack name "new".
     */
    fun openNewRecipes(){
        showBanner()
        val adRequest = AdRequest.Builder()
                .build()
        if (!isAdsRemoved()) adView!!.loadAd(adRequest)
        val newRecipe = NewRecipesFragment()
        val tag = "new"
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, newRecipe, tag)
        transaction.addToBackStack(tag)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.commit()
    }
    /**
     * Same pattern as openNewRecipes; the back-stack name "categorylist" differs from the fragment
     * tag "list", and only the tag is what findFragmentByTag matches.
     */
    fun openCategoryList(){
        showBanner()
        val adRequest = AdRequest.Builder()
                .build()
        if (!isAdsRemoved()) adView!!.loadAd(adRequest)
        val categoryList = CategoryListFragment()
        val tag = "list"
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, categoryList, tag)
        transaction.addToBackStack("categorylist")
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.commit()
    }
    /**
     * Always opens the drawer; closing happens through item clicks and onBackPressed.
     */
    fun toggleDrawer(){
        drawer!!.openDrawer()
    }
    fun openAccount(){
        val mainIntent = Intent(this, AccountActivity::class.java)
        startActivity(mainIntent)
    }

    /**
     * Same pattern as openNewRecipes; the chosen category reaches CategoryRecipesFragment through
     * its arguments under "numCategory".
     */
    fun openCategory(numCategory: Int){
        showBanner()
        val adRequest = AdRequest.Builder()
                .build()
        if (!isAdsRemoved()) adView!!.loadAd(adRequest)
        val categoryFragment = CategoryRecipesFragment()
        val bundle = Bundle()
        bundle.putInt("numCategory", numCategory)
        categoryFragment.arguments = bundle
        val tag = "category"
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, categoryFragment, tag)
        transaction.addToBackStack("category")
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.commit()
    }
    /**
     * Sends a one-element list with the recipe at index numRecipe; an ArrayList goes through the
     * Serializable overload of putExtra, so Recipe values must be serializable.
     */
    fun openRecipe(numRecipe: Int){
        val mainIntent = Intent(this, RecipeActivity::class.java)
        val recipeList = ArrayList<Recipe>()
        recipeList.add(recipes!![numRecipe])
        mainIntent.putExtra("numRecipe", recipeList)
        startActivity(mainIntent)
    }
    /**
     * The category travels as a String under "numCategory", unlike openCategory, which passes an
     * Int in fragment arguments.
     */
    fun openSearch(category: String){
        val mainIntent = Intent(this, SearchActivity::class.java)
        mainIntent.putExtra("numCategory", category)
        startActivity(mainIntent)
    }
    /**
     * currentUser comes from the auth listener, so it is null while signed out and before the
     * first auth callback after onStart.
     */
    fun openSendRecipe(){
        if(currentUser!=null) {
            val mainIntent = Intent(this, SendRecipeActivity::class.java)
            startActivity(mainIntent)
        }else{
            showSnackbar(getString(R.string.signInToAdd))
        }
    }

}
