/*
 * Lists four video presets, each pairing a display label with width, height and frame rate.
 */
package online.cyradex.android

enum class VideoProfile(val label: String, val width: Int, val height: Int, val fps: Int) {
    LOW("360p", 640, 360, 20),
    ECONOMY("480p", 854, 480, 24),
    HD("720p", 1_280, 720, 30),
    FULL_HD("1080p", 1_920, 1_080, 30),
}
