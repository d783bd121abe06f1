package online.cyradex.android

import org.json.JSONObject

/** Sends a follow for the post through the feed controller. */
suspend fun followPost(feed: FeedController, post: JSONObject) {
    // The post's JSON object goes to the controller unchanged.
    feed.follow(post)
}
