package app.brisaria.android.presentation

import com.brisaria.sdk.BrisariaSdk
import com.facebook.soloader.SoLoader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BrisariaApplicationTest {
    // Robolectric's ApplicationInfo has no native library folder; SoLoader's test mode stands for it.
    @Before
    fun noNativeLibraryFolder() = SoLoader.setInTestMode()

    @Test
    fun manifestApplicationStartsTheSdk() {
        // Robolectric creates the Application the manifest names and runs its onCreate.
        val app = RuntimeEnvironment.getApplication()
        assertEquals(BrisariaApplication::class.java, app.javaClass)
        assertSame(app, BrisariaApplication.application)
        // The SDK's database that onCreate opened answers a query.
        val captures = runBlocking { BrisariaSdk.mlyCapturesDatabase.mlyCapturesDao().getCaptures() }
        assertEquals(0, captures.size)
    }
}
