/*
 * Formats a count followed by the Russian noun form that its last two digits select.
 */
package online.cyradex.android

fun countedRussian(count: Long, one: String, few: String, many: String): String {
    // For 112, lastTwo is 12, which gives many; 21 gives one and 23 gives few; negative counts
    // leave negative remainders and always get many.
    val lastTwo = (count % 100).toInt()
    val word = when {
        // This check must run first, or 11–14 would match the one and few cases.
        lastTwo in 11..14 -> many
        lastTwo % 10 == 1 -> one
        lastTwo % 10 in 2..4 -> few
        else -> many
    }
    return "$count $word"
}
