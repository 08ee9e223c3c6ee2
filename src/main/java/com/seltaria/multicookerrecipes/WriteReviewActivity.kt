/*
 * Lets a user rate a recipe and write review text, filling both fields from that user's earlier
 * review when one is stored. The recipe id comes from the launching intent. loadUserReview
 * attaches a realtime listener on that recipe's user-posts node, and the listener copies the
 * matching entry's starCount and body into the rating bar and the text field. The rating bar keeps
 * stars current. The toolbar menu item checks the rating and length, then either sends a
 * signed-out user to registration or has writeReview store the review under two paths in one
 * multi-path update.
 */
package com.seltaria.multicookerrecipes

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar

class WriteReviewActivity : AppCompatActivity() {

    private lateinit var analytics: FirebaseAnalytics
    private var currentUser: FirebaseUser? = null
    private var databaseRef: DatabaseReference? = null
    private var userPostsRef: DatabaseReference? = null
    private var valueEventListener: ValueEventListener? = null

    /**
     * Defaults to 5 to match the rating bar's initial value. The rating listener and a loaded
     * earlier review both overwrite it.
     */
    private var stars: Float = 5f
    private lateinit var ratingBar: RatingBar
    private lateinit var reviewBody: TextInputEditText
    /**
     * Set once in onCreate from the "numRecipe" extra and used to build every database path here.
     */
    private var recipeId = ""


    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        //hide the keyboard
        if (currentFocus?.windowToken != null) inputMethodManager.hideSoftInputFromWindow(
            currentFocus!!.windowToken,
            0
        )
    }

    /**
     * Called from both onCreate and onResume. Each call first removes the listener an earlier call
     * left, then stores a new one in valueEventListener, which is the one onStop removes.
     */
    private fun loadUserReview() {
        if (userPostsRef != null && valueEventListener != null){ userPostsRef!!.removeEventListener(valueEventListener!!)}
        analytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()
        params.putString("full_text", "feeds screen")
        analytics.logEvent("feeds_screen", params)

        val database = FirebaseDatabase.getInstance()
        databaseRef = database.reference
        // The path is <posts node>/user-posts/<recipeId>, where writeReview stores each user's
        // review under their uid.
        userPostsRef = databaseRef!!.child(getText(R.string.name_database_posts).toString())
            .child("user-posts").child(recipeId)
        // keepSynced keeps this node's local copy current, so the form can fill from cached data
        // quickly.
        userPostsRef!!.keepSynced(true)
        val mAuth = FirebaseAuth.getInstance()
        currentUser = mAuth.currentUser

        FirebaseAuth.getInstance()

        valueEventListener =  object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each child is one user's review map. With two reviewers, countReviews is 2 and
                // the loop checks both entries for the current uid.
                val countReviews = dataSnapshot.childrenCount.toInt()
                if (countReviews > 0) {
                    val objectMap = dataSnapshot.value as Map<String, Any>?
                    val objectMapValues = objectMap!!.values
                    val userObject: Array<Any> = objectMapValues.toTypedArray()
                    for (i in 0 until countReviews) {
                        if (currentUser != null) {
                            // Matches on the stored "uid" field inside each entry rather than on
                            // the child key.
                            if (currentUser!!.uid == (userObject[i] as HashMap<*, *>)["uid"].toString()) {
                                val starsLoc = (userObject[i] as HashMap<*, *>
                                        )["starCount"].toString().toFloat()
                                ratingBar.setStar(starsLoc)
                                // stars is updated too, so submitting without touching the bar
                                // resends the loaded rating.
                                stars = starsLoc
                                reviewBody.setText((userObject[i] as HashMap<*, *>)["body"].toString())
                            }
                        }
                    }
                }
            }
        }
        // The listener fires once with the current data and again on each change, so a review just
        // written here refills the form.
        userPostsRef!!.addValueEventListener(valueEventListener!!)
    }

    private fun showSnackbar(resultText: String) {
        hideKeyboard()
        // -1 is Snackbar.LENGTH_SHORT.
        Snackbar.make(findViewById<View>(R.id.mainLayout) as ConstraintLayout, resultText, -1)
            .show()
    }

    private fun writeReview(uid: String, name: String?, body: String, stars: Int, img: String,
                            created: Long) {

        val review = ReviewWrite(uid, name, body, stars, img, created)
        val reviewValues = review.toMap()
        val childUpdates = HashMap<String, Any>()
        // Both keys end in the user's uid, so each user has one review per recipe and a new submit
        // overwrites it. The short-user-posts entry keeps only the rating; for example, 4 stars
        // writes .../short-user-posts/<recipeId>/<uid>/starCount = 4.
        childUpdates[getText(R.string.name_database_posts).toString() + "/user-posts/" +  recipeId + "/" + uid] = reviewValues
        childUpdates[getText(R.string.name_database_posts).toString() + "/short-user-posts/" +  recipeId
                + "/" + uid + "/starCount"] = stars
        // updateChildren writes both paths in one multi-path update.
        databaseRef!!.updateChildren(childUpdates)
        // The snackbar shows as soon as the update is issued, without waiting for the write to
        // finish.
        showSnackbar(getText(R.string.textCommentWasSend) as String)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_review)


        // Throws if the launching intent has no "numRecipe" extra. It must run before
        // loadUserReview, which builds its path from recipeId.
        recipeId = intent.getStringExtra("numRecipe")!!

        loadUserReview()

        reviewBody = findViewById(R.id.textBody)

        ratingBar = findViewById(R.id.ratingBar)
        // The bar starts at 5, matching the stars default, until a loaded review or the user
        // changes it.
        ratingBar.setStar(5f)
        ratingBar.setOnRatingChangeListener(object: RatingBar.OnRatingChangeListener {
            override fun onRatingChange(ratingCount: Float) {
                stars = ratingCount
            }
        } )
        // start / toolbar things
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar

        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitle(R.string.textWriteReview)

        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        setSupportActionBar(toolbar)
        // The close icon in the navigation slot acts as back.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        //set toolbar things
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_account, menu)

        // Assumes the first item in menu_account is the submit action.
        val mnu1 = menu.getItem(0)
        val mi1 = SpannableString(getString(R.string.textReady))
        mi1.setSpan(TextAppearanceSpan(this, R.style.ItemMenuStyle), 0, mi1.length, 0)
        mnu1.setTitle(mi1)
        mnu1.setOnMenuItemClickListener {
            val mAuth = FirebaseAuth.getInstance()
            val currentUser = mAuth.currentUser
            // write a review
            val starsLoc: Int = stars.toInt()


            if (starsLoc > 0) {
                // Up to and including 500 characters is accepted.
                if (reviewBody.text.toString().length <= 500) {
                    val createdTime: Long = System.currentTimeMillis()
                    // A signed-out user is sent to registration, as the recipe's "write" does. A
                    // null photoUrl is sent as the text "null" by the string template.
                    if (currentUser == null) {
                        val intent = Intent(this, RegistrationActivity::class.java)
                        intent.putExtra("fromActivity", "Recipe")
                        startActivity(intent)
                    } else {
                        writeReview(currentUser.uid, currentUser.displayName,
                            reviewBody.text.toString(), starsLoc, "${currentUser.photoUrl}", createdTime)
                    }
                } else {
                    showSnackbar(getString(R.string.textToManyLetters))
                }
            } else {
                showSnackbar(getText(R.string.no_stars) as String)
            }
            // Runs on every path, including after a failed check.
            reviewBody.clearFocus()
            hideKeyboard()

            // Returning false leaves the click unconsumed, so the usual item-selected handling
            // still runs.
            false
        }
        // Returning true makes the menu show.
        return true
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the listener that onStop removed. On first launch it follows onCreate's
        // call, and loadUserReview first removes the listener that call added.
        loadUserReview()
    }

    override fun onStart() {
        super.onStart()
        val view = this.currentFocus
        // Hides the keyboard if a view already has focus when the activity becomes visible.
        if (view != null) {
            val method = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            method?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes the current listener so no updates reach the form while the activity is stopped.
        if (userPostsRef != null && valueEventListener != null){ userPostsRef!!.removeEventListener(valueEventListener!!)}
    }
}
