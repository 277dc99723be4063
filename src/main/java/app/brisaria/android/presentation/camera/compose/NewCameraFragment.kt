/*
 * Hosts the Compose camera screen in a fragment and manages picture-in-picture and a
 * screen-dimming power-save mode around it. Three collectors started in onViewCreated watch the
 * view model. One pushes fresh PiP params when the capture state changes. The other two start a
 * delayed dim while capture runs with overheating or power-save mode on, outside PiP. Dimming is
 * tracked by screenDimmed and dimScreenJob and is undone by tapping the dim overlay, entering PiP
 * or stopping the fragment. A receiver, live between onStart and onStop, turns the PiP remote
 * action's broadcast into a capture click.
 */
package app.brisaria.android.presentation.camera.compose

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.common.device.capture.Dimension
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.OverheatState

import com.brisaria.app.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewCameraFragment : BaseFragment() {
    /**
     * Holds the pending or running dim attempt; each activatePowerSave call cancels the previous
     * one before launching, and deactivatePowerSave cancels and waits for it.
     */
    private var dimScreenJob: Job? = null
    private val viewModel by viewModels<CameraScreenViewModel>()
    /**
     * Forwards every received broadcast to handlePipAction, which does the filtering by action.
     */
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handlePipAction(intent)
        }
    }
    /**
     * Read by ScreenDimLayer; set true only after brightness is lowered in activatePowerSave and
     * reset to false in deactivatePowerSave.
     */
    val screenDimmed = MutableStateFlow(false)
    /**
     * Is false below Android 8 whatever the view model says, so code guarded by it can call PiP
     * APIs.
     */
    val pipEnabled: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && viewModel.pictureInPicture.value

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The dim layer is a sibling of the camera screen and is drawn above it through its
        // zIndex, not through composition order.
        val composeView = ComposeView(requireContext())
        BrisariaLogger.d(TAG, "onCreateView")
        composeView.setContent {
            BrisariaTheme {
                ComposeCameraScreen()
                ScreenDimLayer()
            }
        }
        return composeView
    }

    @Composable
    fun ScreenDimLayer() {
        val dimScreen = screenDimmed.collectAsState().value
        // The overlay sits at twice the dialog drawing order so it covers dialogs too, and its
        // click handler takes the tap, so the first tap only restores brightness instead of
        // reaching a camera control.
        if (dimScreen)
            Spacer(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(brisariaDrawingOrder.dialog * 2)
                    .clickable {
                        // Switches off the main thread because deactivatePowerSave suspends on
                        // cancelAndJoin.
                        lifecycleScope.launch(Dispatchers.IO) {
                            // Deactivate Screen Dim
                            deactivatePowerSave()
                        }
                    }
            )
    }

    @Composable
    fun ComposeCameraScreen() {
        CameraScreen(
            viewModel,
            onBackClick = { activity?.onBackPressed() }
        )
    }

    /**
     * Returning true consumes the back press, so an open organization list is closed before the
     * default back handling runs.
     */
    override fun onBackPressed(): Boolean {
        if (viewModel.organizationSelectionVisible.value) {
            viewModel.organizationsListVisibility(false)
            return true
        }
        return super.onBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only while the view is STARTED and restarts on each return to that state; it hops
        // to Main for the activity call.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Keep the PIP actions in sync with the capture state
                viewModel.screenState.collect { state ->
                    if (pipEnabled) {
                        withContext(Dispatchers.Main) {
                            requireActivity().setPictureInPictureParams(buildPipParams(nowPlaying = state.isInCapture()))
                        }
                    }
                }
            }
        }
        // Each qualifying emission calls activatePowerSave, which cancels the pending attempt, so
        // repeated emissions restart the 2000 ms wait rather than stacking dims.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.screenState.collect { state ->
                    if (isScreenDimConditionsMet(inCapture = state.isInCapture())) {
                        activatePowerSave()
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.overheatStateFlow.collect { overheatState ->
                    if (isScreenDimConditionsMet(overheat = overheatState > OverheatState.NO_OVERHEAT)) {
                        activatePowerSave()
                    }
                }
            }
        }
    }

    /**
     * Defaults read live state so each caller overrides only what it has just observed. Example:
     * capturing, not overheating, power-save on and PiP off gives true; the same with PiP on gives
     * false.
     */
    private fun isScreenDimConditionsMet(
        inCapture: Boolean = viewModel.screenState.value.isInCapture(),
        pipModeEnabled: Boolean = pipEnabled,
        overheat: Boolean = viewModel.overheatStateFlow.value > OverheatState.NO_OVERHEAT,
        powerSave: Boolean = viewModel.powerSaveMode
    ) = (inCapture && (overheat || powerSave) && !pipModeEnabled)

    /**
     * Returns true only after asking the activity to enter PiP; below Android 8, or before the
     * screen state is initialized, it does nothing and returns false.
     */
    fun onUserLeaveHint(): Boolean {
        BrisariaLogger.d(TAG, "onUserLeaveHint")
        // PIP is only for Android 8+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val viewState = viewModel.screenState.value
        if (viewState.isInitialized().not()) {
            return false
        }
        // Rebuild PIP params in order to apply capturing value
        // in pip menu actions
        activity?.enterPictureInPictureMode(buildPipParams())
        return true
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // The view model is updated first so its PiP state matches the window before any dim
        // decision is made.
        viewModel.updatePipState(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            lifecycleScope.launch(Dispatchers.IO) {
                deactivatePowerSave()
            }
        } else {
            lifecycleScope.launch(Dispatchers.IO) {
                // PiP is forced off here rather than read from pipEnabled, and the longer 5000 ms
                // delay applies before dimming comes back after PiP closes.
                if (isScreenDimConditionsMet(pipModeEnabled = false)) {
                    activatePowerSave(DIM_SCREEN_REACTIVATION_DELAY_MILLIS)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun buildPipParams(
        nowPlaying: Boolean = viewModel.screenState.value.isInCapture(),
        dimension: Dimension = viewModel.cameraAspectRatio
    ): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        BrisariaLogger.v(TAG, "New pip params, playing = $nowPlaying")
        builder.setActions(buildRemoteActionsForPip(nowPlaying))
        // The PiP window takes the camera's aspect ratio; for example, a width of 1920 and a
        // height of 1080 give 1920/1080, and seamless resizing is turned off from Android 12.
        val rational = Rational(dimension.width, dimension.height)
        BrisariaLogger.v(TAG, "Rational ${rational.numerator}/${rational.denominator}")
        builder.setAspectRatio(rational)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    internal fun buildRemoteActionsForPip(nowPlaying: Boolean): List<RemoteAction> {
        val actions = arrayListOf<RemoteAction>()
        val icon = if (nowPlaying) Icon.createWithResource(
            context,
            R.drawable.ic_pip_capture_stop
        ) else Icon.createWithResource(context, R.drawable.ic_camera_capture_start)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            if (nowPlaying) PIP_CAPTURE_STARTED_CODE else PIP_CAPTURE_STOPPED_CODE,
            Intent(CAMERA_PIP_ACTION).setPackage(requireContext().packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val action = RemoteAction(
            icon,
            getString(R.string.brisaria_app_name),
            getString(R.string.camera),
            pendingIntent
        )
        actions.add(action)
        return actions
    }

    override fun onStart() {
        val filter = IntentFilter().apply { addAction(CAMERA_PIP_ACTION) }
        // Registered as not exported, matching the package-bound intent built for the PiP action;
        // onStop unregisters it.
        ContextCompat.registerReceiver(
            requireActivity(),
            pipActionReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Keep the screen on while camera is running
        requireActivity().window.addFlags(FLAG_KEEP_SCREEN_ON)
        super.onStart()
    }

    @WorkerThread
    internal suspend fun activatePowerSave(activationDelayMillis: Long = DIM_SCREEN_ACTIVATION_DELAY_MILLIS) {
        dimScreenJob?.cancel()
        // Runs on Main and tied to the fragment lifecycle; the body runs only while RESUMED and
        // restarts on each resume. Because repeatOnLifecycle does not return until the lifecycle
        // is destroyed, the job stays active until cancelled.
        dimScreenJob = lifecycleScope.launch(Dispatchers.Main) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                val currentScreenDimmed = screenDimmed.value
                // Nothing happens if the screen is already dimmed, so a repeated trigger never
                // lowers brightness twice.
                if (currentScreenDimmed.not()) {
                    // Delay lowering brightness if screen dim condition is met
                    withContext(Dispatchers.Default) {
                        delay(activationDelayMillis)
                    }
                    // The conditions are checked again after the delay because capture, PiP or
                    // overheat may have changed during the wait.
                    if (isScreenDimConditionsMet()) {
                        BrisariaLogger.d(TAG, "Activating power save")
                        setSystemBrightness(MIN_SCREEN_BRIGHTNESS)
                        screenDimmed.value = true
                    }
                }
            }
        }
    }

    @WorkerThread
    internal suspend fun deactivatePowerSave() {
        // Joining before clearing the flag ensures an attempt that has just finished its delay
        // cannot set screenDimmed back to true after this resets it.
        dimScreenJob?.cancelAndJoin()
        withContext(Dispatchers.Main) {
            BrisariaLogger.d(TAG, "Deactivating power save")
            screenDimmed.value = false
            setSystemBrightness(DEFAULT_SYSTEM_BRIGHTNESS)
        }
    }

    override fun onStop() {
        // This mirrors onStart. The restore is launched on the fragment's lifecycleScope, so it
        // may finish after super.onStop returns.
        requireActivity().unregisterReceiver(pipActionReceiver)
        requireActivity().window.clearFlags(FLAG_KEEP_SCREEN_ON)
        lifecycleScope.launch(Dispatchers.IO) {
            deactivatePowerSave()
        }
        super.onStop()
    }

    private fun handlePipAction(intent: Intent) {
        val viewState = viewModel.screenState.value
        BrisariaLogger.v(TAG, "handlePipAction")
        // Ignores other actions, calls made while PiP is disabled, and calls made before the
        // screen state is initialized; otherwise the current state decides the toggle.
        if (intent.action != CAMERA_PIP_ACTION || pipEnabled.not() || viewState.isInitialized().not()) {
            return
        }
        viewModel.captureClick(viewState)
    }

    override fun onDestroyView() {
        BrisariaLogger.d(TAG, "onDestroyView")
        // The camera is released with the view, while the view model outlives it.
        viewModel.disposeCamera()
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "NewCameraFragment"
        /**
         * The two request codes are 0 and 1, chosen by buildRemoteActionsForPip from the capture
         * state.
         */
        internal const val PIP_CAPTURE_STARTED_CODE = 0
        internal const val PIP_CAPTURE_STOPPED_CODE = PIP_CAPTURE_STARTED_CODE + 1
        internal const val CAMERA_PIP_ACTION = "MLY_PIP_CAPTURE_ACTION"

        private const val DIM_SCREEN_ACTIVATION_DELAY_MILLIS = 2000L
        private const val DIM_SCREEN_REACTIVATION_DELAY_MILLIS = 5000L
        private const val DEFAULT_SYSTEM_BRIGHTNESS = -1
    }
}
