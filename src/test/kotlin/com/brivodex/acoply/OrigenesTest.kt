/*
 * Checks under Robolectric that the origin rules accept only https with an exact host, and that
 * the test application has the expected package name and resolves its resources.
 */
package com.brivodex.acoply

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrigenesTest {
    @Test
    fun soloHttpsYHostsExactos() {
        assertTrue(Origenes.esDeAcoply("https", Origenes.HOST_APP))
        assertFalse(Origenes.esDeAcoply("http", Origenes.HOST_APP))
        // A subdomain of the app host is rejected, so the host must match whole and not by suffix.
        assertFalse(Origenes.esDeAcoply("https", "x." + Origenes.HOST_APP))
        assertTrue(Origenes.puedeNavegar("https", Origenes.HOST_MICROSOFT))
        // A null host never allows navigation, even over https.
        assertFalse(Origenes.puedeNavegar("https", null))
        val c = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("com.brivodex.acoply", c.packageName)
        // A nonzero color shows the resource resolved in the test runtime.
        assertTrue(c.getColor(R.color.neo_primary) != 0)
    }
}
