package online.cyradex.android

// Count updates are received but not acted on.
@Suppress("UnusedParameter")
suspend fun onCountChanged(count: Int) {}
