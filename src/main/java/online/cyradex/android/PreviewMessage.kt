/*
 * File-private value holding a message's text, time and mine flag.
 */
package online.cyradex.android

private data class PreviewMessage(val text: String, val mine: Boolean, val time: String)
