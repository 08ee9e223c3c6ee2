/*
 * Shows every review of one recipe in a list that follows the database. onCreate reads the recipe
 * id, sets up the toolbar and the adapter, and starts loadReviews only when the id is not empty.
 * The value listener rebuilds the shared reviews list on each change and tells the adapter. The
 * adapter reads the same list instance and binds each map by the four key fields. onDestroy
 * detaches the listener that loadReviews attached, so reviewsRef and reviewsListener have to be
 * set together.
 */
package com.seltaria.multicookerrecipes

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Every review of one recipe, read from <posts>/user-posts/<recipeId>. Opened from the recipe's
 * "read all" with the extras "numRecipe" (the six-digit recipe id) and "titleRecipe".
 */
class FeedbacksActivity : AppCompatActivity() {

    private var recipeId = ""
    /**
     * The adapter holds this same instance, so clearing and refilling it, followed by
     * notifyDataSetChanged, updates the rows without creating a new adapter.
     */
    private val reviews = ArrayList<HashMap<String, String>>()
    private var adapter: FeedbacksAdapter? = null
    private var reviewsRef: DatabaseReference? = null
    private var reviewsListener: ValueEventListener? = null
    /**
     * The four keys are shared by the listener that writes each row map and by onBindViewHolder
     * that reads it.
     */
    private val nameKey = "AUTHOR"
    private val bodyKey = "BODY"
    private val ratingKey = "STARS"
    private val imageKey = "PHOTO"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbacks)

        // A missing extra becomes "", and onCreate then skips loading, so the list stays empty.
        recipeId = intent.getStringExtra("numRecipe") ?: ""

        setupToolbar(intent.getStringExtra("titleRecipe") ?: "")

        val recyclerView = findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FeedbacksAdapter(reviews)
        recyclerView.adapter = adapter

        if (recipeId.isNotEmpty()) loadReviews()
    }

    override fun onDestroy() {
        // reviewsListener is non-null only after loadReviews has set reviewsRef, so the !! holds.
        // Removing the listener stops later changes from touching the adapter after destroy.
        reviewsListener?.let { reviewsRef!!.removeEventListener(it) }
        super.onDestroy()
    }

    private fun setupToolbar(title: String) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = title
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * The list is rebuilt on every change under the recipe's node, one row per child review.
     */
    private fun loadReviews() {
        reviewsRef = FirebaseDatabase.getInstance().reference
            .child(getString(R.string.name_database_posts))
            .child("user-posts")
            .child(recipeId)
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The list is cleared first because each snapshot holds all reviews, not only the
                // changed one; without it, rows would repeat on every change.
                reviews.clear()
                for (child in dataSnapshot.children) {
                    // Children whose value is not a map, such as a bare number or string, are
                    // skipped and produce no row.
                    val value = child.value as? Map<*, *> ?: continue
                    val review = HashMap<String, String>()
                    review[nameKey] = value["author"]?.toString() ?: ""
                    review[bodyKey] = value["body"]?.toString() ?: ""
                    // A review without starCount shows "0"; the other fields fall back to "".
                    review[ratingKey] = value["starCount"]?.toString() ?: "0"
                    review[imageKey] = value["photoUser"]?.toString() ?: ""
                    reviews.add(review)
                }
                adapter!!.notifyDataSetChanged()
            }

            // Errors are ignored, so the list keeps whatever it last showed.
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        reviewsRef!!.addValueEventListener(listener)
        // The listener is stored only after it is attached, for onDestroy to remove it.
        reviewsListener = listener
    }

    /**
     * An inner class, so that binding can read the activity's key fields and use the activity as
     * Glide's and ContextCompat's context.
     */
    inner class FeedbacksAdapter(private val items: ArrayList<HashMap<String, String>>) :
        RecyclerView.Adapter<FeedbacksAdapter.FeedbackViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedbackViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_for_feedback_recipe, parent, false)
            return FeedbackViewHolder(view)
        }

        override fun onBindViewHolder(holder: FeedbackViewHolder, position: Int) {
            val review = items[position]
            holder.nameText.text = review[nameKey]
            holder.reviewText.text = review[bodyKey]
            holder.markText.text = review[ratingKey]
            // The avatar is loaded as a circle with no fade. It skips the memory cache and keeps
            // only the source data on disk, and empty_avatar shows as the placeholder.
            Glide.with(this@FeedbacksActivity).load(review[imageKey])
                .apply(
                    RequestOptions().placeholder(
                        ContextCompat.getDrawable(this@FeedbacksActivity, R.drawable.empty_avatar)
                    ).circleCrop().dontAnimate().skipMemoryCache(true).diskCacheStrategy(
                        DiskCacheStrategy.DATA
                    )
                )
                .into(holder.photoImage)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The four views are found once per holder and reused each time the holder is rebound.
         */
        inner class FeedbackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameText: TextView = itemView.findViewById(R.id.textName)
            val reviewText: TextView = itemView.findViewById(R.id.textReview)
            val markText: TextView = itemView.findViewById(R.id.textMark)
            val photoImage: ImageView = itemView.findViewById(R.id.photoUser)
        }
    }
}
