/*
 * Decides, for the whole app, whether Google Analytics, Crashlytics and the Meta provider run. It
 * combines the user's stored opt-in, a GDPR country check and two remote config toggles.
 * initAnalytics or setAnalytics store the opt-in and call updateAnalytics, which sets the Firebase
 * collection flags, swaps the Crashlytics logger and builds a fresh coordinator holding the
 * enabled providers. A change to either remote toggle reruns updateAnalytics with the stored
 * opt-in. The coordinator field and the analytics property point to the same object, so lifecycle
 * calls and event calls reach the same providers.
 */
package app.brisaria.android.common.analytics

import android.content.Context
import androidx.annotation.UiThread
import androidx.preference.PreferenceManager
import app.brisaria.android.common.BuildConfigProxy
import app.brisaria.android.common.analytics.providers.AnalyticsProvider
import app.brisaria.android.common.analytics.providers.google.GoogleAnalyticsProvider
import app.brisaria.android.common.analytics.providers.meta.MetaAnalyticsProvider
import app.brisaria.android.common.analytics.session.SessionManager
import app.brisaria.android.common.device.residency.Residency
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.metaconfig.MetaConfig
import app.brisaria.android.data.metaconfig.MetaConfigFactory
import app.brisaria.android.presentation.BrisariaApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

object AnalyticsManager : AnalyticsCoordinator {

    private const val TAG = "AnalyticsManager"
    /**
     * The opt-in last stored by setAnalyticsEnabled, which the config collectors reuse when a
     * toggle changes; it starts false.
     */
    private var analyticsEnabled: Boolean = false
    /**
     * Set only in initAnalytics, so until then no country is treated as GDPR.
     */
    private var isGdprCountry: Boolean = false
    /**
     * Seeded with the toggle's current value so updateAnalytics gates correctly before the
     * collectors below have run; the collectors then keep it current.
     */
    private var isGaAllowed: Boolean =
            MetaConfigFactory.getConfig().observeConfig(MetaConfig.Config.GA_ALLOWED).value as Boolean
    private var isFcAllowed: Boolean =
            MetaConfigFactory.getConfig()
                    .observeConfig(MetaConfig.Config.FIREBASE_CRASHLYTICS_ALLOWED)
                    .value as Boolean
    private val sessionManager = SessionManager(BrisariaApplication.appContext)
    private var analyticsCoordinator: AnalyticsCoordinator? = null

    /**
     * Reading this before the first updateAnalytics call throws, since a lateinit property has no
     * value until it is assigned.
     */
    lateinit var analytics: Analytics
        private set

    // Re-apply the analytics setup whenever a remote config toggle changes.
    init {
        BrisariaApplication.applicationScope.launch(Dispatchers.Main) {
            MetaConfigFactory.getConfig().observeConfig(MetaConfig.Config.GA_ALLOWED).collectLatest {
                newGaState ->
                isGaAllowed = newGaState
                BrisariaLogger.i(TAG, "New ga state: $newGaState")
                updateAnalytics(isAnalyticsEnabled())
            }
        }
        BrisariaApplication.applicationScope.launch(Dispatchers.Main) {
            MetaConfigFactory.getConfig()
                    .observeConfig(MetaConfig.Config.FIREBASE_CRASHLYTICS_ALLOWED)
                    .collectLatest { newFcState ->
                        isFcAllowed = newFcState
                        BrisariaLogger.i(TAG, "New frbcr state: $newFcState")
                        updateAnalytics(isAnalyticsEnabled())
                    }
        }
    }

    fun isAnalyticsEnabled(): Boolean {
        return analyticsEnabled
    }

    /**
     * updateAnalytics receives the new value as an argument, so storing the field after that call
     * does not change what it computes.
     */
    private fun setAnalyticsEnabled(analyticsEnabled: Boolean) {
        updateAnalytics(analyticsEnabled)
        this.analyticsEnabled = analyticsEnabled
    }

    private val firebaseAnalytics: FirebaseAnalytics
        get() = FirebaseAnalytics.getInstance(BrisariaApplication.appContext)

    private val firebaseCrashlytics: FirebaseCrashlytics
        get() = FirebaseCrashlytics.getInstance()

    /**
     * Does nothing until updateAnalytics has created a coordinator.
     */
    override fun appOpened() {
        analyticsCoordinator?.appOpened()
    }

    override fun appClosed() {
        analyticsCoordinator?.appClosed()
    }

    @UiThread
    fun setAnalytics(context: Context, isEnabled: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean("pref_analytics_enabled_key", isEnabled).apply()
        setAnalyticsEnabled(isEnabled)
    }

    /**
     * The country is resolved before setAnalyticsEnabled so updateAnalytics sees the right GDPR
     * flag; a stored preference wins, and isEnabledByDefault applies only when the key was never
     * written.
     */
    @UiThread
    fun initAnalytics(context: Context, isEnabledByDefault: Boolean) {

        val residency = Residency()
        isGdprCountry = residency.isGdprCompliantCountry(residency.getDeviceCountry(context))

        setAnalyticsEnabled(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("pref_analytics_enabled_key", isEnabledByDefault)
        )
    }

    @UiThread
    internal fun updateAnalytics(isEnabled: Boolean) {
        // Example: opt-in true, non-GDPR country, GA allowed and Crashlytics not allowed gives
        // ga=true and frbcr=false; in a GDPR country both are false whatever the toggles say.
        val isGaEnabled: Boolean = isEnabled && !isGdprCountry && isGaAllowed
        val isFcEnabled: Boolean = isEnabled && !isGdprCountry && isFcAllowed
        BrisariaLogger.d(TAG, "Analytics: general=$isEnabled, ga=$isGaEnabled, frbcr=$isFcEnabled")
        firebaseAnalytics.setAnalyticsCollectionEnabled(isGaEnabled)
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(isFcEnabled)
        // Removing by tag first and re-adding only when wanted means repeated calls do not
        // register the logger twice; debuggable builds never get it.
        BrisariaLogger.removeLogger(CrashlyticsLogger.TAG)
        if (isFcEnabled && !BuildConfigProxy.IS_APP_DEBUGGABLE) {
            BrisariaLogger.addLogger(CrashlyticsLogger(firebaseCrashlytics), CrashlyticsLogger.TAG)
        }

        val analyticsCoordinator =
                AnalyticsCoordinatorImpl(
                        sessionManager,
                        ArrayList<AnalyticsProvider>(2).apply {
                            // The Meta provider depends only on the opt-in, so an opted-in user in
                            // a GDPR country still gets it, while Google needs the full GA gate;
                            // at most two providers are added, matching the capacity.
                            if (isEnabled) {
                                add(MetaAnalyticsProvider())
                            }
                            if (isGaEnabled) {
                                add(GoogleAnalyticsProvider(firebaseAnalytics))
                            }
                        },
                        BrisariaApplication.appContext,
                )
        // Both references are replaced on every call, so callers should read analytics each time
        // rather than hold on to an old instance.
        this.analyticsCoordinator = analyticsCoordinator
        this.analytics = analyticsCoordinator
    }
}
