package online.cyradex.android

// Default content type for list items: always null.
internal object NullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
