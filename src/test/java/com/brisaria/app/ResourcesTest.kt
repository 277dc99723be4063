package com.brisaria.app

import android.app.Application
import org.junit.Assert.assertEquals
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
        assertEquals(app.getString(R.string.brisaria_app_name), app.packageManager.getApplicationLabel(app.applicationInfo))
    }
}
