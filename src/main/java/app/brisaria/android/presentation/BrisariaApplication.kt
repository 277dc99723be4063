package app.brisaria.android.presentation

import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.work.Configuration

import app.brisaria.android.common.BuildConfigProxy
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.logger.BrisariaLoggerHelper
import app.brisaria.android.common.sdk.BrisariaSdkInitializer
import app.brisaria.android.data.metaconfig.MetaConfig
import app.brisaria.android.data.metaconfig.MetaConfigFactory
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.cleaning.RemoveUnusedData
import app.brisaria.android.domain.controller.cleaning.RemoveUnusedImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl

import com.bumptech.glide.request.target.ViewTarget
import com.facebook.soloader.SoLoader
import com.mapbox.mapboxsdk.Mapbox
import com.brisaria.app.R

import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren

class BrisariaApplication : Application(), Configuration.Provider {

    private val cleaning: RemoveUnusedData = RemoveUnusedImpl()

    override fun onCreate() {
        super.onCreate()
        // Set these before any other initializer, because later code reads the lateinit properties
        // and would throw UninitializedPropertyAccessException if they were unset.
        BrisariaApplication.Companion.appContext = applicationContext
        BrisariaApplication.Companion.application = this
        // Init logger
        BrisariaLoggerHelper.initLoggers(true)

        // Init meta config file
        MetaConfigFactory.initConfig(appContext)

        // Init analytics
        AnalyticsManager.initAnalytics(this, !BuildConfigProxy.IS_APP_DEBUGGABLE)

        // Initialize SoLoader
        try {
            SoLoader.init(this, 0)
        } catch (e: IOException) {
            BrisariaLogger.i("SoLoader.init() failed", null)
            // A failed native library load stops startup instead of letting the app continue
            // without it.
            throw RuntimeException()
        }
        BrisariaSdkInitializer.initSdk(
            this,
            AnalyticsManager.analytics
        ) {
            // Captures go up as VRS files when the user or the remote config asks for it.
            !SettingsControllerImpl.getInstance().uploadVrs.value &&
                !MetaConfigFactory.getConfig().observeConfig(MetaConfig.Config.VRS_UPLOADING_ENABLED).value
        }
        // Glide stores its request under this key, which leaves the plain view tag free for app
        // use.
        ViewTarget.setTagId(R.id.glide_tag)
        Mapbox.getInstance(this, null)
        initRxErrorHandler()
        ProcessLifecycleOwner.get().lifecycle
            .addObserver(AppLifecycleListener())
        AuthenticationControllerImpl.initController(this)
        cleaning.migrateOldPreferences(this)
        cleaning.cleanSharedPreferences(this)
    }

    // WorkManager starts on first use with the default configuration, as the SDK's uploads need it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    private class AppLifecycleListener : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            AuthenticationControllerImpl.moveForeground()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this)
    }

    override fun onTerminate() {
        // Android does not call onTerminate on production devices, so this cancellation is not
        // guaranteed to run. Only the running work is cancelled: the scope is static, and a host
        // that creates the Application again in the same process (Robolectric, once per test)
        // launches into it again.
        applicationScope.coroutineContext.cancelChildren(CancellationException("MLY Application is begin closed by the OS"))
        super.onTerminate()
    }

    companion object {

        val applicationScope = MainScope()

        lateinit var appContext: Context

        lateinit var application: Application

        private fun initRxErrorHandler() {
            RxJavaPlugins.setErrorHandler { }
        }
    }
}
