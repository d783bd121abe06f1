package online.cyradex.android

import org.json.JSONObject

/** Saves the post through the feed controller. */
suspend fun savePost(feed: FeedController, post: JSONObject) {
    // No toggle here, unlike reactToPost; every call goes to feed.save.
    feed.save(post)
}
