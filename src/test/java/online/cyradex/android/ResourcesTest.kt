/*
 * Checks that the app's resource ids are fixed numbers: the app name string and the Cyradex theme
 * resolve at set ids. The application's theme is that style.
 */
package online.cyradex.android

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun fixedIdsResolve() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(0x7f0a0001, R.string.app_name)
        assertEquals("Cyradex", context.getString(0x7f0a0001))
        assertEquals("online.cyradex.android:style/Theme.Cyradex", context.resources.getResourceName(0x7f0b000a))
        assertEquals(R.style.Theme_Cyradex, context.applicationInfo.theme)
    }
}
