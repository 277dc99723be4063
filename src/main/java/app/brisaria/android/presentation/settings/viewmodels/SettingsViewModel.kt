/*
 * Backs the settings screen by re-exposing preference flows from the settings, organization and
 * theme controllers and passing each toggle on to the matching controller setter. Analytics and
 * loading state are kept locally as MutableStateFlow instances, exposed as read-only StateFlow and
 * written back through asMutable(). Creating the view model starts collecting the user state flow
 * and calls the navigation callback on NotLoggedIn, which is how a finished signOut leads the
 * screen away. The nested Factory supplies the singleton controllers.
 */
package app.brisaria.android.presentation.settings.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.device.phone.openUrl
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.metaconfig.MetaConfig
import app.brisaria.android.data.metaconfig.MetaConfigFactory
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.organization.OrganizationController
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsController
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.theme.ThemeController
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl
import app.brisaria.android.domain.controller.theme.getSelectedTheme
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.domain.model.userstate.UserState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SettingsViewModel(
    application: Application,
    val settingsController: SettingsController,
    val organizationController: OrganizationController,
    val themeController: ThemeController,
    val navigateToAuthenticationSelection: () -> Unit,
) : AndroidViewModel(application) {

    /**
     * Evaluated once at construction from the flow's current value. It is true only when that
     * value is a Ready resource holding a user with a non-null userId; loading states, other
     * resource types or a null user all give false, and later logins or logouts do not change it.
     */
    val loggedIn =
        (AuthenticationControllerImpl.currentUserFlow.value as? Resource.Ready<User?>)?.data?.userId != null

    // Kept as a plain MutableStateFlow so it can be written back through asMutable()
    val analyticsFlag: StateFlow<Boolean> = MutableStateFlow(AnalyticsManager.isAnalyticsEnabled())

    val hideMapPreview = settingsController.hideMapPreview

    val useSdCard = settingsController.useSdCard

    val sharedStorageEnabled = settingsController.sharedStorageEnabled

    val dimScreen = settingsController.dimScreen

    val useInfinityFocusWhileDriving = settingsController.useInfinityFocusWhileDriving

    val isInfinityFocusAvailable = settingsController.isInfinityFocusAvailable

    val manualCapture = settingsController.manualCapture

    val flashAnimationFlag = settingsController.flashAnimation

    val automaticUploadsFlag = settingsController.automaticUploads

    val uploadOnWifiOnlyFlag = settingsController.uploadOnWifiOnly

    val organizations = organizationController.organizationsList

    val activeOrganization = organizationController.activeOrganization

    val selectedTheme = themeController.getSelectedTheme()

    /**
     * True only while the coroutine started by signOut is between its two writes.
     */
    val isLoading: StateFlow<Boolean> = MutableStateFlow(false)

    val isInternalUploader =
        MetaConfigFactory.getConfig().observeConfig(MetaConfig.Config.INTERNAL_UPLOADER)

    val uploadVrsFlag = settingsController.uploadVrs

    val featuresInDevelopment = settingsController.featuresInDevelopment

    val simulateSevereOverheat = settingsController.simulateSevereOverheat

    fun setUploadWifiOnly(value: Boolean) {
        settingsController.setUploadWifiOnly(value)
    }

    fun setUploadVrs(value: Boolean) {
        settingsController.setUploadVrs(value)
    }

    fun setFeaturesInDevelopment(value: Boolean) {
        settingsController.setFeaturesInDevelopment(value)
    }

    fun setSimulateSevereOverheat(value: Boolean) {
        settingsController.setSimulateSevereOverheat(value)
    }

    fun setAutomaticUploads(value: Boolean) {
        settingsController.setAutomaticUploads(value)
    }

    fun setUseInfinityFocusWhileDriving(enable: Boolean) {
        settingsController.setInfinityFocusWhileDriving(enable)
    }

    fun setManualCapture(value: Boolean) {
        settingsController.setManualCapture(value)
    }

    fun setDimScreen(value: Boolean) {
        settingsController.setDimScreen(value)
    }

    fun setUseSdCard(value: Boolean) {
        settingsController.setUseSdCard(value)
    }

    fun setSharedStorageEnabled(value: Boolean) {
        settingsController.setSharedStorage(value)
    }

    fun setFlashAnimationEnabled(value: Boolean) = settingsController.setFlashAnimationEnabled(value)

    /**
     * AnalyticsManager is updated first, then the local flow is set to the same value. Only this
     * method writes analyticsFlag after its initial read, so changes made elsewhere in
     * AnalyticsManager are not picked up here.
     */
    fun setAnalytics(value: Boolean) {
        AnalyticsManager.setAnalytics(getApplication<Application>(), value)
        viewModelScope.launch {
            analyticsFlag.asMutable().emit(value)
        }
    }

    fun setMapPreview(value: Boolean) {
        settingsController.setHideMapPreview(value)
    }

    /**
     * The four open methods differ only in the URL constant they pass to openUrl on the
     * application context.
     */
    fun openHelp() {
        getApplication<Application>().openUrl(HELP_URL)
    }

    fun openForum() {
        getApplication<Application>().openUrl(FORUM_URL)
    }

    fun openPrivacyPolicy() {
        getApplication<Application>().openUrl(PRIVACY_POLICY_URL)
    }

    fun openTermsOfUse() {
        getApplication<Application>().openUrl(TERMS_OF_USE_URL)
    }

    /**
     * The logout runs on the IO dispatcher, with isLoading raised before the call and lowered
     * after it returns. Navigation is not triggered here; it comes from the user state collector
     * in init once the state becomes NotLoggedIn.
     */
    fun signOut() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.asMutable().value = true
            AuthenticationControllerImpl.logOut(getApplication<Application>())
            isLoading.asMutable().value = false
        }
    }

    /**
     * collectLatest keeps this collector running until viewModelScope is cancelled when the view
     * model is cleared. Each NotLoggedIn emission calls the callback again, and all other states
     * are ignored. If the flow's first value is already NotLoggedIn, navigation happens right
     * after the view model is created.
     */
    init {
        viewModelScope.launch {
            UserStateControllerImpl.userStateFlow
                .collectLatest { userState ->
                    when (userState) {
                        is UserState.NotLoggedIn -> navigateToAuthenticationSelection()
                        else -> {}
                    }
                }
        }
    }

    /**
     * Fixed destinations for the open methods above.
     */
    companion object {

        const val FORUM_URL =
            "https://forum.streetview-app.example/"

        const val PRIVACY_POLICY_URL =
            "https://www.streetview-app.example/privacy?locked=true"

        const val TERMS_OF_USE_URL =
            "https://www.streetview-app.example/terms?locked=true"

        const val HELP_URL =
            "https://help.streetview-app.example/hc/en-us/articles/115001661965"
    }

    /**
     * Holds the application and the navigation callback so they can be passed to each view model
     * it creates.
     */
    class Factory(
        private val application: Application,
        private val navigateToAuthenticationSelection: () -> Unit,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {

        /**
         * modelClass is not checked, so the result is always a SettingsViewModel cast unchecked to
         * T. This factory must therefore only be asked for SettingsViewModel, or the caller gets a
         * ClassCastException where it uses the result.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(
                application = application,
                settingsController = SettingsControllerImpl.getInstance(),
                organizationController = OrganizationControllerImpl,
                themeController = ThemeControllerImpl.getInstance(),
                navigateToAuthenticationSelection = navigateToAuthenticationSelection,
            ) as T
        }
    }
}
