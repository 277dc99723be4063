/*
 * Backs a user profile screen by merging profile data, the current map style and capture lists
 * into one ProfileUiState stream that the UI observes. Construction starts collectors for the
 * profile, the map style and the capture images, and launches a background profile load. Capture
 * paging depends on captureController, which is only set later through initCaptureController.
 * Until it is set, initCaptures, loadMoreCaptures and refresh do nothing. Each capture batch
 * passes through handleCapturesCollected, which splits it into visible remote captures, local
 * captures still to upload and a summary of captures awaiting early processing.
 */
package app.brisaria.android.presentation.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.captures.local.LocalCapture
import app.brisaria.android.data.captures.remote.CachedRemoteCapturesFetcher
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.capture.CaptureController
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsController
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.Capture.Companion.CaptureState
import app.brisaria.android.domain.model.capture.Capture.Companion.ImageResource
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.homepage.HomepageViewModel
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.turf.TurfMeasurement
import com.brisaria.sdk.controler.MLYImageControllerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Every controller defaults to a shared instance, so Factory only supplies the application,
 * username and isCurrentUser. isCurrentUser decides which profile flow is followed and whether
 * local and failed captures are shown.
 */
class ProfileViewModel(
    application: Application,
    internal val username: String,
    internal val isCurrentUser: Boolean,
    private val mapController: MapController = MapControllerFactory.mapController,
    private val profileController: ProfileController = ProfileControllerImpl,
    internal val settingsController: SettingsController = SettingsControllerImpl.getInstance(),
) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "ProfileViewModel"
    }

    /**
     * equals and hashCode are kept so the StateFlow can skip re-emitting a state equal to the
     * current one, while toString is left out.
     */
    @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.KEEP)
    data class ProfileUiState(
        val isLoading: Boolean = false,
        val isCaptureSectionLoading: Boolean = true,
        val isCurrentUser: Boolean = false,
        val userName: String,
        val userId: String,
        val userAvatarUrl: String? = null,
        val userDistance: Double = 0.0,
        val userImageCount: Int = 0,
        val userAbout: String? = null,
        val userJoinDate: Long? = null,
        val captures: List<CapturesListItem> = emptyList(),
        val capturesToUpload: List<CapturesListItem> = emptyList(),
        val numberOfImages: Int = 0,
        val previewedCapture: Capture? = null,
        val mapStyle: MapStyle,
        val processingCapturesItem: HomepageViewModel.ProcessingCapturesItem? = null,
        val isRefreshing: Boolean = false,
        val localImages: List<List<LatLng>> = emptyList(),
    )

    /**
     * The modelClass argument is ignored and the result is cast unchecked, so this factory only
     * works when asked for a ProfileViewModel.
     */
    class Factory(
        private val application: Application,
        private val username: String,
        private val isCurrentUser: Boolean,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {

        override fun <T : ViewModel> create(
            modelClass: Class<T>,
        ): T = ProfileViewModel(
            application,
            username,
            isCurrentUser,
        ) as T
    }

    /**
     * It is exposed as a read-only StateFlow but backed by a MutableStateFlow, and writes inside
     * the class go through asMutable(). It starts with isLoading true, an empty userId and the map
     * style current at construction.
     */
    val uiState: StateFlow<ProfileUiState> = MutableStateFlow(
        ProfileUiState(
            isLoading = true,
            isCurrentUser = isCurrentUser,
            userName = username,
            userId = "",
            mapStyle = mapController.currentMapStyle.value,
        ),
    )

    /**
     * Every use is guarded by isInitialized, because this property is only filled after
     * initCaptureController has run.
     */
    internal lateinit var captureController: CaptureController
    /**
     * Recomputed by handleCapturesCollected and read by loadMoreCaptures to decide whether another
     * page is fetched.
     */
    private var hasLoadMore = true
    /**
     * Lets the first loadMoreCaptures call run even when hasLoadMore is false. initCaptures sets
     * it back to true.
     */
    private var isFirstLoad = true

    internal val imageController = MLYImageControllerImpl()

    /**
     * Each init call only launches coroutines, so this block returns at once and state arrives
     * asynchronously.
     */
    init {
        BrisariaLogger.d(ProfileViewModel.Companion.TAG, "ProfileViewModel init")
        initProfile()
        initMapStyle()
        initImages()
    }

    override fun onCleared() {
        BrisariaLogger.d(ProfileViewModel.Companion.TAG, "ProfileViewModel onCleared")
        // The guard is needed because the screen can be cleared before a capture controller was
        // ever assigned.
        if (::captureController.isInitialized) {
            captureController.onClean()
        }
        super.onCleared()
    }

    private fun initProfile() {
        viewModelScope.launch {
            // collectLatest cancels an unfinished handler whenever a newer profile or profile list
            // is emitted.
            if (isCurrentUser) {
                profileController.profileFlow.collectLatest { profile -> applyProfile(profile) }
            } else {
                profileController.cachedProfilesFlow.collectLatest { profiles -> ProfileInitCollector(this@ProfileViewModel)(profiles) }
            }
        }

        // This runs on IO alongside the collectors above, and its results reach the UI only
        // through those flows. The access token is read once, at launch.
        viewModelScope.launch(Dispatchers.IO) {
            // if current user, load his own profile
            // otherwise load cached profiles that match the username
            profileController.loadProfileData(
                accessToken = AuthenticationControllerImpl.accessToken.value,
                userName = username,
                currentUser = isCurrentUser,
            )
        }
    }

    private fun initMapStyle() {
        viewModelScope.launch {
            mapController.currentMapStyle.collectLatest { mapStyle -> applyMapStyle(mapStyle) }
        }
    }

    private fun initImages() {
        // The suspending stateIn waits for the first capture list and then shares the flow in
        // viewModelScope while it is collected on IO.
        viewModelScope.launch(Dispatchers.IO) {
            MLYControllerProvider
                .provideMLYCaptureController()
                .value.getCapturesAsFlow()
                .stateIn(viewModelScope)
                .collectLatest { caps -> applyCaptureImages(caps) }
        }
    }

    /**
     * The check only looks at the property at call time, so the collector launched here is what
     * eventually supplies the controller.
     */
    internal fun initCaptureController(userId: String) {
        if (!::captureController.isInitialized) {
            viewModelScope.launch {
                MLYControllerProvider
                    .provideMLYCaptureController()
                    .collectLatest { mlyCaptureController -> applyCaptureController(userId, mlyCaptureController) }
            }
        }
    }

    /**
     * Does nothing until captureController is set. Resetting isFirstLoad forces the first page to
     * load whatever hasLoadMore currently holds.
     */
    internal fun initCaptures() {
        if (::captureController.isInitialized) {
            viewModelScope.launch {
                captureController.captures.collectLatest { caps -> applyCapturesResource(caps) }
            }

            isFirstLoad = true
            loadMoreCaptures()
        }
    }

    /**
     * Empties the list and shows the section loader while a new capture source starts emitting.
     */
    internal fun handleCapturesCollectedInitializing() {
        uiState.asMutable().value =
            uiState.value.copy(
                isCaptureSectionLoading = true,
                captures = emptyList(),
            )
    }

    internal fun handleCapturesCollected(captures: List<Capture>) {
        // Treats a growth of at least 200 items as a full page. For example, with 40 items shown,
        // a new batch of 250 gives 210, so more pages are assumed; a batch of 230 gives 190, so
        // they are not. The shown count is the filtered list and may include a Loading
        // placeholder.
        hasLoadMore = captures.size - uiState.value.captures.size >= 200

        // Sorting newest first makes first() the newest capture and last() the oldest in every
        // list derived from this one.
        val sortedCaptures = captures.sortedByDescending { it.captureTimestampMillis }
        val remoteCaptures = sortedCaptures.filterIsInstance<CachedRemoteCapturesFetcher.RemoteCapture>()
        val previewedCapture = uiState.value.previewedCapture
        // if no capture is previewed or the previewed one is no longer in the list, preview the newest one
        if (previewedCapture == null || captures.none { it.id == previewedCapture.id }) {
            // Receives the sorted list, so it has the newest capture first.
            viewModelScope.launch(Dispatchers.IO) { previewCapturedCapture(sortedCaptures) }
        }

        val localCaptures =
            if (isCurrentUser) {
                // Only the profile owner sees local captures waiting to upload.
                sortedCaptures.filterIsInstance<LocalCapture>()
            } else {
                emptyList()
            }

        // 14 × 24 × 3600 = 1,209,600 seconds, which is multiplied by 1,000 below to get
        // milliseconds.
        val earlyProcessingDuration = 14L * 24L * 3600L // 14 days
        val earlyProcessingExpirationTime =
            System.currentTimeMillis() - (earlyProcessingDuration * 1_000L)
        val earlyProcessingCapturesCandidates =
            remoteCaptures.filter {
                // These captures are counted in the summary item only, because
                // PRE_PROCESSING_BACKEND is not one of the states the list filter below keeps.
                it.state == CaptureState.PRE_PROCESSING_BACKEND &&
                    it.captureTimestampMillis > earlyProcessingExpirationTime
            }

        val remoteCapturesFiltered =
            remoteCaptures.filter {
                // show live captures, the user's own failed ones and processing ones that already have a preview
                if (!(
                        it.state == CaptureState.LIVE ||
                            it.state == CaptureState.FAILED_IN_PROCESSING && isCurrentUser ||
                            it.state == CaptureState.PROCESSING_BACKEND && it.previewImage !is ImageResource.NoImage ||
                            it.state == CaptureState.PROCESSING && it.previewImage !is ImageResource.NoImage
                    )
                ) {
                    return@filter false
                }
                return@filter true
            }

        uiState.asMutable().value =
            uiState.value.copy(
                isCaptureSectionLoading = false,
                captures = remoteCapturesFiltered.toCapturesListItems(),
                capturesToUpload = localCaptures.toCapturesListItems(),
                processingCapturesItem =
                    if (earlyProcessingCapturesCandidates.isEmpty()) {
                        null
                    } else {
                        // Because the list is sorted newest first, startDate comes from the oldest
                        // candidate and endDate from the newest.
                        HomepageViewModel.ProcessingCapturesItem(
                            numberOfCaptures = earlyProcessingCapturesCandidates.size,
                            startDate = earlyProcessingCapturesCandidates.last().captureTimestampMillis,
                            endDate = earlyProcessingCapturesCandidates.first().captureTimestampMillis,
                        )
                    },
            )
        // if no displayed capture is live yet and more pages exist, load the next one
        if (remoteCapturesFiltered.none { it.state == CaptureState.LIVE } && hasLoadMore) {
            // isFirstLoad is already false at this point, so this call only fetches when
            // hasLoadMore is true.
            loadMoreCaptures()
        }
    }

    fun loadMoreCaptures() {
        // Either a fresh start (isFirstLoad) or a full previous page (hasLoadMore) allows a fetch.
        if (::captureController.isInitialized && (hasLoadMore || isFirstLoad)) {
            // Cleared before launching, so later calls depend on hasLoadMore alone.
            isFirstLoad = false
            viewModelScope.launch(Dispatchers.IO) {
                // show loading animation
                uiState.asMutable().update { state ->
                    state.copy(
                        captures = state.captures + CapturesListItem.Loading,
                    )
                }
                // fetch more captures
                captureController.loadMore()
                // remove loading animation
                uiState.asMutable().update { state ->
                    state.copy(
                        isCaptureSectionLoading = false,
                        captures =
                            state.captures.filter { capturesListItem ->
                                when (capturesListItem) {
                                    // Every Loading entry is dropped here, including any left by
                                    // an overlapping call, and real capture items are kept.
                                    CapturesListItem.Loading -> false
                                    is CapturesListItem.CaptureItem -> true
                                }
                            },
                    )
                }
            }
        }
    }

    /**
     * Refreshes the capture controller
     * Useful when we want to force refresh
     * */
    fun refresh() {
        // Has no effect before the capture controller exists. isRefreshing brackets the reload so
        // the UI can show a pull-to-refresh indicator.
        if (::captureController.isInitialized) {
            viewModelScope.launch(Dispatchers.IO) {
                uiState.asMutable().update { it.copy(isRefreshing = true) }
                captureController.reload()
                uiState.asMutable().update { it.copy(isRefreshing = false) }
            }
        }
    }
}
