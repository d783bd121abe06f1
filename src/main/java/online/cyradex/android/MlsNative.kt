/*
 * Loads the cyradex_mls native library once and exposes its string-in, string-out execute call.
 */
package online.cyradex.android

object MlsNative {
    init {
        System.loadLibrary("cyradex_mls")
    }

    @JvmStatic external fun execute(input: String): String
}
