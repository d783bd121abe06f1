package online.cyradex.android

import org.json.JSONObject

// Orders comments by their sequence number.
internal object CommentSeqComparator : Comparator<Any> {
  /**
   * Entries must be JSONObjects with a seq; equal seqs compare as 0.
   */
  override fun compare(a: Any, b: Any): Int =
    compareValues((a as JSONObject).getLong("seq"), (b as JSONObject).getLong("seq"))
}
