package online.cyradex.android

import org.json.JSONObject

/** Toggles the heart reaction: clears it when already set, otherwise sets it. */
suspend fun reactToPost(feed: FeedController, post: JSONObject) {
    // A missing or non-heart ownReaction sets heart; null tells the controller to clear it.
    val reaction = if (post.optString("ownReaction") == "heart") null else "heart"
    feed.react(post, reaction)
}
