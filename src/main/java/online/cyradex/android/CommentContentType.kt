package online.cyradex.android

/**
 * Returns null for every comment, so all comments share one content type.
 */
internal val CommentContentType: (Any?) -> Nothing? = { null }
