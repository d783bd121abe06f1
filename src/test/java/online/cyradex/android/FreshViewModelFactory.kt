package online.cyradex.android

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

// The view-model factory keeps the first test's Application in a static field; each test starts
// without it, or its activity would get view models over the previous test's data.
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
