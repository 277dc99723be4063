/*
 * Drives the Android home screen: one immutable HomepageUiState snapshot in a StateFlow is rebuilt
 * with copy() whenever profile, user state, welcome-card prompts, map style, capture controller,
 * captures or upload progress emit. onUiVisible launches one collector per source and records each
 * Job, and onUiHidden cancels those jobs, so the two calls are meant to alternate. Captures go
 * through handleCapturesCollected, which sorts them, splits local from remote, derives the upload,
 * processing and visible-list items and may trigger paging or an automatic upload. Email
 * confirmation and email-update verification run on the IO dispatcher and skip a request that
 * repeats the last one.
 */
package app.brisaria.android.presentation.homepage

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.captures.local.LocalCapture
import app.brisaria.android.data.captures.remote.CachedRemoteCapturesFetcher
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.UserPromptsController
import app.brisaria.android.domain.controller.UserPromptsControllerImpl
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.capture.CaptureController
import app.brisaria.android.domain.controller.capture.CaptureControllerImpl
import app.brisaria.android.domain.controller.capture.unwrap
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsController
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.domain.model.profile.Profile
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.common.compose.IntentStatus
import app.brisaria.android.presentation.common.deeplinks.ConfirmEmailData
import app.brisaria.android.presentation.common.startup.UploadOnAppStartupHandler
import app.brisaria.android.presentation.profile.CapturesListItem
import app.brisaria.android.presentation.profile.toCapturesListItems
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.controler.MLYImageControllerImpl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomepageViewModel
  (
  application: Application,
  private val userName: String?,
  internal val userId: String,
  internal val profileController: ProfileController = ProfileControllerImpl,
  private val userPromptsController: UserPromptsController,
  private val mapController: MapController = MapControllerFactory.mapController,
  internal val settingsController: SettingsController = SettingsControllerImpl.getInstance(),
  private val uploadOnAppStartupHandler: UploadOnAppStartupHandler,
) :
  AndroidViewModel(application) {

  companion object {
    private const val TAG: String = "HomepageViewModel"
    /**
     * Compared with >=, so with 3 the old-user card can show only while the started-session count
     * is 0, 1 or 2.
     */
    private const val NUMBER_OF_SESSIONS_TO_DISMISS_NEW_USER_PROMPT: Int = 3
    /**
     * shouldShowOldUserWelcomeCard hides the card once System.currentTimeMillis() reaches or
     * passes this value.
     */
    private const val OLD_USER_WELCOME_CARD_END_DATE_MILLIS: Long = 1711929600000
    //April 01 2024 0:00:00.00 UTC
  }

  // The screen's whole state; every change in this class replaces it via _uiState.value.copy(...)
  // rather than mutating fields.
  data class HomepageUiState(
    val isLoading: Boolean = false,
    val isCaptureSectionLoading: Boolean = true,
    val isLoggedIn: Boolean = true,
    val userName: String,
    val userId: String,
    val userAvatarUrl: String? = null,
    val showNewUserWelcomeCard: Boolean = false,
    val showOldUserWelcomeCard: Boolean = false,
    val capturesToUploadItem: CapturesToUploadItem? = null,
    val processingCapturesItem: ProcessingCapturesItem? = null,
    val uploadInProgressItem: UploadInProgressItem? = null,
    val communityNewsCardItems: List<CommunityNewsCardItem> = emptyList(),
    val remoteCaptures: List<CapturesListItem> = emptyList(),
    val captureToUpload: List<CapturesListItem> = emptyList(),
    val previewedCapture: Capture? = null,
    val mapStyle: MapStyle,
    val isRefreshing: Boolean = false,
    val userEmailUpdated: IntentStatus = IntentStatus.NONE,
    val emailConfirmation: IntentStatus = IntentStatus.NONE,
    val localImages: List<List<LatLng>> = emptyList()
  )

  // immediately is true when at least one pending capture is WAITING_FOR_WIFI.
  data class CapturesToUploadItem(
    val imagesNumber: Int,
    val sizeInMb: Long,
    val immediately: Boolean
  )

  // startDate and endDate hold the oldest and newest capture timestamps of the processing group.
  data class ProcessingCapturesItem(
    val numberOfCaptures: Int,
    val startDate: Long,
    val endDate: Long
  )

  data class UploadInProgressItem(
    val totalSizeInMB: Long,
    val uploadedSizeInMB: Long
  )

  // Set only by handleCapturesCollected, so both welcome-card checks see false until the first
  // capture list arrives.
  private var hasLocalCaptures: Boolean = false

  // isLoggedIn and mapStyle are snapshots taken at construction; initMapStyle and the user-state
  // collector keep them current later.
  private val _uiState =
    MutableStateFlow(
      HomepageUiState(
        isLoggedIn = UserStateControllerImpl.isLoggedIn(),
        userName = userName.orEmpty(),
        userId = userId,
        communityNewsCardItems = mockCommunityNewsItems,
        mapStyle = mapController.currentMapStyle.value
      )
    )
  val uiState: StateFlow<HomepageUiState> = _uiState
  internal val imageController: MLYImageControllerImpl =
    MLYImageControllerImpl()
  // Built once per view model; an empty userId is passed as null through takeIf, and the SD-card
  // setting is read only at this moment.
  internal val captureController: StateFlow<CaptureController> =
    MutableStateFlow(
      CaptureControllerImpl.Factory.create(
        userId = userId.takeIf(String::isNotEmpty),
        isCurrentUser = true,
        tokenProvider = AuthenticationControllerImpl,
        isLocalSourceEnabled = true,
        isUploadEnabled = true,
        useSDCard = settingsController.useSdCard.value,
        mlyCaptureController =
          MLYControllerProvider.provideMLYCaptureController().value as MLYCaptureController
      )
    )

  init {
    BrisariaLogger.d(TAG, "HomepageViewModel init")
  }
  // Starts true so the first capture list can request another page; handleCapturesCollected
  // recomputes it.
  private var hasLoadMore: Boolean = true

  // Lets the first loadMoreCaptures call run even when hasLoadMore is already false; cleared on
  // that first call.
  internal var isFirstLoad: Boolean = true

  private val jobsToStopOnHiddenUi: MutableList<Job> = mutableListOf()

  // Every call launches a fresh set of collectors, so it should be paired with onUiHidden to avoid
  // duplicates running side by side.
  fun onUiVisible() {
    BrisariaLogger.d(TAG, "On Homepage UI visible")
    initCaptureController()
    initCaptures()
    initProfile()
    initWelcomeCard()
    initMapStyle()
    initImages()
  }

  fun onUiHidden() {
    BrisariaLogger.d(TAG, "On Homepage UI hidden")
    // Only jobs added to this list stop here. The one-shot profile load in initProfile is not
    // tracked and runs until it finishes or viewModelScope is cancelled.
    jobsToStopOnHiddenUi.forEach {
      try {
        it.cancel("On UI hidden")
      } catch (cancellationException: CancellationException) {
        BrisariaLogger.w(
          TAG,
          "Handled cancellation exception on hiding UI",
          cancellationException
        )
      }
    }
    BrisariaLogger.d(TAG, "HomepageViewModel cancelled ${jobsToStopOnHiddenUi.size} jobs")
    // Emptied so the next onUiVisible starts tracking only its own jobs.
    jobsToStopOnHiddenUi.clear()
  }

  fun onCloseWelcomeCard() {
    userPromptsController.dismissWelcomeCard()
  }

  override fun onCleared() {
    // The capture controller is cleaned before the base class finishes clearing, while
    // viewModelScope work is being torn down.
    captureController.value.onClean()
    BrisariaLogger.d(TAG, "HomepageViewModel onCleared")
    super.onCleared()
  }

  // Defaults read live state, so callers may pass explicit values to evaluate other cases.
  // Example: not dismissed, no upload, nothing processing, no local captures and a profile with
  // sequences == 0 gives true; a null profile gives false.
  internal fun shouldShowNewUserWelcomeCard(
    hasWelcomeCardBeenDismissed: Boolean = userPromptsController.hasWelcomeCardBeenDismissed.value,
    profile: Profile? = profileController.profileFlow.value,
    isUploadInProgress: Boolean = _uiState.value.uploadInProgressItem != null,
    isCaptureInProcessing: Boolean = _uiState.value.processingCapturesItem != null
  ): Boolean {
    return !hasWelcomeCardBeenDismissed &&
      !isUploadInProgress &&
      !isCaptureInProcessing &&
      !hasLocalCaptures &&
      profile != null &&
      profile.sequences == 0
  }


  // Checks run in order: dismissed or too many sessions, then no captures at all, then the end
  // time. Example: sessions 1, no local captures and profile.sequences 5 passes the first two
  // checks and depends only on the clock.
  internal fun shouldShowOldUserWelcomeCard(
    hasWelcomeCardBeenDismissed: Boolean = userPromptsController.hasWelcomeCardBeenDismissed.value,
    numberOfStartedSessions: Int = userPromptsController.numberOfStartedSessions.value.toInt(),
    profile: Profile? = profileController.profileFlow.value
  ): Boolean {
    if (
      hasWelcomeCardBeenDismissed ||
      numberOfStartedSessions >= NUMBER_OF_SESSIONS_TO_DISMISS_NEW_USER_PROMPT
    ) {
      return false
    }
    if (!hasLocalCaptures && (profile == null || profile.sequences <= 0)) {
      return false
    }

    if (System.currentTimeMillis() >= OLD_USER_WELCOME_CARD_END_DATE_MILLIS) {
      return false
    }
    return true
  }

  // Four tracked collectors re-evaluate welcome-card and upload-progress state whenever dismissal,
  // session count, profile or upload progress changes.
  private fun initWelcomeCard() {
    jobsToStopOnHiddenUi.add(
      viewModelScope.launch {
        userPromptsController.hasWelcomeCardBeenDismissed.collectLatest {
          InitWelcomeCardCollector(this@HomepageViewModel)(it)
        }
      }
    )
    jobsToStopOnHiddenUi.add(viewModelScope.launch {
      userPromptsController.numberOfStartedSessions.collectLatest {
        InitWelcomeCardCountCollector(this@HomepageViewModel)(it)
      }
    })

    jobsToStopOnHiddenUi.add(viewModelScope.launch {
      profileController.profileFlow.collectLatest { InitWelcomeCardProfileCollector(this@HomepageViewModel)(it) }
    })
    jobsToStopOnHiddenUi.add(viewModelScope.launch {
      // uploadProgressDataFlow may be null; then the elvis branch clears the upload item.
      // collectLatest returns Unit, so that branch does not run when a non-null flow completes.
      captureController.value.uploadProgressDataFlow?.collectLatest {
        runUploadProgress(it)
      } ?: let { _uiState.value = _uiState.value.copy(uploadInProgressItem = null) }
    })
  }

  private fun initProfile() {
    jobsToStopOnHiddenUi.add(
      viewModelScope.launch {
        profileController.profileFlow.collectLatest { profile -> InitProfileCollector(this@HomepageViewModel)(profile) }
      }
    )
    // The one-shot profile load runs only when a user name was supplied, reading the access token
    // value current at launch.
    userName?.let {
      viewModelScope.launch(Dispatchers.IO) {
        val accessToken =
          AuthenticationControllerImpl.accessToken.value
        profileController.loadProfileData(
          accessToken,
          userName,
          true
        )
      }
    }
    jobsToStopOnHiddenUi.add(viewModelScope.launch {
      UserStateControllerImpl.userStateFlow.collectLatest { InitProfileUserStateCollector(this@HomepageViewModel)(it) }
    })
  }

  // collectLatest cancels an unfinished initCaptureControllerAction when the provider emits a new
  // controller.
  private fun initCaptureController(){
    jobsToStopOnHiddenUi.add(viewModelScope.launch{
      MLYControllerProvider.provideMLYCaptureController().collectLatest {
        initCaptureControllerAction(this@HomepageViewModel, it)
      }
    })
  }

  // The collector's own coroutine scope is handed to initCapturesAction along with the view model.
  private fun initCaptures() {
    jobsToStopOnHiddenUi.add(viewModelScope.launch {
      captureController.collectLatest { initCapturesAction(this, this@HomepageViewModel, it) }
    })
  }

  private fun initMapStyle() {
    jobsToStopOnHiddenUi.add( viewModelScope.launch {
      mapController.currentMapStyle.collectLatest {
        InitMapStyleCollector(this@HomepageViewModel)(it)
      }
    })
  }

  private fun initImages() {
    jobsToStopOnHiddenUi.add(viewModelScope.launch(Dispatchers.IO) {
      // The provider's current value is cast to MLYCaptureController; stateIn(this) suspends until
      // the first geometry value and shares the flow inside this tracked job, so cancelling the
      // job also stops it.
      val geometryFlow = (MLYControllerProvider.provideMLYCaptureController().value as MLYCaptureController).getCapturesAsFlow()
        .stateIn(this)

        geometryFlow.collectLatest {
          InitImagesCollector(this@HomepageViewModel)(it)
        }
    })
  }

  // Puts the capture section back into loading with an empty remote list before new captures are
  // processed.
  internal fun handleCapturesCollectedInitializing() {
    _uiState.value = _uiState.value.copy(
      isCaptureSectionLoading = true,
      remoteCaptures = emptyList()
    )
  }

  // Turns a full capture list into the upload, processing and visible-list items, then may page
  // further and handle upload-on-start.
  internal fun handleCapturesCollected(captures: List<Capture>) {
    // Compares the incoming count with the list items already shown. Example: 50 shown and 260
    // received gives 210 >= 200, so more pages are assumed.
    hasLoadMore = captures.size - _uiState.value.remoteCaptures.size >= 200
    val sortedCaptures =
      captures.sortedWith { a, b -> b.captureTimestampMillis.compareTo(a.captureTimestampMillis) }
    val remoteCaptures = sortedCaptures.filterIsInstance<CachedRemoteCapturesFetcher.RemoteCapture>()
    // The sorted list goes to handleCapturesCollectedAction on IO only when nothing is previewed
    // or the previewed capture's id is missing from the new list.
    if(_uiState.value.previewedCapture == null || captures.none { it.id == _uiState.value.previewedCapture?.id }) {
      viewModelScope.launch(Dispatchers.IO) {
        handleCapturesCollectedAction(sortedCaptures, this@HomepageViewModel)
      }
    }

    val localCaptures = sortedCaptures.filterIsInstance<LocalCapture>()
    hasLocalCaptures = localCaptures.isNotEmpty()
    // Only READY_TO_UPLOAD and WAITING_FOR_WIFI local captures count as pending uploads;
    // captureToUpload below still lists every local capture.
    val capturesToUpload = localCaptures.filter {
      it.state == Capture.Companion.CaptureState.READY_TO_UPLOAD ||
        it.state == Capture.Companion.CaptureState.WAITING_FOR_WIFI
    }

    val processingCapturesExpirationAfterDays = 14
    // 14 * 24 * 3600 is 1,209,600 as Int; multiplying by 1000L widens to Long, giving
    // 1,209,600,000 ms, so the cutoff is 14 days ago.
    val processingCapturesExpirationTime = System.currentTimeMillis() - processingCapturesExpirationAfterDays * 24 * 3600 * 1000L
    val processingCaptures =
      remoteCaptures.filter { it.state == Capture.Companion.CaptureState.PRE_PROCESSING_BACKEND && it.captureTimestampMillis > processingCapturesExpirationTime }
    // && binds tighter than ||, so PROCESSING_BACKEND and PROCESSING captures are visible only
    // with a preview image, while LIVE and FAILED_IN_PROCESSING always are.
    val visibleRemoteCaptures = remoteCaptures.filter { it.state == Capture.Companion.CaptureState.LIVE ||
      it.state == Capture.Companion.CaptureState.FAILED_IN_PROCESSING ||
      it.state == Capture.Companion.CaptureState.PROCESSING_BACKEND && it.previewImage !is Capture.Companion.ImageResource.NoImage ||
      it.state == Capture.Companion.CaptureState.PROCESSING && it.previewImage !is Capture.Companion.ImageResource.NoImage
    }
    _uiState.value = _uiState.value.copy(
      isCaptureSectionLoading = false,
      showNewUserWelcomeCard = shouldShowNewUserWelcomeCard(),
      showOldUserWelcomeCard = shouldShowOldUserWelcomeCard(),
      capturesToUploadItem = if (capturesToUpload.isEmpty()) null else {
        val totalSize = capturesToUpload.sumOf { it.sizeInBytes }

        CapturesToUploadItem(
          imagesNumber = capturesToUpload.sumOf { it.imagesNumber },
          // Size in MB, rounded up
          sizeInMb = (totalSize shr 20) + if ((totalSize and 0xFFFFF) == 0L) 0 else 1,
          immediately = capturesToUpload.any { it.state == Capture.Companion.CaptureState.WAITING_FOR_WIFI }
        )
      },
      processingCapturesItem = if (processingCaptures.isEmpty()) null else ProcessingCapturesItem(
        processingCaptures.size,
        processingCaptures.last().captureTimestampMillis,
        processingCaptures.first().captureTimestampMillis
      ),
      remoteCaptures = visibleRemoteCaptures.toCapturesListItems(),
      captureToUpload = localCaptures.toCapturesListItems()
    )
    // When more pages may exist but nothing LIVE is visible yet, the next page is requested
    // automatically.
    if(hasLoadMore && visibleRemoteCaptures.none { it.state == Capture.Companion.CaptureState.LIVE }){
      loadMoreCaptures()
    }
    handleUploadOnAppStart(capturesToUpload.isNotEmpty())

  }

  // The shortcut state follows whether pending uploads exist; when the handler's
  // startUploadOnAppStart flag is set, uploads are launched and the handler is then notified.
  private fun handleUploadOnAppStart(hasCapturesToUpload: Boolean) {
    uploadOnAppStartupHandler.setStartUploadOnAppStartShortcut(
      hasCapturesToUpload,
      BrisariaApplication.appContext
    )
    if (uploadOnAppStartupHandler.startUploadOnAppStart) {
      uploadAllCaptures()
      uploadOnAppStartupHandler.onUploadOnAppStart()
    }
  }

  private var confirmEmailData: ConfirmEmailData? = null

  private var updateEmailNonce: String? = null

  // The saved nonce is cleared before verification, so it is consumed at most once.
  fun checkEmailUpdateSavedIntent() {
    profileController.emailUpdateIntentNonce?.let {
      profileController.emailUpdateIntentNonce = null
      verifyUpdatedEmail(it)
    }
  }
  // Returns early on missing input or on the same email and nonce pair as the last request, so
  // repeated deep-link delivery starts one confirmation.
  fun confirmEmail(nonce: String?, email: String?) {
    if (nonce == null || email == null) {
      return
    }
    if (confirmEmailData?.email == email && confirmEmailData?.nonce == nonce) {
      return
    }
    confirmEmailData = ConfirmEmailData(email, nonce)
    viewModelScope.launch(Dispatchers.IO) { confirmEmailAction(nonce, this@HomepageViewModel, email) }
  }

  fun resetEmailConfirmation() {
    _uiState.value = _uiState.value.copy(emailConfirmation = IntentStatus.NONE)
  }

  // Only the most recent nonce is remembered; a different nonce replaces it and starts a new
  // verification.
  fun verifyUpdatedEmail(nonce: String?) {
    if (updateEmailNonce == nonce || nonce == null) {
      return
    }
    updateEmailNonce = nonce
    viewModelScope.launch(Dispatchers.IO) { runVerifyUpdatedEmail(nonce) }
  }

  fun resetEmailVerificationStatus() {
    _uiState.value = _uiState.value.copy(userEmailUpdated = IntentStatus.NONE)
  }

  // A Loading placeholder is appended, the next page is fetched on IO, and afterwards every
  // non-CaptureItem entry is removed, which also drops the placeholder.
  fun loadMoreCaptures() {
    if(hasLoadMore || isFirstLoad)
    {
      isFirstLoad = false

      viewModelScope.launch {
        _uiState.value = _uiState.value.copy(
          remoteCaptures = _uiState.value.remoteCaptures.plus(CapturesListItem.Loading)
        )
        withContext(Dispatchers.IO) {
          runLoadMoreCaptures()
        }
        _uiState.value = _uiState.value.copy(
          isCaptureSectionLoading = false,
          remoteCaptures = _uiState.value.remoteCaptures.filter{ it is CapturesListItem.CaptureItem },
        )
      }
    }
  }

  // Without an active organization nothing is uploaded. Otherwise all current capture ids are
  // unwrapped and passed in one upload call on IO.
  fun uploadAllCaptures() {
    val activeOrganization = OrganizationControllerImpl.activeOrganization.value ?: return

    viewModelScope.launch(Dispatchers.IO) {
      captureController.value.upload(
        user = (UserStateControllerImpl.userStateFlow.value as UserState.LoggedIn).user,
        conditions = CaptureUploader.UploadConditions(true, false),
        capturesIds =
          captureController.value.captures.value.unwrap().map { it.id },
        organization = activeOrganization
      )
    }
  }

  // isRefreshing stays true only while runRefreshCaptures runs on IO, then returns to false.
  fun refresh() {
    viewModelScope.launch {
      _uiState.value = _uiState.value.copy(isRefreshing = true)
      withContext(Dispatchers.IO) {
        runRefreshCaptures()
      }
      _uiState.value = _uiState.value.copy(isRefreshing = false)
    }
  }

  // The upload item is cleared right away instead of waiting for the progress flow to report.
  fun stopUploads(){
    captureController.value.stopAllUploads()
    _uiState.value = _uiState.value.copy(uploadInProgressItem = null)
  }

  // Supplies the user-prompts controller built on the default shared preferences; the other
  // controllers fall back to the constructor defaults.
  class Factory(
    private val application: Application,
    private val userName: String?,
    private val userId: String,
    private val uploadOnAppStartupHandler: UploadOnAppStartupHandler
  ) : ViewModelProvider.AndroidViewModelFactory(application) {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
      val userPromptsController: UserPromptsController = UserPromptsControllerImpl(
          sharedPreferences
        )

      return HomepageViewModel(
        application,
        userName,
        userId,
        userPromptsController = userPromptsController,
        uploadOnAppStartupHandler = uploadOnAppStartupHandler
      )
        as T
    }
  }
}
