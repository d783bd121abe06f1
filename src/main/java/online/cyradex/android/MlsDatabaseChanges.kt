/*
 * Database writes committed with MLS state: records to set, message changes and record keys to
 * remove.
 */
package online.cyradex.android

data class MlsDatabaseChanges(
    val records: Map<String, String> = emptyMap(),
    val messages: List<MlsMessageChange> = emptyList(),
    val removeRecords: Set<String> = emptySet()
)
