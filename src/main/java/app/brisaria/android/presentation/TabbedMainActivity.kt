/*
 * Sets up the main activity. It configures edge-to-edge system bars and a splash screen that stays
 * up while the view model reports it is showing, then builds a Compose tree whose navigation
 * controller receives each new intent as a deep link. Bar icon colours follow isDarkModeOn, which
 * reads the selected theme and, for the system default, the configuration's night bits. A
 * coroutine re-applies showSystemUI on each theme emission until onDestroy cancels it. Other code
 * can register callbacks that run in onUserLeaveHint, and picture-in-picture hooks run in onStart
 * and onStop.
 */
package app.brisaria.android.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.theme.BrisariaTheme
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl
import app.brisaria.android.presentation.common.onStartPictureInPicture
import app.brisaria.android.presentation.common.onStopPictureInPicture
import app.brisaria.android.presentation.common.startup.UploadOnAppStartupHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TabbedMainActivity : FragmentActivity() {
    private val viewModel by viewModels<MainViewModel>()
    /**
     * Callbacks run in insertion order from onUserLeaveHint and duplicates are kept. Removal
     * matches by reference, so callers must pass the same lambda instance they added. A callback
     * must not add or remove listeners while the list is being iterated.
     */
    private val onUserLeaveHintListenerList: ArrayList<() -> Unit> = ArrayList()
    /**
     * Kept only so onDestroy can cancel the theme collector started in initSystemUi.
     */
    private var themeJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UploadOnAppStartupHandler.initialize(intent)
        initNewNavigationFlow()
    }

    private fun initNewNavigationFlow() {
        // A NullPointerException from window setup is logged and swallowed, so the splash screen
        // and content are still installed.
        try {
            initSystemUi()
        } catch (e: NullPointerException) {
            BrisariaLogger.w(TAG, "initSystemUi crashed ${e.message}")
        }
        val splashScreen = installSplashScreen()
        // The splash stays on screen for as long as the view model's flag is true.
        splashScreen.setKeepOnScreenCondition { viewModel.isSplashShowing.value }
        setContent {
            BrisariaTheme {
                val navHostController = rememberNavController()
                // forward new intents to the navigation controller as deep links
                DisposableEffect(Unit) {
                    // Keyed on Unit, this listener is registered once when the composition enters
                    // and removed in onDispose, so a disposed controller gets no intents. A
                    // NullPointerException from handleDeepLink is logged instead of crashing.
                    val listener = Consumer<Intent> { intent ->
                        try {
                            navHostController.handleDeepLink(intent)
                        } catch (e: NullPointerException) {
                            BrisariaLogger.i(TAG, "HandleDeepLink ${e.message}")
                        }
                    }
                    addOnNewIntentListener(listener)
                    onDispose {
                        removeOnNewIntentListener(listener)
                    }
                }
                BrisariaApp(viewModel, navHostController)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        onStartPictureInPicture(this)
        BrisariaLogger.d(TAG, "Main Activity onStart")
    }

    override fun onStop() {
        BrisariaLogger.d(TAG, "Main Activity onStop")
        onStopPictureInPicture(this)
        super.onStop()
    }

    override fun onDestroy() {
        themeJob?.cancel()
        themeJob = null
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        BrisariaLogger.d(TAG, "onUserLeaveHint")
        onUserLeaveHintListenerList.forEach {
            it()
        }
        super.onUserLeaveHint()
    }

    fun addOnUserLeaveHintListener(listener: () -> Unit) {
        onUserLeaveHintListenerList.add(listener)
    }

    fun removeOnUserLeaveHintListener(listener: () -> Unit) {
        onUserLeaveHintListenerList.remove(listener)
    }

    private fun initSystemUi() {
        // enable edge to edge
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) {
                isDarkModeOn()
            })
        actionBar?.hide()

        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30, hence the guard; with it,
        // content may draw into the cutout in every orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.attributes?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The attributes are read, changed and assigned back, because the window applies
        // layout-parameter changes on assignment. Seamless rotation needs API 26, so older devices
        // fall back to jump-cut.
        val layout = window.attributes
        layout.rotationAnimation =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LayoutParams.ROTATION_ANIMATION_SEAMLESS
            else LayoutParams.ROTATION_ANIMATION_JUMPCUT
        window.attributes = layout

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Each theme emission re-runs showSystemUI, which recomputes bar icon contrast from
        // isDarkModeOn; collectLatest drops an unfinished update when a newer theme arrives.
        themeJob = BrisariaApplication.applicationScope.launch {
            ThemeControllerImpl.getInstance().selectedTheme.collectLatest {
                showSystemUI()
            }
        }
    }


    companion object {
        private const val TAG = "TabbedMainActivity"
    }
}

/** Hide the navigation bars.
 * @param forceWhiteStatusBarText when true, the status and navigation bar content is drawn light regardless of the
 * selected theme, so only use it where the bars are always on a dark background.
 */
@Suppress("DEPRECATION")
fun Activity.hideSystemUI(forceWhiteStatusBarText: Boolean = false) {
        // With forceWhiteStatusBarText true, both flags become false and the icons are light;
        // otherwise the icons are dark exactly when the theme is not dark.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = if (forceWhiteStatusBarText) false else !isDarkModeOn()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =if (forceWhiteStatusBarText) false else !isDarkModeOn()
        // Only the navigation bars are hidden; a swipe brings them back temporarily and they hide
        // again afterwards.
        WindowInsetsControllerCompat(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.navigationBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
}

@Suppress("DEPRECATION")
fun Activity.showSystemUI() {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !isDarkModeOn()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =!isDarkModeOn()
        // systemBars covers both status and navigation bars, which undoes hideSystemUI.
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
}



/**
 * Example: with SYSTEM_DEFAULT and uiMode set to UI_MODE_NIGHT_YES or'd with UI_MODE_TYPE_NORMAL,
 * the mask keeps only the night bits, which equal NIGHT_YES, so the result is true. DARK and LIGHT
 * ignore the configuration.
 */
fun Context.isDarkModeOn() = when (ThemeControllerImpl.getInstance().selectedTheme.value) {
    BrisariaTheme.SYSTEM_DEFAULT -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    BrisariaTheme.DARK -> true
    BrisariaTheme.LIGHT -> false
}
