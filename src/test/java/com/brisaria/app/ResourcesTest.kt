/*
 * Checks that the app's packaged resources match the ids committed in
 * src/main/java/com/brisaria/app/R.java. The test uses a plain Application, so none of the app's
 * own startup runs. One test reads the manifest's package and label, one compares every int field
 * in R.java with the compiled R classes, and one resolves a string, a plural, a font and a
 * drawable by their numeric ids.
 */
package com.brisaria.app

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.res.ResourcesCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun manifestIsReadAndCommittedIdsResolve() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.brisaria.app", app.packageName)
        // 0x7f1001e5 is string/brisaria_app_name in the committed R.java
        assertEquals("Brisaria", app.getString(0x7f1001e5))
        // The label the package manager reports from the manifest must equal the app name string.
        assertEquals(app.getString(R.string.brisaria_app_name), app.packageManager.getApplicationLabel(app.applicationInfo))
    }

    @Test
    fun everyCommittedIdKeepsItsValue() {
        var type = ""
        var checked = 0
        // The path is relative to the working directory of the test run. The current nested class
        // name is kept in type, so each "int name = value;" line is checked against the matching
        // R$type field through reflection.
        File("src/main/java/com/brisaria/app/R.java").forEachLine { line ->
            Regex("""class (\w+) \{""").find(line)?.let { type = it.groupValues[1] }
            Regex("""int (\w+) = (\d+);""").find(line)?.let {
                val (name, value) = it.destructured
                assertEquals("$type.$name", value.toInt(), Class.forName("com.brisaria.app.R$$type").getField(name).getInt(null))
                checked++
            }
        }
        // Exactly 720 int entries must be found, so a parse that misses lines fails here.
        assertEquals(720, checked)
    }

    @Test
    fun resourcesOfEachKindResolveByTheirCommittedIds() {
        val app = RuntimeEnvironment.getApplication()
        // string/app_version, plurals/images_saved_to_device, font/SourceSansPro_Regular, drawable/ic_brisaria
        assertEquals("Version 2.1", app.getString(2131755048, "2.1"))
        assertEquals("1 image saved to your device", app.resources.getQuantityString(2131689477, 1, 1))
        // Quantity 1 picks the singular form and 3 the plural; the last argument fills in the
        // number.
        assertEquals("3 images saved to your device", app.resources.getQuantityString(2131689477, 3, 3))
        assertNotNull(ResourcesCompat.getFont(app, 2131296265))
        val logo = app.getDrawable(2131230934) as BitmapDrawable
        // The pixel at (48, 48) of the logo bitmap must have this exact ARGB value.
        assertEquals(0xFF00897B.toInt(), logo.bitmap.getPixel(48, 48))
    }
}
