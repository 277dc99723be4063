/*
 * Hosts the app's single-activity shell. It holds a navigation host, an app bar, a four-button
 * bottom bar and a drawer, and it keeps their visibility, title, back arrow, orientation and
 * system-bar styling matched to whichever destination the NavController shows. Every navigation
 * request goes through navigateToBaseScreen or navigateTo, whether it comes from a button, a deep
 * link, a new intent, a login-state change or a profile lookup; these compare numeric orders from
 * idToOrder to pick the slide direction, and they pop back to the current bottom-bar root. The
 * destination-changed listener then calls presentScreen to restyle the chrome. onCreate must set
 * up pagerSwitchers, drawerHandler and navController before the click handlers and flow collectors
 * start, because those callbacks read all three.
 */
package app.brisaria.android.old.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.viewModels
import androidx.annotation.IdRes
import androidx.compose.ui.graphics.toArgb
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.splashscreen.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.common.android.view.keyboard.hideKeyboard
import app.brisaria.android.common.design.theme.colors.refColors
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.profile.ProfileController.ProfileResponse
import app.brisaria.android.domain.controller.web.UriParseController.Response
import app.brisaria.android.domain.model.feed.FeedItem
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.old.cards.CardItem
import app.brisaria.android.old.drawer.NavigationDrawerHandler
import app.brisaria.android.old.profile.BrisariaUserProfileFragment
import app.brisaria.android.old.tabs.ExploreFragment
import app.brisaria.android.old.tabs.BrisariaFragment
import app.brisaria.android.old.ui.AlertDialogFragment
import app.brisaria.android.old.ui.DialogListener
import app.brisaria.android.presentation.BaseScreen
import app.brisaria.android.presentation.MainViewModel
import app.brisaria.android.presentation.newByTemplate
import app.brisaria.android.presentation.camera.compose.NewCameraFragment
import app.brisaria.android.presentation.leaderboard.LeaderboardFragment
import com.google.android.material.snackbar.Snackbar
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.app.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Builds on RuntimePermissionsActivity. requestAllAppPermissions comes from it, and its
 * onPermissionsGranted callback is forwarded to the view model.
 */
class TabbedMainActivity : RuntimePermissionsActivity() {

    private lateinit var navController: NavController
    private var navHostFragment: NavHostFragment? = null

    /**
     * Filled by setupPagerButtons in position order, so index i holds the switcher for the
     * NavBarEnum entry with position i. A switcher showing child 1 marks the selected button, and
     * selectedBarIndex relies on that.
     */
    private lateinit var pagerSwitchers: List<ViewSwitcher>
    /**
     * selectNavBarIcon loops over these indices to address pagerSwitchers, so both lists must have
     * the same length.
     */
    private val pagerButtonsList = NavBarEnum.values()

    private val viewModel: MainViewModel by viewModels()

    /**
     * Destinations reached from the bottom bar. presentScreen shows both bars for them, and
     * navigateTo treats the first of these on the back stack as the root to pop back to.
     */
    private val bottomBarDestinations = arrayOf(
        R.id.explore_fragment,
        R.id.new_camera_fragment,
        R.id.sequences_fragment,
        R.id.profile_fragment
    )
    private val cameraDestination = R.id.new_camera_fragment
    /**
     * Full-screen settings destinations. presentScreen hides both bars and the drawer for them and
     * lets orientation follow the sensor.
     */
    private val settingsDestinations = arrayOf(
        R.id.settings_new_organizations_selection_fragment,
        R.id.settings_fragment,
        R.id.settings_blocked_addresses_fragment,
        R.id.settings_add_blocked_address_fragment,
        R.id.settings_map_style_selection_fragment,
        R.id.delete_account_fragment_overview,
        R.id.delete_account_fragment_details
    )
    /**
     * Screens shown before login. isPreLoginScreen checks these plus onboarding to decide whether
     * a login-state change should navigate away.
     */
    private val authenticationDestinations = arrayOf(
        R.id.authentication_selector_fragment,
        R.id.login_fragment,
        R.id.registration_fragment,
        R.id.forgot_password_fragment
    )
    /**
     * Each lazy lookup runs on first access, which has to happen after setContentView in onCreate.
     */
    private val appBarMenu: View by lazy { findViewById<View>(R.id.app_bar_context) }

    private val appBarBack: View by lazy { findViewById<View>(R.id.app_bar_back) }

    private val appBarTitle: TextView by lazy { findViewById<TextView>(R.id.app_bar_title) }

    private val appBar: View by lazy { findViewById<View>(R.id.app_bar) }

    private val navBar: View by lazy { findViewById<View>(R.id.navigation_bar) }

    private val appBarSearch: TextView by lazy { findViewById<TextView>(R.id.app_bar_search) }

    private val appBarLeaderboard: ImageView by lazy { findViewById<ImageView>(R.id.app_bar_leaderboard) }

    private val appBarSearchIcon: View by lazy { findViewById<View>(R.id.app_bar_search_icon) }

    private val container: View by lazy { findViewById(R.id.drawer_layout) }

    /**
     * Assigned in onCreate before the destination listener is added, because presentScreen and
     * presentLoginState call it.
     */
    lateinit var drawerHandler: NavigationDrawerHandler

    /**
     * Back-stack size above which the back arrow replaces the menu icon and back pops instead of
     * offering to leave. With 2 entries the menu shows and back asks to leave; with 3 the arrow
     * shows and back pops.
     */
    private val showBackArrowStackSize = 2

    /**
     * Starts three collectors. Each one restarts whenever the activity reaches STARTED and is
     * cancelled when it drops below, so login, profile and URI results only reach the UI while the
     * activity is visible.
     */
    private fun iniOnLifecycle() {
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.loginFlow.collect {
                    BrisariaLogger.d(TAG, "Collecting a login state")
                    presentLoginState(it)
                }
            }
        }
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.userProfileFlow.collect {
                    presentUserProfileRequest(it)
                }
            }
        }
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uriParseFlow.collect {
                    presentUriParseResult(it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        BrisariaLogger.d(TAG, "onCreate()")
        setContentView(R.layout.navigation_drawer)
        val content = findViewById<View>(android.R.id.content)
        // Returning false from onPreDraw cancels the frame, so the splash screen stays up until
        // the user state leaves Undefined. The listener then removes itself so later frames draw
        // normally.
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Check whether the initial data is ready.
                    return if (viewModel.userFlow.value != UserState.Undefined) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            }
        )
        // Must come before the destination listener. NavController calls a newly added listener
        // right away for the current destination, and presentScreen then reads pagerSwitchers and
        // drawerHandler.
        setupPagerButtons()
        drawerHandler = NavigationDrawerHandler(this)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        this.navHostFragment = navHostFragment
        navController = navHostFragment.navController
        navController.addOnDestinationChangedListener { controller, destination, args ->
            BrisariaLogger.d(TAG, "onDestinationChanged: " + destination.label)
            // The title falls back from the destination label to the topBarLabelKey argument, then
            // to an empty string. need_login_fragment gets its title through the argument, which
            // navigateToBaseScreen fills for trial users.
            val title = destination.label?.toString() ?: args?.getString(topBarLabelKey)
            presentScreen(controller, destination.id, title ?: "", args)
        }
        initViews()
        iniOnLifecycle()
    }

    /**
     * Wires the bar buttons and app bar controls, then handles an ACTION_VIEW intent that launched
     * the activity. Later intents arrive through onNewIntent instead.
     */
    private fun initViews() {
        findViewById<View>(R.id.explore_btn)
            .setOnClickListener { v -> navigateToBaseScreen(BaseScreen.Explore) }
        // Permissions are requested first, but navigation to the camera goes ahead without waiting
        // for the result.
        findViewById<View>(R.id.capture_btn).setOnClickListener { v ->
            requestAllAppPermissions()
            navigateToBaseScreen(BaseScreen.Camera)
        }
        findViewById<View>(R.id.upload_btn).setOnClickListener { v -> navigateToBaseScreen(BaseScreen.Uploads) }
        findViewById<View>(R.id.profile_btn).setOnClickListener { v -> navigateToBaseScreen(BaseScreen.Profile) }
        // Search mode shows the search field and a back arrow, and hides the title and the search
        // icon.
        appBarSearchIcon.setOnClickListener { setSearchStateActive(true) }
        appBarMenu.setOnClickListener { drawerHandler.toggleDrawer() }
        // The back arrow goes through onBackPressed, so an open drawer or an active search closes
        // before anything is popped.
        appBarBack.setOnClickListener { onBackPressed() }
        val action = intent.action
        when (action) {
            Intent.ACTION_VIEW -> {
                openUri(intent.data)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with logAppClosed in onStop, so each visible period is logged as one open and one
        // close.
        AnalyticsManager.analytics.logAppOpen()
        BrisariaLogger.d(TAG, "Main Activity onStart")
    }

    override fun onStop() {
        AnalyticsManager.analytics.logAppClosed()
        BrisariaLogger.d(TAG, "Main Activity onStop")
        super.onStop()
    }

    /**
     * Restyles the chrome after every navigation. Onboarding, authentication and settings hide
     * both bars and the drawer, the camera also hides the system bars, need_login keeps the nav
     * bar, and every other destination shows the normal chrome. Orientation is only changed here
     * for settings and another user's profile; the bar screens get theirs in navigateToBaseScreen
     * before navigating.
     */
    private fun presentScreen(navController: NavController, @IdRes destinationId: Int, title: String, args: Bundle?) {
        BrisariaLogger.d(TAG, "present screen $title with backstack ${navController.backQueue.size}")
        when (destinationId) {
            R.id.onboarding_fragment -> {
                // Edge to edge with dark status-bar icons, but the system bars stay visible.
                hideSystemUI(false, true)
                drawerHandler.setAvailable(false)
                setAppBarVisibility(false)
                setNavBarVisibility(false)
                setLeaderboardVisible(false)
            }
            in authenticationDestinations -> {
                hideSystemUI(false, true)
                drawerHandler.setAvailable(false)
                setAppBarVisibility(false)
                setNavBarVisibility(false)
                setLeaderboardVisible(false)
            }
            // With arguments, the app bar shows and the bottomNavigationId position stays
            // selected; without arguments the app bar hides. For example, the trial-profile path
            // passes position 3, so the profile button remains highlighted.
            R.id.need_login_fragment -> {
                setNavBarVisibility(true)
                args?.let {
                    setAppBarVisibility(true)
                    selectNavBarIcon(it.getInt(bottomNavigationId))
                } ?: setAppBarVisibility(false)
                setAppBarTitle(args?.getString(topBarLabelKey) ?: "")
                // Example: a back queue of 3 entries is greater than 2, so the arrow shows; with 2
                // entries the drawer menu icon shows instead.
                setAppBarBackIcon(navController.backQueue.size > showBackArrowStackSize)
                setSearchBarVisible(false)
                setSearchIconVisible(false)
                setLeaderboardVisible(true)
            }
            cameraDestination -> {
                // Hides the system bars completely; a swipe brings them back only for a moment.
                hideSystemUI(true)
                drawerHandler.setAvailable(false)
                setAppBarVisibility(false)
                setNavBarVisibility(false)
                setLeaderboardVisible(false)
            }
            in settingsDestinations -> {
                hideSystemUI(false, true)
                drawerHandler.setAvailable(false)
                setAppBarVisibility(false)
                setNavBarVisibility(false)
                setLeaderboardVisible(false)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            else -> {
                showSystemUI()
                drawerHandler.setAvailable(true)
                setSearchBarVisible(false)
                setAppBarTitleVisible(true)
                setAppBarTitle(title)
                setAppBarBackIcon(navController.backQueue.size > showBackArrowStackSize)
                // Only explore and leaderboard get a search icon, and only the profile tab gets
                // the leaderboard shortcut.
                setSearchIconVisible(
                    destinationId == R.id.explore_fragment ||
                        destinationId == R.id.leaderboard_fragment
                )
                setLeaderboardVisible(destinationId == R.id.profile_fragment)
                // Destinations that match neither inner branch keep whatever bar visibility and
                // selected icon the previous screen left.
                when (destinationId) {
                    R.id.profile_another_user_fragment -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        setAppBarVisibility(true)
                        setNavBarVisibility(true)
                    }
                    in bottomBarDestinations -> {
                        setAppBarVisibility(true)
                        setNavBarVisibility(true)
                        selectNavBarIcon(
                            when (destinationId) {
                                R.id.explore_fragment -> NavBarEnum.EXPLORE.position
                                R.id.sequences_fragment -> NavBarEnum.UPLOAD.position
                                R.id.profile_fragment -> NavBarEnum.PROFILE.position
                                else -> 0
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Helps to present different states of the login.
     */
    private fun presentLoginState(userState: UserState) {
        BrisariaLogger.d(TAG, "Login State: ${userState::class.simpleName}")
        // Read once before branching. It is null when the back stack is empty, and
        // isPreLoginScreen treats null as not pre-login.
        val currentFragmentId = navController.currentBackStackEntry?.destination?.id
        when (userState) {
            UserState.Undefined -> {
                // Nothing to present until the state is known.
            }
            is UserState.NotLoggedIn -> {
                when {
                    isPreLoginScreen(currentFragmentId) -> {
                        /* Do nothing */
                    }
                    viewModel.showOnboarding -> navController.navigate(R.id.onboarding_fragment)
                    else -> navController.navigate(R.id.authentication_selector_fragment)
                }
            }
            is UserState.TrialUsage -> {
                drawerHandler.setHeader(null)
                drawerHandler.setUserName(getString(R.string.guest_user_name))
                requestAllAppPermissions()
                if (isPreLoginScreen(currentFragmentId)) {
                    navigateToBaseScreen(BaseScreen.Explore)
                }
            }
            is UserState.LoggedIn -> {
                requestAllAppPermissions()
                if (isPreLoginScreen(currentFragmentId)) {
                    navigateToBaseScreen(BaseScreen.Explore)
                }
                drawerHandler.setUserName(userState.user.userName ?: "")
            }
        }
    }

    /**
     * A null id matches neither branch, so it yields false.
     */
    private fun isPreLoginScreen(@IdRes screenId: Int?): Boolean {
        return when (screenId) {
            in authenticationDestinations,
            R.id.onboarding_fragment -> true
            else -> false
        }
    }

    override fun onUserLeaveHint() {
        BrisariaLogger.d(TAG, "onUserLeaveHint")
        (getCurrentMlyFragment() as? NewCameraFragment)?.onUserLeaveHint()
        super.onUserLeaveHint()
    }

    /**
     * A VIEW intent goes to openUri and returns early. Otherwise a string IMAGE_KEY extra opens
     * that picture's details.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action: String? = intent.action
        when (action) {
            Intent.ACTION_VIEW -> {
                openUri(intent.data)
                return
            }
        }
        BrisariaLogger.d(TAG, "onNewIntent")
        val imageKey = intent.getStringExtra(IMAGE_KEY)
        if (imageKey != null) {
            BrisariaLogger.d(TAG, "onNewIntent $imageKey")
            openPicture(null, imageKey, false)
        }
    }

    /**
     * A null URI is ignored. Otherwise viewModel.parseUri runs synchronously and its result goes
     * to the same presenter that uriParseFlow feeds.
     */
    fun openUri(nullableUri: Uri?) {
        BrisariaLogger.d(TAG, "openUri($nullableUri)")
        nullableUri ?: return
        presentUriParseResult(viewModel.parseUri(nullableUri))
    }

    private fun presentUriParseResult(parsedResponse: Response) {
        when (parsedResponse) {
            is Response.Forward -> {
                // Passes the package manager, a fallback message and an array holding this app's
                // package name to newByTemplate, and starts whatever intent its callback returns,
                // skipping null.
                val brisariaWebLink = Intent(Intent.ACTION_VIEW, parsedResponse.uri)
                brisariaWebLink.newByTemplate(
                    packageManager,
                    getString(R.string.brisaria_app_cant_open_this_link),
                    arrayOf(applicationContext.packageName)
                ) { if (it != null) startActivity(it) }
            }
            is Response.Capture -> {
                navigateToBaseScreen(BaseScreen.Camera)
            }
            is Response.FeedItem -> {
            }
            is Response.OpenPicture -> openPicture(null, parsedResponse.image, null)
            is Response.OpenUser -> viewModel.loadProfile(parsedResponse.userId)
        }
    }

    /**
     * Sorting by position makes the list index equal to the enum position. For example, PROFILE at
     * position 3 ends up as pagerSwitchers[3].
     */
    private fun setupPagerButtons() {
        pagerSwitchers = pagerButtonsList
            .withIndex()
            .sortedBy { it.value.position }
            .map { findViewById(it.value.buttonId) }
    }

    /**
     * Records the current destination id under PREVIOUS_SCREEN_KEY, or -1 when there is none. The
     * default Bundle is created fresh on each call, so this write never carries over between
     * calls.
     */
    fun navigateToBaseScreen(
        screen: BaseScreen,
        data: Bundle = Bundle()
    ) {
        val currentId = navController.currentBackStackEntry?.destination?.id ?: -1
        data.putInt(PREVIOUS_SCREEN_KEY, currentId)
        // Trial users who pick Profile get need_login_fragment instead. Nothing happens if profile
        // is already selected (index 3 equals 3). The slide is forced from the right whenever the
        // selected index is lower, for example Explore at 0, or -1 when nothing is selected.
        if (viewModel.userFlow.value is UserState.TrialUsage && screen is BaseScreen.Profile) {
            BrisariaLogger.d(TAG, "Trial mode. Re-navigating.")
            if (screen.getBarIndex() == selectedBarIndex()) {
                BrisariaLogger.v(TAG, "The same screen was selected. Stopping the navigation.")
                return
            }
            val profileDetails = bundleOf(
                topBarLabelKey to getString(R.string.profile_fragment_label),
                bottomNavigationId to NavBarEnum.PROFILE.position
            )
            navigateTo(
                R.id.need_login_fragment,
                profileDetails,
                selectedBarIndex() < screen.getBarIndex()
            )
            return
        }
        when (screen) {
            is BaseScreen.Explore -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                navigateTo(R.id.explore_fragment, data)
                AnalyticsManager.analytics.logViewBrowsed(ViewName.MAP_OVERVIEW)
            }
            is BaseScreen.Uploads -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                navigateTo(R.id.sequences_fragment, data)
                AnalyticsManager.analytics.logViewBrowsed(ViewName.UPLOAD_SEQUENCE_LIST)
            }
            is BaseScreen.Camera -> {
                // Without a capture device this shows a toast and stays on the current screen.
                if (viewModel.captureDevice == null) {
                    BrisariaLogger.i(TAG, "can't open the camera screen")
                    toast(getString(R.string.no_camera_configured_to_open))
                } else {
                    BrisariaLogger.d(TAG, "opening the camera screen")
                    AnalyticsManager.analytics.logViewBrowsed(ViewName.CAPTURE_OVERVIEW)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    navigateTo(R.id.new_camera_fragment, data)
                }
            }
            is BaseScreen.Profile -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                navigateTo(R.id.profile_fragment, data)
                AnalyticsManager.analytics.logViewBrowsed(ViewName.PROFILE_OVERVIEW)
            }
            is BaseScreen.Settings -> {
                // Settings is pushed on top of the current stack with its own animations and is
                // not popped to a root as navigateTo does, so back returns to the screen that
                // opened it.
                navController.navigate(
                    R.id.settings_fragment,
                    data,
                    NavOptions.Builder().apply {
                        setEnterAnim(R.anim.slide_in_from_right)
                        setExitAnim(R.anim.fade_out_half)
                        setPopEnterAnim(R.anim.fade_in_half)
                        setPopExitAnim(R.anim.slide_out_to_right)
                        setLaunchSingleTop(true)
                    }.build()
                )
            }
            is BaseScreen.NeedLogin -> {
            }
            is BaseScreen.Authentication -> {
                navigateTo(R.id.authentication_selector_fragment, data)
            }
        }
    }

    /**
     * Bar screens use the same numbers as the NavBarEnum positions (Explore 0, Camera 1, Uploads
     * 2, Profile 3). navigateToBaseScreen compares this value with selectedBarIndex for Profile.
     */
    private fun BaseScreen.getBarIndex() =
        when (this) {
            is BaseScreen.Authentication -> -2
            is BaseScreen.Camera -> 1
            is BaseScreen.Explore -> 0
            is BaseScreen.NeedLogin -> -1
            is BaseScreen.Profile -> 3
            is BaseScreen.Settings -> 4
            is BaseScreen.Uploads -> 2
        }

    /**
     * Returns the first button showing child 1, or -1 when none is selected.
     */
    private fun selectedBarIndex() = pagerSwitchers.indexOfFirst {
        it.displayedChild == 1
    }

    /**
     * Gives each destination an order used for slide direction, where moving to a higher number
     * enters from the right. For example, explore 10 to sequences 40 slides in from the right.
     * Unknown ids log an error and return 0, which sorts them with the authentication selector.
     */
    private fun idToOrder(@IdRes id: Int) = when (id) {
        R.id.authentication_selector_fragment -> 0
        R.id.login_fragment -> 1
        R.id.registration_fragment -> 2
        R.id.explore_fragment -> 10
        R.id.profile_another_user_fragment -> 11
        R.id.new_camera_fragment -> 30
        R.id.sequences_fragment -> 40
        R.id.sequence_details_fragment -> 41
        R.id.photo_details_fragment -> 42
        R.id.profile_fragment -> 50
        R.id.explore_feed_details_fragment -> 51
        R.id.need_login_fragment -> 60
        R.id.leaderboard_fragment -> 70
        else -> {
            BrisariaLogger.e(
                TAG, "idToOrder unknown resource id",
                IllegalArgumentException("idToOrder unknown resource id")
            )
            0
        }
    }

    /**
     * Maps a bar button to its destination's order; for example, PROFILE gives
     * idToOrder(profile_fragment) = 50.
     */
    private fun NavBarEnum.toOrder(): Int {
        val rId = when (this) {
            NavBarEnum.EXPLORE -> R.id.explore_fragment
            NavBarEnum.CAPTURE -> R.id.new_camera_fragment
            NavBarEnum.UPLOAD -> R.id.sequences_fragment
            NavBarEnum.PROFILE -> R.id.profile_fragment
        }
        return idToOrder(rId)
    }

    /**
     * Works out the from and to orders for the animation, pops up to and including the current
     * root bar entry without saving its state, and navigates single-top.
     */
    private fun navigateTo(
        @IdRes destination: Int,
        data: Bundle? = null,
        forceSlideFromRight: Boolean? = null
    ) {
        val currentId = navController.currentBackStackEntry?.destination?.id ?: 0
        val from = when {
            /**
             * When login is needed, the selected (by bar) screen works as a placeholder in
             * this navigation.
             */
            currentId == R.id.need_login_fragment ->
                NavBarEnum.values().find { it.position == selectedBarIndex() }?.toOrder() ?: 0
            else -> {
                val id = navController.currentBackStackEntry?.destination?.id ?: 0
                idToOrder(id)
            }
        }
        val to = idToOrder(destination)
        BrisariaLogger.d(TAG, "moving from ${navController.currentDestination?.label}: $from -> $to")
        // The root is the first back-stack entry that is a bar destination, the authentication
        // selector or need_login, with explore as the fallback. Because the pop is inclusive,
        // moving between bar screens replaces the root instead of stacking. For example, with
        // explore and a details screen on the stack, navigating to sequences removes both before
        // adding sequences.
        val rootBarState = navController.backQueue.firstOrNull {
            it.destination.id in bottomBarDestinations ||
                it.destination.id == R.id.authentication_selector_fragment ||
                it.destination.id == R.id.need_login_fragment
        }
        val rootFragmentId = rootBarState?.destination?.id ?: R.id.explore_fragment

        navController.navigate(
            destination,
            data,
            NavOptions.Builder()
                .setPopUpTo(
                    rootFragmentId,
                    true,
                    false
                )
                .addDestAnimation(
                    from,
                    to,
                    forceSlideFromRight
                )
                .setLaunchSingleTop(true)
                .build()
        )
    }

    /**
     * Only the switcher at index position shows child 1. A position outside 0..3, such as -1,
     * leaves every button unselected.
     */
    private fun selectNavBarIcon(position: Int) {
        for (i in pagerButtonsList.indices) {
            pagerSwitchers[i].displayedChild = if (position == i) 1 else 0
        }
    }

    fun setAppBarVisibility(visibility: Boolean) {
        setViewVisibility(appBar, visibility)
    }

    fun setNavBarVisibility(visibility: Boolean) {
        setViewVisibility(navBar, visibility)
    }

    private fun setAppBarTitle(title: String) {
        BrisariaLogger.d(TAG, "New app bar title $title")
        setText(appBarTitle, title)
    }

    private fun setAppBarTitleVisible(visible: Boolean) {
        setViewVisibility(appBarTitle, visible)
    }

    /**
     * The back arrow and the drawer menu icon always swap, so exactly one of them shows.
     */
    fun setAppBarBackIcon(state: Boolean) {
        setViewVisibility(appBarBack, state)
        setViewVisibility(appBarMenu, !state)
    }

    /**
     * The companion helper goes through runOnUiThread. It runs immediately on the main thread;
     * from any other thread it is posted and applied later.
     */
    private fun setViewVisibility(view: View, visible: Boolean) {
        setViewVisibility(this, view, visible)
    }

    /**
     * When visible, the search field is constrained to start after the back arrow. When hidden,
     * its text is cleared and it is constrained after the title again.
     */
    private fun setSearchBarVisible(visible: Boolean) {
        if (visible) {
            setViewVisibility(appBarSearch, true)
            val params = appBarSearch.layoutParams as ConstraintLayout.LayoutParams
            params.startToEnd = R.id.app_bar_back
            appBarSearch.layoutParams = params
        } else {
            appBarSearch.text = ""
            setViewVisibility(appBarSearch, false)
            val params = appBarSearch.layoutParams as ConstraintLayout.LayoutParams
            params.startToEnd = R.id.app_bar_title
            appBarSearch.layoutParams = params
        }
    }

    private fun setSearchIconVisible(visible: Boolean) {
        setViewVisibility(appBarSearchIcon, visible)
    }

    private fun setLeaderboardVisible(visible: Boolean) {
        setViewVisibility(appBarLeaderboard, visible)
    }

    fun openSettings() {
        navigateToBaseScreen(BaseScreen.Settings)
    }

    /**
     * Checks in order: open drawer, explore search, leaderboard search, the fragment's own back
     * handling, camera (goes to Uploads), then either a confirm-leave dialog or the default pop.
     */
    @Deprecated("Has to be removed with Brisaria 2.0 upgrade")
    override fun onBackPressed() {
        BrisariaLogger.d(TAG, "onBackPressed()")
        drawerHandler.apply {
            if (state == NavigationDrawerHandler.State.OPENED) {
                closeDrawer()
                return
            }
        }

        val currentMlyFragment = getCurrentMlyFragment()
        if (currentMlyFragment is ExploreFragment &&
            appBarSearch.visibility == View.VISIBLE
        ) {
            // Explore uses setSearchStateActive(false), which also hides the back arrow. The
            // leaderboard branch below only restores the title and icon and leaves the arrow as it
            // was.
            setSearchStateActive(false)
            hideKeyboard(appBarSearch)
            return
        }
        if (currentMlyFragment is LeaderboardFragment &&
            appBarSearch.visibility == View.VISIBLE
        ) {
            setSearchBarVisible(false)
            setSearchIconVisible(true)
            setAppBarTitleVisible(true)
            hideKeyboard(appBarSearch)
            return
        }
        if (currentMlyFragment?.onBackPressed() == true) {
            return
        }
        if (currentMlyFragment is NewCameraFragment) {
            navigateToBaseScreen(BaseScreen.Uploads)
            return
        }
        val isAuthentication = navController.currentBackStackEntry?.destination?.id ==
            R.id.authentication_selector_fragment
        when {
            isAuthentication -> confirmLeave()
            // Example: a stack of 3 entries pops normally, while 2 entries ask the user before
            // leaving.
            navController.backQueue.size > showBackArrowStackSize -> {
                super.onBackPressed()
            }
            else -> confirmLeave()
        }
    }

    /**
     * The activity finishes only on the positive button; the negative button just dismisses the
     * dialog.
     */
    private fun confirmLeave() {
        val leaveDialog = AlertDialogFragment.newInstance(
            "leave_dialog",
            getString(R.string.leave_app),
            getString(R.string.quit_confirm),
            R.layout.alert_dialog,
            getString(R.string.leave),
            getString(R.string.cancel)
        )
        leaveDialog.setListener(
            object : DialogListener {
                override fun onPositiveButtonClicked() {
                    leaveDialog.dismiss()
                    finish()
                }

                override fun onNegativeButtonClicked() {
                    leaveDialog.dismiss()
                }
            }
        )
        leaveDialog.show(supportFragmentManager, "leave dialog")
    }

    /**
     * Returns the nav host's primary fragment when it is a BrisariaFragment, otherwise null.
     */
    private fun getCurrentMlyFragment() = (navHostFragment?.childFragmentManager?.primaryNavigationFragment as? BrisariaFragment)

    /**
     * Only FeedItem cards with a non-null imageId open the picture details; any other card is
     * ignored.
     */
    fun onCardClicked(fragment: BrisariaFragment?, card: CardItem?, fromPushNotification: Boolean) {
        (card as? FeedItem)?.let {
            it.imageId?.let { imageId -> openPicture(null, imageId, false, true) }
        }
    }

    /**
     * A 401 error logs the user out, and other errors are ignored. On success the name is compared
     * case-insensitively with the current user's name: a match switches to the profile tab, and
     * anyone else's profile is pushed on top with slide animations.
     */
    private fun presentUserProfileRequest(profileResponse: ProfileResponse) {
        when (profileResponse) {
            is ProfileResponse.Error -> {
                if (profileResponse.errorCode == 401) {
                    viewModel.logout()
                }
            }
            is ProfileResponse.Success -> {
                val userName = profileResponse.profile.name
                val userKey = profileResponse.profile.key

                if (userName.equals(viewModel.getUserName(), ignoreCase = true)) {
                    // opening the profile
                    navigateToBaseScreen(BaseScreen.Profile)
                } else {
                    navController.navigate(
                        R.id.profile_another_user_fragment,
                        BrisariaUserProfileFragment.createBundle(userName, userKey),
                        NavOptions.Builder().apply {
                            setEnterAnim(R.anim.slide_in_from_right)
                            setExitAnim(R.anim.fade_out_half)
                            setPopEnterAnim(R.anim.fade_in_half)
                            setPopExitAnim(R.anim.slide_out_to_right)
                        }.build()
                    )
                }
            }
        }
    }

    /**
     * The image key is parsed as a Long. A non-numeric key is logged and nothing opens. The
     * details screen is pushed on the current stack without popping to a root.
     */
    private fun openPicture(targetLocation: LatLng?, imageKey: String?, openComments: Boolean?, backStack: Boolean = false) {
        val imageKeyLong = try {
            imageKey!!.toLong()
        } catch (nfe: NumberFormatException) {
            BrisariaLogger.e(TAG, "Can't parse image key", nfe)
            return
        }

        navController.navigate(
            R.id.explore_feed_details_fragment,
            ExploreFragment.createPictureBundle(targetLocation, imageKeyLong),
            NavOptions.Builder().apply {
                setEnterAnim(R.anim.slide_in_from_right)
                setExitAnim(R.anim.fade_out_half)
                setPopEnterAnim(R.anim.fade_in_half)
                setPopExitAnim(R.anim.slide_out_to_right)
            }.build()
        )
    }

    /**
     * logout is called only when the positive button is pressed.
     */
    fun logoutUser() {
        val logoutDialog = AlertDialogFragment.newInstance(
            "logout_dialog",
            getString(R.string.logout),
            getString(R.string.logout_confirm),
            R.layout.alert_dialog,
            getString(R.string.logout),
            getString(R.string.cancel)
        )
        logoutDialog.setListener(
            object : DialogListener {
                override fun onPositiveButtonClicked() {
                    logoutDialog.dismiss()
                    viewModel.logout()
                }

                override fun onNegativeButtonClicked() {
                    logoutDialog.dismiss()
                }
            }
        )
        logoutDialog.show(supportFragmentManager, "logout_dialog")
    }

    /**
     * Keeps the back arrow visible while search is active, so the arrow, through onBackPressed, is
     * the way out of search.
     */
    private fun setSearchStateActive(active: Boolean) {
        setSearchBarVisible(active)
        setSearchIconVisible(!active)
        setAppBarTitleVisible(!active)
        setAppBarBackIcon(active)
    }

    /**
     * Posts to the UI thread, so it can be called from background threads.
     */
    fun toast(message: String?) {
        runOnUiThread { Toast.makeText(this@TabbedMainActivity, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Anchored to the content view, with the text colour taken from the design color tokens and
     * horizontal padding from a dimension resource.
     */
    fun showSnackBar(message: String) {
        val snackbar: Snackbar = Snackbar.make(
            this,
            findViewById(android.R.id.content),
            message,
            Snackbar.LENGTH_LONG
        )
        snackbar.setTextColor(ColorStateList.valueOf(refColors.primary100.toArgb()))
        snackbar.view.setPadding(resources.getDimension(R.dimen.snackbar_padding).toInt(), 0, resources.getDimension(R.dimen.snackbar_padding).toInt(), 0)
        snackbar.show()
    }

    /**
     * Adds an animation from current worker screen to another one depending on the previous
     * destination.
     * */
    private fun NavOptions.Builder.addDestAnimation(
        from: Int,
        to: Int,
        forceSlideFromRight: Boolean? = null
    ): NavOptions.Builder = let { builder ->
        when {
            from == idToOrder(R.id.new_camera_fragment) -> builder
            forceSlideFromRight != null -> {
                addDestAnimation(forceSlideFromRight)
            }
            from != to -> addDestAnimation(from < to)
            else -> builder
        }
    }

    /**
     * Sets only the enter and exit animations; pop animations are left unset.
     */
    private fun NavOptions.Builder.addDestAnimation(slideFromRight: Boolean): NavOptions.Builder {
        setExitAnim(
            if (slideFromRight) R.anim.slide_out_to_left else R.anim.slide_out_to_right
        )
        setEnterAnim(
            if (slideFromRight) R.anim.slide_in_from_right else R.anim.slide_in_from_left
        )
        return this
    }

    override fun onPermissionsGranted() {
        viewModel.onPermissionsGranted()
    }

    /**
     * Draws edge to edge behind transparent bars. lightStatusBar switches the status-bar icons to
     * dark. withActionToOpen also hides the system bars until a swipe briefly reveals them.
     */
    fun hideSystemUI(withActionToOpen: Boolean = false, lightStatusBar: Boolean = false) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            this.isAppearanceLightStatusBars = lightStatusBar
        }
        if (withActionToOpen) {
            WindowInsetsControllerCompat(window, container).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * Reverses hideSystemUI: content fits inside the system bars again, status-bar icons turn
     * light, the bar colours default to seaweed green and dark grey, and the bars are shown.
     */
    fun showSystemUI(
        statusBarColor: Int = getColor(R.color.seaweed_green),
        navBarColor: Int = getColor(R.color.dark_grey)
    ) {
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowCompat.getInsetsController(window, window.decorView).let { controller ->
            controller.isAppearanceLightStatusBars = false
        }
        window.statusBarColor = statusBarColor
        window.navigationBarColor = navBarColor
        WindowInsetsControllerCompat(
            window,
            container
        ).show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Each position is an index into pagerSwitchers, and for bar screens it equals
     * BaseScreen.getBarIndex.
     */
    private enum class NavBarEnum(val buttonId: Int, val position: Int) {
        EXPLORE(R.id.explore_btn, 0),
        CAPTURE(R.id.capture_btn, 1),
        UPLOAD(R.id.upload_btn, 2),
        PROFILE(R.id.profile_btn, 3)
    }

    companion object {
        private const val TAG = "TabbedMainActivity"
        /**
         * IMAGE_KEY is read from new intents, PREVIOUS_SCREEN_KEY is written by
         * navigateToBaseScreen, and the last two are the argument keys for need_login_fragment.
         */
        const val IMAGE_KEY = "image_key"
        const val PREVIOUS_SCREEN_KEY = "previous_screen_key"
        const val topBarLabelKey = "top_bar_label_key"
        const val bottomNavigationId = "bottom_bar_label_id"

        /**
         * Pattern: full month name, day, four-digit year and 24-hour time, in the default locale.
         */
        @SuppressLint("SimpleDateFormat")
        private val dateFormat: DateFormat = SimpleDateFormat("MMMM d, yyyy HH:mm")

        @JvmStatic
        fun setViewVisibility(context: Activity, view: View?, visible: Boolean) {
            when {
                view != null -> {
                    context.runOnUiThread {
                        view.visibility = if (visible) View.VISIBLE else View.GONE
                    }
                }
                else -> {
                    BrisariaLogger.d(TAG, "setViewVisibility() view is null")
                }
            }
        }

        @JvmStatic
        fun setText(tv: TextView?, text: String?) {
            when {
                tv != null -> {
                    text?.let { tv.text = it }
                }
                else -> {
                    BrisariaLogger.d(TAG, "Could not set text '$text' the textview is null")
                }
            }
        }

        @JvmStatic
        fun dateToString(date: Long): String {
            return dateFormat.format(Date(date))
        }
    }
}
