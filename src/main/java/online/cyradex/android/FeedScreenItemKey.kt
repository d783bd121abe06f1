package online.cyradex.android

/**
 * Returns null for every item, so list items have no explicit keys.
 */
internal val FeedScreenItemKey: (Any?) -> Nothing? = { null }
