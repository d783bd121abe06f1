package online.cyradex.android

// Maps a list index to the key of the item at that position.
internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<ChatMessage>) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
