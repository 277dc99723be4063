/*
 * Holds the explore screen's state in a single ExploreUiState flow and changes it in response to
 * map, image, search, filter and tracking events from the UI. The constructor seeds the state with
 * the last known camera position and the current map style. It then starts three background jobs:
 * one keeps the map style in sync, one turns debounced search queries into results, and one loads
 * the coordinates of local captures as a highlight filter. User filters, the selected image, its
 * creator and the screen mode are all derived from earlier state, so several methods read the
 * current value before writing a changed copy.
 */
package app.brisaria.android.presentation.explore

import android.app.Application
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.design.theme.colors.brightRedMapFixed
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.colors.mapLilac
import app.brisaria.android.common.device.location.isGpsEnabled
import app.brisaria.android.common.device.location.locationPermissionsGranded
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.location.LocationSearchController
import app.brisaria.android.domain.controller.location.LocationSearchControllerImpl
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.location.SearchedMapLocation
import app.brisaria.android.domain.model.map.CoordinatesImpl
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.domain.model.map.asLatLng
import app.brisaria.android.domain.model.userstate.UserState
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.controler.MLYImageController
import com.mapzen.android.lost.internal.FusionEngine
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update

class ExploreViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val mapController: MapController = MapControllerFactory.mapController
    private val searchController: LocationSearchController =
        LocationSearchControllerImpl()
    private val profileController: ProfileController = ProfileControllerImpl
    private val imagesController: MLYImageController =
        MLYControllerProvider.provideMLYImageController().value
    private val captureController: MLYCaptureController =
        MLYControllerProvider.provideMLYCaptureController().value
    private val userStateFlow = UserStateControllerImpl.userStateFlow

    /**
     * Equality is kept for this state, so a StateFlow holding it emits only when a copy actually
     * differs. highlightCaptureFilters is what the map highlights. userFilters is the list shown
     * in the filter sheet, including disabled entries.
     */
    @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.KEEP)
    data class ExploreUiState(
        val position: LatLng? = null,
        val displayMarker: Boolean = false,
        val imageKey: String? = null,
        val imagePosition: LatLng? = null,
        val imageRotation: Float = 0f,
        val mapStyle: MapStyle,
        val selectedSequenceId: String? = null,
        val imageCreatorUsername: String? = null,
        val imageCreatorId: String? = null,
        val isCreatorCurrentUser: Boolean = false,
        val isReportImageActionEnabled: Boolean = false,
        val isDeleteImageActionEnabled: Boolean = false,
        val date: Long? = null,
        val mode: ExploreMode = ExploreMode.MAP_FULL_SCREEN,
        val colorByAge: Boolean = false,
        val searchQuery: String = "",
        val searchResults: List<SearchedMapLocation>? = null,
        val isTrackingEnabled: Boolean = false,
        val highlightCaptureFilters: List<HighlightCaptureFilter> = listOf(HighlightCaptureFilter.AllCaptures),
        val userFilters: List<UserFilter> = emptyList(),
        val isUserFilterBottomSheetShown: Boolean = false,
        val title: String = "",
        val isBackEnabled: Boolean = false,
    )

    /**
     * One row of the user filter sheet. toggleUserFilter finds rows by this kept equality, so two
     * rows with the same title, flag and filter would both be toggled.
     */
    @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.KEEP)
    data class UserFilter(
        val title: String,
        val isEnabled: Boolean,
        val filter: HighlightCaptureFilter
    )

    /**
     * onSearchActive, openMapFullscreen, openMapImageHybrid and openImageFullscreen switch between
     * these modes. selectImage and selectSearchResult move to MAP_IMAGE_HYBRID through
     * openMapImageHybrid.
     */
    enum class ExploreMode {
        MAP_FULL_SCREEN,
        MAP_IMAGE_HYBRID,
        IMAGE_FULL_SCREEN,
        SEARCH
    }

    /**
     * Feeds setupSearchFlow. Being a StateFlow, it does not re-emit a query equal to the previous
     * one, so typing the same text again does not repeat the search.
     */
    private val searchFlow: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * Created as a MutableStateFlow but exposed read-only; every write inside the class goes
     * through asMutable(). position starts at the saved last known location, or null if none was
     * saved.
     */
    val uiState: StateFlow<ExploreUiState> =
        MutableStateFlow(
            ExploreUiState(
                position = getDefaultCameraPosition(),
                mapStyle = mapController.currentMapStyle.value
            )
        )

    init {
        BrisariaLogger.d(TAG, "ExploreViewModel init")
        // collectLatest copies every map style change into the state for as long as viewModelScope
        // lives.
        viewModelScope.launch {
            mapController.currentMapStyle
                .collectLatest {
                    uiState.asMutable().value = uiState.value.copy(mapStyle = it)
                }
        }
        setupSearchFlow()
        populateWithCapture()
    }

    /**
     * Besides updating the state, this persists every non-null position as the last known
     * location, which getDefaultCameraPosition reads when the next instance starts. A null
     * position only clears the state.
     */
    fun updatePosition(position: LatLng?) {
        uiState.asMutable().value = uiState.value.copy(position = position)
        position?.let {
            mapController.saveLastKnownLocation(
                CoordinatesImpl(it.latitude, it.longitude)
            )
        }
    }

    /**
     * Unlike selectAndCenterImage, this leaves imagePosition and imageRotation unchanged and
     * switches the mode to the map/image hybrid.
     */
    fun selectImage(imageKey: String?, imagePosition: LatLng?) {
        uiState.asMutable().value = uiState.value.copy(imageKey = imageKey)
        updatePosition(imagePosition)
        openMapImageHybrid()
    }

    /**
     * Read by openMapFullscreen to decide whether leaving for the full-screen map drops the
     * selected image and sequence. It stays true until setShouldClearPathWhenMapFullscreenOpens
     * changes it.
     */
    private var shouldClearPathWhenMapFullscreen = true

    private fun populateWithCapture() {
        // Runs on IO because it reads captures and their images; the result is one list of
        // coordinates per remaining capture.
        viewModelScope.launch(Dispatchers.IO) {
            val localCaptures = captureController.getCaptures()
                // keep only captures whose VRS file is no longer on disk
                .filter {
                    !File(it.vrsFilePath).exists()
                }
                .map { localCapture ->
                    yield()
                    imagesController.getImages(localCapture.id)
                        .map { image ->
                            LatLng(image.latitude, image.longitude)
                        }
                }

            // update applies the change atomically against the current value, because UI calls may
            // write the state at the same time. Any earlier LocationFilter is replaced and all
            // other filters are kept in their order, so a second run does not stack duplicate
            // layers.
            uiState.asMutable().update { state ->
                val filters = mutableListOf<HighlightCaptureFilter>()
                filters.addAll(state.highlightCaptureFilters.filter { it !is HighlightCaptureFilter.LocationFilter })
                filters.add(
                    HighlightCaptureFilter.LocationFilter(
                        MAP_FILTER_ID_LOCAL_CAPTURES,
                        localCaptures,
                        3f,
                        4f,
                        brightRedMapFixed.toArgb()
                    )
                )

                state.copy(
                    highlightCaptureFilters = filters
                )
            }
        }
    }

    /**
     * A null id hides the marker and clears the selected sequence; any id shows the marker for
     * that sequence.
     */
    fun highlightImageCapture(captureId: String?) {
        uiState.asMutable().value = uiState.value.copy(
            displayMarker = captureId != null,
            selectedSequenceId = captureId
        )
    }

    /**
     * Builds the sheet rows in the order viewed user, current user, all captures. For example,
     * viewing user A while logged in as B with a title for "all" gives rows [A, B, All]. A has the
     * lilac color, and B uses the filter's default color.
     */
    fun setupUserFilter(
        userId: String?,
        userName: String?,
        currentUserName: String,
        allFilterTitle: String?
    ) {
        val userFilters = mutableListOf<UserFilter>()

        val currentUserId = getCurrentUserId()
        // When the viewed user is the logged-in user, only the current-user row is added, so the
        // same user never appears twice. A null or empty userId adds no primary row.
        if (currentUserId != userId) {
            if (!userId.isNullOrEmpty()) {
                val primaryUserFilter = UserFilter(
                    title = userName ?: "",
                    isEnabled = true,
                    filter = HighlightCaptureFilter.UserFilter(
                        userId = userId,
                        color = lightColors.mapLilac.toArgb()
                    )
                )

                userFilters.add(primaryUserFilter)
            }
        }

        // No current-user row is added when nobody is logged in.
        if (!currentUserId.isNullOrEmpty()) {
            val currentUserFilter = UserFilter(
                title = currentUserName,
                isEnabled = true,
                filter = HighlightCaptureFilter.UserFilter(userId = currentUserId)
            )

            userFilters.add(currentUserFilter)
        }


        // A null title leaves out the all-captures row, so only user filters are highlighted.
        if (allFilterTitle != null) {
            val allCaptures = UserFilter(
                title = allFilterTitle,
                isEnabled = true,
                filter = HighlightCaptureFilter.AllCaptures
            )
            userFilters.add(allCaptures)
        }

        applyUserFilters(userFilters)
    }

    fun toggleUserFilter(
        userFilter: UserFilter,
        isEnabled: Boolean
    ) {
        // Only the row equal to the one passed in is changed; the list order and the other rows'
        // flags are kept.
        val userFilters = uiState.value.userFilters.map { filter ->
            if (userFilter == filter) {
                filter.copy(isEnabled = isEnabled)
            } else {
                filter
            }
        }

        applyUserFilters(userFilters)
    }

    /**
     * Disabled rows are dropped and the order is reversed, so rows [A, B, All] all enabled become
     * highlight filters [All, B, A]. With every row disabled, no highlight filter remains.
     */
    private fun applyUserFilters(userFilters: List<UserFilter>) {
        val filters = userFilters
            .filter { it.isEnabled }
            .map { it.filter }
            .asReversed()

        uiState.asMutable().value = uiState.value.copy(
            highlightCaptureFilters = filters,
            userFilters = userFilters
        )
    }

    /**
     * Reads the user state at call time, so a login change later does not rebuild filters that
     * were already set up.
     */
    private fun getCurrentUserId(): String? {
        val userState = userStateFlow.value
        return if (userState is UserState.LoggedIn) {
            userState.user.userId
        } else {
            null
        }
    }

    fun showUserFilterDialog(isShown: Boolean) {
        uiState.asMutable().value = uiState.value.copy(isUserFilterBottomSheetShown = isShown)
    }

    /**
     * Sets the image, its position and its rotation together and moves the camera there. The mode
     * is not changed.
     */
    fun selectAndCenterImage(imageKey: String?, imagePosition: LatLng?, imageRotation: Float) {
        uiState.asMutable().value = uiState.value.copy(
            imageKey = imageKey,
            imagePosition = imagePosition,
            imageRotation = imageRotation
        )
        updatePosition(imagePosition)
    }

    fun openImageFullscreen() {
        uiState.asMutable().value = uiState.value.copy(mode = ExploreMode.IMAGE_FULL_SCREEN)
    }

    /**
     * With the flag true, the image selection and sequence are cleared.
     * highlightImageCapture(null) then also hides the marker. With the flag false, the selection
     * survives the switch.
     */
    fun openMapFullscreen() {
        uiState.asMutable().value = uiState.value.copy(
            imageKey = if (shouldClearPathWhenMapFullscreen) null else uiState.value.imageKey,
            imagePosition = if (shouldClearPathWhenMapFullscreen) null else uiState.value.imagePosition,
            selectedSequenceId = if (shouldClearPathWhenMapFullscreen) null else uiState.value.selectedSequenceId,
            mode = ExploreMode.MAP_FULL_SCREEN
        )
        if (shouldClearPathWhenMapFullscreen) highlightImageCapture(null)
    }

    fun openMapImageHybrid() {
        uiState.asMutable().value = uiState.value.copy(mode = ExploreMode.MAP_IMAGE_HYBRID)
    }

    /**
     * isCreatorCurrentUser is false for a null or empty creator id, or when no profile is loaded.
     * It is computed before updateImageActions, which depends on it.
     */
    fun setImageCreator(username: String?, userId: String?) {
        uiState.asMutable().value = uiState.value.copy(
            imageCreatorUsername = username,
            imageCreatorId = userId,
            isCreatorCurrentUser = if (userId.isNullOrEmpty()) {
                false
            } else {
                profileController.profileFlow.value?.key == userId
            }
        )
        updateImageActions()
    }

    /**
     * Report and delete are mutually exclusive: with an image, report is enabled for others'
     * images and delete for the user's own. With no imageKey, both are disabled.
     */
    private fun updateImageActions() {
        uiState.asMutable().value = uiState.value.copy(
            isReportImageActionEnabled = uiState.value.imageKey != null && !uiState.value.isCreatorCurrentUser,
            isDeleteImageActionEnabled = uiState.value.imageKey != null && uiState.value.isCreatorCurrentUser,
        )
    }

    fun setDate(date: Long?) {
        uiState.asMutable().value = uiState.value.copy(date = date)
    }

    /**
     * Clearing position as well means this state change carries no camera target.
     */
    fun toggleColorByAge() {
        uiState.asMutable().value = uiState.value.copy(position = null, colorByAge = !uiState.value.colorByAge)
    }

    /**
     * The query is shown immediately, while results arrive later through searchFlow's debounce.
     */
    fun search(query: String) {
        uiState.asMutable().value = uiState.value.copy(searchQuery = query)
        searchFlow.value = query
    }

    /**
     * A location with images selects its first image at the location's coordinates, which also
     * enters hybrid mode. Without images, only the camera moves. Both paths stop tracking, so the
     * chosen place is not overridden by the device position.
     */
    fun selectSearchResult(location: SearchedMapLocation) {
        if (location.images.isNotEmpty()) {
            uiState.asMutable().value = uiState.value.copy(searchQuery = location.name, isTrackingEnabled = false)
            selectImage(location.images[0], LatLng(location.location.latitude, location.location.longitude))
        } else {
            uiState.asMutable().value = uiState.value.copy(
                position = LatLng(location.location.latitude, location.location.longitude),
                searchQuery = location.name,
                isTrackingEnabled = false
            )
        }
    }

    /**
     * Deactivating search returns to the full-screen map only when the mode is SEARCH. A false
     * value in any other mode changes nothing.
     */
    fun onSearchActive(isSearchActive: Boolean) {
        if (uiState.value.mode == ExploreMode.SEARCH && !isSearchActive) {
            uiState.asMutable().value = uiState.value.copy(mode = ExploreMode.MAP_FULL_SCREEN)
        } else if (isSearchActive) {
            uiState.asMutable().value = uiState.value.copy(mode = ExploreMode.SEARCH)
        }
    }

    /**
     * A request to enable tracking without location permission or GPS returns early and leaves the
     * flag off.
     */
    fun onToggleTracking(isTrackingEnabled: Boolean) {
        if (isTrackingEnabled
            && (!locationPermissionsGranded(getApplication())
                    || !isGpsEnabled(getApplication()))) {
            return
        }
        // When tracking goes from on to off, the last fused location becomes the position, so the
        // camera stays where tracking left it. If no location is available, the position is kept.
        if (!isTrackingEnabled && uiState.value.isTrackingEnabled) {
            FusionEngine(getApplication<Application>(), null).lastLocation?.let {
                updatePosition(LatLng(it))
            }
        }
        uiState.asMutable().value = uiState.value.copy(isTrackingEnabled = isTrackingEnabled)
    }

    fun setShouldClearPathWhenMapFullscreenOpens(shouldClearPathWhenMapFullscreen: Boolean) {
        this.shouldClearPathWhenMapFullscreen = shouldClearPathWhenMapFullscreen
    }

    fun setTitle(title: String) {
        uiState.asMutable().value = uiState.value.copy(title = title)
    }

    fun setIsBackEnabled(isBackEnabled: Boolean) {
        uiState.asMutable().value = uiState.value.copy(isBackEnabled = isBackEnabled)
    }

    private fun setupSearchFlow() {
        // debounce(200) waits 200 ms after the last keystroke. collectLatest cancels a search
        // still running when a newer query arrives, so stale results are not written. An empty
        // query clears results to null without calling the search controller or logging analytics.
        viewModelScope.launch(Dispatchers.IO) {
            searchFlow
                .debounce(200)
                .collectLatest { query ->
                    if (query.isEmpty()) {
                        uiState.asMutable().update { it.copy(searchResults = null) }
                    } else {
                        val searchResults = searchController.searchFor(query, Locale.getDefault())
                        uiState.asMutable().update { it.copy(searchResults = searchResults) }
                        AnalyticsManager.analytics.logAreaSearch()
                    }
                }
        }
    }

    override fun onCleared() {
        BrisariaLogger.d(TAG, "ExploreViewModel cleared")
        super.onCleared()
    }

    /**
     * Returns null when no location was saved, leaving the initial camera position unset.
     */
    private fun getDefaultCameraPosition(): LatLng? {
        return mapController.getLastKnownLocation()?.asLatLng()
    }

    companion object {
        private const val TAG = "ExploreViewModel"

        private const val MAP_FILTER_ID_LOCAL_CAPTURES = "local_captures"
    }
}
