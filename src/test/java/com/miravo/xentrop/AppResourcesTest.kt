/*
 * Runs under AppTestRunner but with a plain Application, and checks one string, style, xml and
 * drawable id against what the packaged resources hold.
 */
package com.miravo.xentrop

import android.app.Application
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The committed R ids resolve to the resources that aapt packed into the APK Robolectric loads. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class AppResourcesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun committedIdsResolveInThePackagedResources() {
        assertEquals("Xentrop", context.getString(R.string.app_name))
        // The replace makes the check hold whether the entry name comes back with dots or with the
        // underscores of the R field name.
        assertEquals("Theme.Xentrop.Splash", context.resources.getResourceEntryName(R.style.Theme_Xentrop_Splash).replace('_', '.'))
        assertEquals("file_paths", context.resources.getResourceEntryName(R.xml.file_paths))
        // decodeResource returns null when the data can't be decoded, so non-null means the id
        // leads to bitmap data.
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.ic_xentrop_large))
    }
}
