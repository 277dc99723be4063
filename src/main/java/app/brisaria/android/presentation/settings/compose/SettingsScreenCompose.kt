/*
 * Renders a settings screen in Compose: a toolbar above a lazy list of sections, each a header
 * followed by that section's setting rows, with a progress indicator drawn over the list while the
 * view model reports loading. SettingsScreen builds the frame and hands the settingsMap and two
 * caller predicates to SettingsView, which walks typesOrder to choose visible sections and filters
 * their settings. Each surviving setting goes to SettingItem, which turns it into a switch, an
 * action row, a number field or a text row. Switch rows read view-model flows through
 * collectAsStateWithLifecycle and write back through view-model setters, and the screen is left
 * only through the navigateTo callback.
 */
package app.brisaria.android.presentation.settings.compose

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.android.view.brisariaAppVersion
import app.brisaria.android.common.design.components.BrisariaCircularProgressIndicator
import app.brisaria.android.common.design.components.list.items.ActionableListItem
import app.brisaria.android.common.design.components.list.items.EditableNumberListItem
import app.brisaria.android.common.design.components.list.items.SwitchableListItem
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.theme.spacing.BrisariaSpacing
import app.brisaria.android.common.design.theme.typography.RefTypography
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.theme.BrisariaTheme
import app.brisaria.android.old.StorageUtils
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.common.stats.isMetricUnits
import app.brisaria.android.presentation.settings.viewmodels.SettingsViewModel
import com.brisaria.app.R
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap
import java.util.Locale

/**
 * Callers can show a subset of the settings by passing the two predicates, which hide whole
 * sections or single settings and both accept everything by default; screenTitleId,
 * addHeaderSeparationLine and backButtonType only change the toolbar.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    navigateTo: (NavigationDestinations) -> Unit,
    onBackPressed: () -> Unit,
    @StringRes screenTitleId: Int = R.string.settings,
    displaySectionPredicate: (SettingType) -> Boolean = { true },
    displaySettingPredicate: (Setting) -> Boolean = { true },
    addHeaderSeparationLine: Boolean = false,
    backButtonType: BrisariaToolbarBackButtonType = BrisariaToolbarBackButtonType.BACK_ARROW, ) {
    // The column is capped at this width and centered in the full-size Box, so on a wide screen
    // the list stays narrow with surface color on both sides, while on a narrower screen widthIn
    // has no effect.
    val screenWidth = 740.dp

    // Only the status bar inset is applied here; the navigation bar inset is added as content
    // padding of the LazyColumn, so the last rows can scroll clear of it.
    Box(Modifier
        .background(MaterialTheme.colorScheme.surface)
        .fillMaxSize()
        .statusBarsPadding()) {
        Column(
            modifier = Modifier.align(Alignment.Center).widthIn(max = screenWidth)
                .fillMaxHeight(),
        ) {
            BrisariaToolbar(
                title = stringResource(id = screenTitleId),
                addHeaderSeparationLine = addHeaderSeparationLine,
                backButtonType = backButtonType,
                onBackClick = onBackPressed)
            SettingsView(
                viewModel,
                settingsMap,
                navigateTo,
                displaySectionPredicate,
                displaySettingPredicate)
        }
        // The indicator is declared after the Column in the same Box, so when shown it is drawn on
        // top of the list, centered on the screen rather than in the width-capped column.
        val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
        if (isLoading) {
            BrisariaCircularProgressIndicator(
                Modifier.Companion.align(Alignment.Companion.Center),
                ProgressIndicatorDefaults.circularColor,
                ProgressIndicatorDefaults.CircularStrokeWidth
            )
        }
    }
}

/**
 * Section order comes from typesOrder, not from the map's own order, so a type present in
 * settingsMap but missing from typesOrder is never shown.
 */
@Composable
private fun SettingsView(
    viewModel: SettingsViewModel,
    settingsMap: ImmutableMap<SettingType, ImmutableList<Setting>>,
    navigateTo: (NavigationDestinations) -> Unit,
    displaySectionPredicate: (type: SettingType) -> Boolean = { true },
    displaySettingPredicate: (setting: Setting) -> Boolean = { true }
) {
    val lazyListState = rememberLazyListState()
    // remember has no keys, so this runs once for the lifetime of SettingsView; first throws
    // NoSuchElementException if no type in typesOrder is both present in settingsMap and accepted
    // by displaySectionPredicate.
    val topItemType = remember {
        typesOrder.first { type ->
            settingsMap.containsKey(type) && displaySectionPredicate(type)
        }
    }
    BrisariaLogger.d("TEST1", "SettingsView: topItemType=$topItemType")
    LazyColumn(
        state = lazyListState,
        contentPadding = WindowInsets.navigationBars.asPaddingValues(),
        userScrollEnabled = true) {
        // Playground items are added to the list scope before any section, so when enabled they
        // appear above every setting header.
        if(PlaygroundManagerImpl.isEnabled()){
            PlaygroundManagerImpl.lifecycle.addSettingsItems(this)
        }
        typesOrder.forEach { type ->
            val settings = settingsMap[type]
            // A section is skipped when any branch matches; for example a logged-out user never
            // sees ACCOUNT or SIGN_OUT even when the map holds settings for them, and INTERNAL is
            // skipped regardless of login.
            when {
                // User not logged in, we don't want to display some of the account settings
                settings == null || (!viewModel.loggedIn && (type == SettingType.SIGN_OUT
                        || type == SettingType.ACCOUNT)) -> return@forEach

                // do not display internal settings here in the app
                type == SettingType.INTERNAL -> return@forEach

                // The caller's section predicate is checked last, only for types that passed the
                // built-in checks.
                !displaySectionPredicate(type) -> return@forEach
            }

            // The "type " prefix keeps header keys apart from the row keys, which are the Setting
            // values themselves; LazyColumn needs every key in the list to be unique. A header
            // item is still added for SIGN_OUT, APP_INFO and MISC, even though SettingHeader draws
            // nothing for them.
            item(key = "type ${type.name}") {
                SettingHeader(type)
            }
            // Filters run in order on each section: ORGANIZATIONS is dropped when the view model
            // holds at most one organization (size 1 hides it, size 2 shows it), then the caller
            // predicate applies, then the infinity focus row is dropped when it is not available.
            // Because each row is keyed by its Setting, one Setting may appear in at most one
            // section.
            items(
                settings
                    .filterNot { it == Setting.ORGANIZATIONS && viewModel.organizations.value.size <= 1 }
                    .filter { displaySettingPredicate(it) }
                    .filterNot { !viewModel.isInfinityFocusAvailable.value && it == Setting.USE_INFINITY_FOCUS_WHILE_DRIVING },
                key = { setting -> setting }
            ) { setting ->
                SettingItem(setting, viewModel, navigateTo)
            }
        }
    }
}

/**
 * Draws the icon and title for a section, or nothing for SIGN_OUT, APP_INFO and MISC, which then
 * start straight with their rows.
 */
@Composable
private fun SettingHeader(type: SettingType) {
    if (type == SettingType.SIGN_OUT || type == SettingType.APP_INFO || type == SettingType.MISC) {
        return
    }
    Row(
        modifier = Modifier.Companion.padding(
            start = BrisariaSpacing.small,
            end = BrisariaSpacing.small,
            top = BrisariaSpacing.preSmall,
            bottom = BrisariaSpacing.preSmall
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The icon and text choices must cover the same section types; any type outside the six
        // listed reaches error(), which throws IllegalStateException during composition, so a new
        // section type needs a branch in both when expressions or an entry in the early return.
        Image(
            painter = painterResource(
                id = when (type) {
                    SettingType.CAPTURE -> R.drawable.ic_camera
                    SettingType.UPLOAD -> R.drawable.ic_upload
                    SettingType.GENERAL -> R.drawable.ic_gear
                    // This icon comes from the platform's own drawables rather than the app's
                    // resources.
                    SettingType.INTERNAL -> android.R.drawable.ic_secure
                    SettingType.ACCOUNT -> R.drawable.ic_account
                    SettingType.BATTERY_SAVING -> R.drawable.ic_battery
                    else -> error("Unknown Setting header icon")
                }
            ),
            contentDescription = "Setting image",
            modifier = Modifier
                .size(24.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onSurface)
        )
        Text(
            text = when (type) {
                SettingType.CAPTURE -> stringResource(R.string.capture_pager_text)
                SettingType.UPLOAD -> stringResource(R.string.upload_pager_text)
                SettingType.GENERAL -> stringResource(R.string.settings_header_general)
                // A fixed English label rather than a string resource, like the other
                // internal-only rows further down.
                SettingType.INTERNAL -> "Internal settings"
                SettingType.ACCOUNT -> stringResource(R.string.settings_header_account)
                SettingType.BATTERY_SAVING -> stringResource(R.string.setting_header_battery_saving)
                else -> error("Unknown Setting header text")
            },
            modifier = Modifier.padding(
                start = BrisariaSpacing.xS
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = RefTypography.bodyLargeBold
        )
    }
}

/**
 * Maps one Setting to its row; every switch row takes its checked state from a view-model flow, so
 * the shown value follows what the view model emits, and each tap is passed to the matching
 * setter.
 */
@Composable
private fun SettingItem(
    setting: Setting,
    viewModel: SettingsViewModel,
    navigateTo: (NavigationDestinations) -> Unit,
) {
    when (setting) {
        Setting.NOTIFICATIONS -> {
            SwitchableListItem(
                title = stringResource(R.string.settings_setting_notifications),
                checked = mutableStateOf(true),
                onCheckedChange = { true }
            )
        }

        Setting.ANALYTICS -> {
            SwitchableListItem(
                title = stringResource(R.string.settings_setting_analytics),
                checked = viewModel.analyticsFlag.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setAnalytics(it) },
            )
        }

        Setting.BLOCKED_ADDRESSES -> {
            ActionableListItem(
                title = stringResource(R.string.settings_setting_blocked_adresses),
                onClick = { navigateTo(NavigationDestinations.BLOCKED_ADDRESSES) }
            )
        }

        Setting.MAP_PREVIEW -> {
            // The stored flag means hide while the switch means show, so the state is inverted for
            // display and the switch value is inverted again on change: turning the switch on
            // calls setMapPreview(false).
            val hideMapPreview = viewModel.hideMapPreview.collectAsStateWithLifecycle()
            // Keyed on the State object, so the derived inversion is rebuilt only if
            // collectAsStateWithLifecycle hands back a different State.
            val showMapPreview = remember(hideMapPreview) { derivedStateOf { !hideMapPreview.value } }
            SwitchableListItem(
                title = stringResource(R.string.settings_setting_show_map_preview),
                checked = showMapPreview,
                onCheckedChange = { viewModel.setMapPreview(!it) }
            )
        }

        Setting.USE_INFINITY_FOCUS_WHILE_DRIVING -> {
            // The default locale picks between metric and imperial wording of the title, read
            // again on every recomposition of this row.
            val title = if (Locale.getDefault().isMetricUnits()) {
                stringResource(R.string.settings_setting_infinity_focus_metric)
            } else {
                stringResource(R.string.settings_setting_infinity_focus_imperial)
            }

            SwitchableListItem(
                title = title,
                checked = viewModel.useInfinityFocusWhileDriving.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setUseInfinityFocusWhileDriving(it) })
        }

        Setting.MANUAL_CAPTURE -> {
            SwitchableListItem(
                title = stringResource(R.string.settings_setting_manual_capture),
                checked = viewModel.manualCapture.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setManualCapture(it) }
            )
        }

        Setting.DIM_SCREEN -> {
            SwitchableListItem(
                title = stringResource(R.string.settings_setting_dim_screen),
                checked = viewModel.dimScreen.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setDimScreen(it) }
            )
        }

        Setting.SD_CARD -> {
            // The row is composed only when the storage helper returns a non-null SD card app
            // folder path; otherwise the list item exists under its key but draws nothing. The
            // path is queried on each recomposition.
            val context = LocalContext.current
            if (StorageUtils.getSDCardPrivateAppFolderPath(context) != null) {
                SwitchableListItem(
                    title = stringResource(R.string.settings_setting_save_to_sd_card),
                    checked = viewModel.useSdCard.collectAsStateWithLifecycle(),
                    onCheckedChange = { viewModel.setUseSdCard(it) }
                )
            }
        }

        Setting.SHARED_STORAGE -> {
            SwitchableListItem(
                title = stringResource(R.string.settings_setting_save_to_shared_storage),
                checked = viewModel.sharedStorageEnabled.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setSharedStorageEnabled(it) }
            )
        }

        Setting.FLASH_ON_CAPTURE -> {
            SwitchableListItem(
                title = stringResource(R.string.settings_setting_flash_on_capture),
                checked = viewModel.flashAnimationFlag.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setFlashAnimationEnabled(it) }
            )
        }

        Setting.UPLOAD_ON_WIFI_ONLY -> {
            SwitchableListItem(
                title = stringResource(R.string.upload_on_wifi_title),
                checked = viewModel.uploadOnWifiOnlyFlag.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setUploadWifiOnly(it) }
            )
        }

        // The only switch row here with a localized detail line explaining what the setting does.
        Setting.AUTOMATIC_UPLOADS -> {
            SwitchableListItem(
                title = stringResource(R.string.automatically_upload_user_image_title),
                details = stringResource(R.string.settings_setting_automatic_upload_description),
                checked = viewModel.automaticUploadsFlag.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setAutomaticUploads(it) }
            )
        }

        // details is the active organization's name, or null when there is no active organization.
        Setting.ORGANIZATIONS -> {
            ActionableListItem(
                title = stringResource(R.string.organization),
                details = viewModel.activeOrganization.collectAsStateWithLifecycle().value?.name,
                onClick = { navigateTo(NavigationDestinations.ORGANIZATIONS) }
            )
        }

        // Rows with showArrow set to false trigger a view-model action in place rather than moving
        // to another destination.
        Setting.HELP -> {
            ActionableListItem(
                title = stringResource(R.string.settings_setting_help),
                showArrow = false,
                onClick = { viewModel.openHelp() }
            )
        }

        Setting.FORUM -> {
            ActionableListItem(
                title = stringResource(R.string.forum),
                showArrow = false,
                onClick = { viewModel.openForum() }
            )
        }

        Setting.TERMS -> {
            ActionableListItem(
                title = stringResource(R.string.settings_setting_terms_of_use),
                showArrow = false,
                onClick = { viewModel.openTermsOfUse() }
            )
        }

        Setting.PRIVACY -> {
            ActionableListItem(
                title = stringResource(R.string.settings_setting_privacy_policy),
                showArrow = false,
                onClick = { viewModel.openPrivacyPolicy() }
            )
        }

        Setting.DELETE_ACCOUNT -> {
            ActionableListItem(
                title = stringResource(R.string.settings_setting_delete_account),
                onClick = { navigateTo(NavigationDestinations.DELETE_ACCOUNT) }
            )
        }

        Setting.REQUEST_ACCOUNT_INFO -> {
            ActionableListItem(
                title = stringResource(R.string.settings_setting_request_account_info),
                onClick = { navigateTo(NavigationDestinations.REQUEST_ACCOUNT_INFO) }
            )
        }

        Setting.CHANGE_PASSWORD -> {
            ActionableListItem(
                title = stringResource(R.string.settings_setting_change_password),
                onClick = { navigateTo(NavigationDestinations.CHANGE_PASSWORD) }
            )
        }

        // Signing out goes straight to the view model; this section is only listed while
        // viewModel.loggedIn is true.
        Setting.SIGN_OUT -> {
            ActionableListItem(
                title = stringResource(R.string.logout),
                showArrow = false,
                onClick = { viewModel.signOut() }
            )
        }

        // A plain text row with no click handling, showing the formatted app version.
        Setting.APP_INFO -> {
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(all = BrisariaSpacing.small),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // brisariaAppVersion is formatted into the app_version string resource.
                Text(
                    text = stringResource(R.string.app_version, brisariaAppVersion),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = RefTypography.bodyMidRegular
                )
            }
        }

        // Internal rows like this one use fixed English title and detail strings instead of string
        // resources.
        Setting.UPLOAD_VRS -> {
            SwitchableListItem(
                title = "Upload VRS",
                details = "Uploads images in VRS instead of uploading them file by file",
                checked = viewModel.uploadVrsFlag.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setUploadVrs(it) }
            )
        }

        Setting.IMAGES_PER_CAPTURE -> {
            // Read straight from settingsController on composition rather than collected from a
            // flow, so it only seeds the field; each edit is written back through
            // updateImagesPerCapture.
            val imagesPerCapture = viewModel.settingsController.getImagesPerCaptureSavedVal()
            EditableNumberListItem(
                title = "Number of images",
                details = "This many images will be saved per single capture request",
                initialValue = imagesPerCapture,
                validator = { true },
                onValueChange = { viewModel.settingsController.updateImagesPerCapture(it) })
        }

        // Only toggles the simulation flag in the view model; this row does not read any real
        // thermal state.
        Setting.SIMULATE_SEVERE_OVERHEAT -> {
            SwitchableListItem(
                title = "Simulate device severe overheat",
                details = "Pretends that device thermal sensor returned SEVER overheat value",
                checked = viewModel.simulateSevereOverheat.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setSimulateSevereOverheat(it) }
            )
        }

        Setting.FEATURES_IN_DEVELOPMENT -> {
            SwitchableListItem(
                title = "Features in dev",
                details = "Enable features which area still in development",
                checked = viewModel.featuresInDevelopment.collectAsStateWithLifecycle(),
                onCheckedChange = { viewModel.setFeaturesInDevelopment(it) }
            )
        }

        Setting.APP_THEME ->{
            val theme = viewModel.selectedTheme.collectAsStateWithLifecycle().value
            // This when is used as an expression with no else branch, so adding a BrisariaTheme
            // value fails to compile until it gets a label here.
            val themeName = when(theme){
                BrisariaTheme.SYSTEM_DEFAULT -> stringResource(R.string.theme_system_default)
                BrisariaTheme.LIGHT -> stringResource(R.string.theme_light)
                BrisariaTheme.DARK -> stringResource(R.string.theme_dark)
            }
            // details shows the label of the current theme; the theme itself is changed on the
            // THEMES destination, not in this row.
            ActionableListItem(
                title =  stringResource(R.string.settings_app_theme),
                details = themeName,
                onClick = { navigateTo(NavigationDestinations.THEMES) }
            )
        }
    }
}
