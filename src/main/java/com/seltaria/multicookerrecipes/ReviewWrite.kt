package com.seltaria.multicookerrecipes

/**
 * One review as WriteReviewActivity stores it under <posts>/user-posts/<recipeId>/<uid>. The keys
 * of toMap() are the ones RecipeActivity, FeedbacksActivity and WriteReviewActivity read back.
 */
class ReviewWrite(
    val uid: String,
    val author: String?,
    val body: String,
    val starCount: Int,
    val photoUser: String,
    val created: Long
) {

    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        result["uid"] = uid
        result["author"] = author
        result["body"] = body
        result["starCount"] = starCount
        result["photoUser"] = photoUser
        result["created"] = created
        return result
    }
}
