/*
 * Ends screen sharing by clearing the flag and calling promote on any service.
 */
package online.cyradex.android

internal fun CallRuntime.finishScreenShare() {
    sharing = false
    // Video falls back to false when there is no call state, and nothing is called without a
    // service.
    service?.promote(state.value?.video ?: false, false)
}
