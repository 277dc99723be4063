/*
 * Keeps the list of map styles, the selected style, two camera map switches and the last known
 * location, saving each in the default SharedPreferences and exposing the first four as
 * StateFlows. The constructor fills the flows from stored JSON, falling back to one built-in
 * style. It then follows theme changes and starts a server download of styles. A download saves
 * the new list as JSON and re-reads the preferences to publish the list and the selected style
 * again. The selection is stored by style id, and an older name-based preference is turned into an
 * id the first time it is found.
 */
package app.brisaria.android.domain.controller.map

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.theme.ThemeController
import app.brisaria.android.domain.model.map.Coordinates
import app.brisaria.android.domain.model.map.CoordinatesImpl
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.domain.model.map.MapStyleImpl
import app.brisaria.android.presentation.isDarkModeOn

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MapControllerImpl : MapController {

    override val mapStyles: StateFlow<List<MapStyle>>
    override val currentMapStyle: StateFlow<MapStyle>
    override val cameraMapColorByAge: StateFlow<Boolean>
    override val cameraMapNorthMode: StateFlow<Boolean>

    private val context: Context
    private val coroutineScope: CoroutineScope
    private val themeController: ThemeController
    private val gson = Gson()
    /**
     * Holds a MapUpdateState value. REQUIRES_UPDATE lets a download start, IN_PROGRESS blocks
     * others while one runs, and DOWNLOADED blocks any further download for the life of this
     * instance.
     */
    private val mapUpdateState = AtomicInteger(MapUpdateState.REQUIRES_UPDATE.value)
    private val mapStylesHelper: MapStylesHelper
    private val brisariaServer: BrisariaServerFacade
    private var lastSelectedPathSequenceId: String? = null

    private fun getPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    constructor(
        appContext: Context,
        applicationScope: CoroutineScope,
        themeController: ThemeController
    ) {
        this.context = appContext
        this.coroutineScope = applicationScope
        this.themeController = themeController
        // context must be set before this call, because getPrefs reads it; a missing key parses as
        // "[]", an empty list.
        val cachedStylesJson =
            getPrefs().getString(PREF_KEY_ON_DEVICE_MAP_STYLES, "[]")
        // Gson builds MapStyleImpl objects here because mapStyleType names the concrete class,
        // even though the result is typed as List<MapStyle>.
        val cachedStyles = gson.fromJson<List<MapStyle>>(cachedStylesJson, mapStyleType.type)
        this.mapStyles = MutableStateFlow(cachedStyles.ifEmpty { defaultStyles })
        // mapStyles must already be set, since the migration lookup and the dark-mode default both
        // read mapStyles.value.
        this.currentMapStyle = MutableStateFlow(getCurrentStyleWithMigration())
        this.cameraMapColorByAge =
            MutableStateFlow(getPrefs().getBoolean(PREF_KEY_CAMERA_COLOR_BY_AGE, false))
        this.cameraMapNorthMode =
            MutableStateFlow(getPrefs().getBoolean(PREF_KEY_CAMERA_MAP_NORTH_MODE, false))
        // Both helpers must exist before updateMapStylesInBackground, whose coroutine uses them.
        this.mapStylesHelper = MapStylesHelper()
        this.brisariaServer = BrisariaServerFacade()
        subscribeMapStylesToThemeChange()
        updateMapStylesInBackground()
    }

    // Looks the style up by id; falls back to the older name-based preference and stores its id
    private fun getCurrentStyleWithMigration(): MapStyle {
        var selectedMapStyle: MapStyle?
        val basemapIdStyle = getPrefs().getString(PREF_KEY_BASEMAP_ID_STYLE, null)
        selectedMapStyle = basemapIdStyle?.let {
            mapStyles.value.firstOrNull { style ->
                style.id == basemapIdStyle
            }
        }
        // The name key is read only when no id is stored or the stored id matches no style in the
        // list.
        if (selectedMapStyle == null) {
            val basemapStyle = getPrefs().getString(PREF_KEY_BASEMAP_STYLE, null)
            basemapStyle?.let {
                selectedMapStyle = mapStyles.value.firstOrNull { style ->
                    style.name == basemapStyle
                }
                // Stores the found style's id, so later lookups succeed at the id step and never
                // reach this name search.
                selectedMapStyle?.let {
                    updateCurrentStyle(it)
                }
            }
        }
        // For example, with no stored id or name and dark mode on, this returns the style with id
        // "dark" if the list has one.
        return selectedMapStyle ?: getMapStyleDependingOnDarkMode()
    }

    private fun getMapStyleDependingOnDarkMode(): MapStyle {
        val defaultStyleId =
            if (context.isDarkModeOn()) DEFAULT_DARK_ID else DEFAULT_LIGHT_ID
        val defaultStyle = mapStyles.value.firstOrNull { style ->
            style.id == defaultStyleId
        }
        // mapStyles never holds an empty list, because every assignment passes through ifEmpty
        // with defaultStyles, so index 0 always exists.
        return defaultStyle ?: mapStyles.value[0]
    }

    override fun updateCurrentStyle(mapStyle: MapStyle) {
        getPrefs().edit().putString(
            PREF_KEY_BASEMAP_ID_STYLE,
            mapStyle.id
        ).apply()
        // The id is written to the preferences at once, but the flow is updated later from a
        // coroutine.
        coroutineScope.launch {
            currentMapStyle.asMutable().emit(mapStyle)
        }
    }

    override fun setCameraMapColorByAge(colorByAge: Boolean) {
        // Unlike updateCurrentStyle, the flow changes right away and in the calling thread.
        cameraMapColorByAge.asMutable().value = colorByAge
        getPrefs()
            .edit()
            .putBoolean(PREF_KEY_CAMERA_COLOR_BY_AGE, colorByAge)
            .apply()
    }

    override fun setCameraMapNorthMode(northMode: Boolean) {
        cameraMapNorthMode.asMutable().value = northMode
        getPrefs()
            .edit()
            .putBoolean(PREF_KEY_CAMERA_MAP_NORTH_MODE, northMode)
            .apply()
    }

    private fun subscribeMapStylesToThemeChange() {
        coroutineScope.launch {
            // The style is worked out again on each theme change, because with no stored selection
            // the default depends on dark mode.
            themeController.selectedTheme.collectLatest {
                currentMapStyle.asMutable().value = getCurrentStyleWithMigration()
            }
        }
    }

    /**
     * The lock makes the state check and the switch to IN_PROGRESS one step across callers; the
     * coroutine below resets the state without the lock.
     */
    @Synchronized
    override fun updateMapStylesInBackground() {
        if (mapUpdateState.get() != MapUpdateState.REQUIRES_UPDATE.value) {
            return
        }
        mapUpdateState.set(MapUpdateState.IN_PROGRESS.value)
        BrisariaLogger.d(TAG, "Downloading map styles")

        coroutineScope.launch(Dispatchers.IO) {
            val response = try {
                brisariaServer.getMapStyles()
            } catch (e: IOException) {
                BrisariaLogger.i(TAG, "Can't download map styles", e)
                mapUpdateState.set(MapUpdateState.REQUIRES_UPDATE.value)
                return@launch
            }
            if (!response.isSuccessful) {
                // Closes the unsuccessful response before giving up.
                response.close()
                mapUpdateState.set(MapUpdateState.REQUIRES_UPDATE.value)
                return@launch
            }
            // Copying into MapStyleImpl means Gson writes the concrete fields when saving, which
            // the TypeToken then reads back.
            val styles = mapStylesHelper.fromServerResponse(response)?.map {
                MapStyleImpl(it.id, it.name, it.styleUrl, it.previewUrl)
            }
            // A response that cannot be parsed, or that holds no styles, counts as a failure, so a
            // later call may download again.
            if (styles.isNullOrEmpty()) {
                mapUpdateState.set(MapUpdateState.REQUIRES_UPDATE.value)
            } else {
                saveMapStyles(styles)
                BrisariaLogger.d(TAG, "Downloaded and saved ${styles.size} map styles")
                mapUpdateState.set(MapUpdateState.DOWNLOADED.value)
            }
            // Runs after both outcomes of parsing, so the flows are published again from the
            // preferences even when nothing new was saved.
            resetStyles()
        }
    }

    private fun saveMapStyles(styles: List<MapStyle>) {
        getPrefs().edit().putString(
            PREF_KEY_ON_DEVICE_MAP_STYLES, gson.toJson(styles)
        ).apply()
    }

    private fun resetStyles() {
        // apply() updates the in-memory preferences at once, so the list saved just before is
        // already visible here.
        val newMapStyles = getStyles(gson, getPrefs())
        val newCurrentStyle = getCurrentStyle(gson, getPrefs())
        BrisariaLogger.v(TAG, "Current style is ${newCurrentStyle.name}")
        coroutineScope.launch {
            mapStyles.asMutable().emit(newMapStyles)
            currentMapStyle.asMutable().emit(newCurrentStyle)
        }
    }

    /**
     * There is no name-based fallback here. If the stored id is missing from the list, the
     * dark/light default is searched in mapStyles.value, which still holds the list published
     * before this reset.
     */
    private fun getCurrentStyle(gson: Gson, prefs: SharedPreferences): MapStyle {
        val selectedMapStyleId = prefs.getString(PREF_KEY_BASEMAP_ID_STYLE, null)
        return selectedMapStyleId?.let { styleId ->
            getStyles(gson, prefs).firstOrNull { it.id == styleId }
        } ?: getMapStyleDependingOnDarkMode()
    }

    override fun saveLastKnownLocation(lastKnownLocation: Coordinates) {
        getPrefs().edit().putString(
            PREF_KEY_LAST_KNOWN_LOCATION,
            gson.toJson(lastKnownLocation)
        ).apply()
    }

    /**
     * Returns null when nothing has been saved yet, and otherwise builds a CoordinatesImpl from
     * the stored JSON.
     */
    override fun getLastKnownLocation(): Coordinates? {
        val lastKnownLocationJson = getPrefs().getString(
            PREF_KEY_LAST_KNOWN_LOCATION, null
        )
        return lastKnownLocationJson?.let {
            gson.fromJson(it, CoordinatesImpl::class.java)
        }
    }

    companion object {
        private const val TAG = "MapControllerImpl"
        private const val PREF_KEY_BASEMAP_STYLE = "pref_key_basemap_style"
        private const val PREF_KEY_BASEMAP_ID_STYLE = "pref_key_basemap_id_style"
        private const val PREF_KEY_ON_DEVICE_MAP_STYLES =
            "pref_key_on_device_map_styles"

        private const val PREF_KEY_CAMERA_COLOR_BY_AGE =
            "pref_mly_key_camera_color_by_age"
        private const val PREF_KEY_CAMERA_MAP_NORTH_MODE =
            "pref_mly_key_camera_map_north_mode"

        private const val PREF_KEY_LAST_KNOWN_LOCATION =
            "pref_key_last_known_location"

        private const val DEFAULT_LIGHT_ID = "canterbury"
        private const val DEFAULT_DARK_ID = "dark"

        /**
         * The concrete element type lets Gson build objects for a list whose declared element type
         * is the MapStyle interface.
         */
        private val mapStyleType = object : TypeToken<List<MapStyleImpl>>() {}

        /**
         * Used whenever the stored list is empty, so the app always has at least one style.
         */
        private val defaultStyles: List<MapStyleImpl> by lazy {
            listOf(
                MapStyleImpl(
                    "canterbury",
                    "Brisaria Streets",
                    "asset://mapbox_styles/homebrew-streets.json",
                    ""
                )
            )
        }

        private fun getStyles(gson: Gson, prefs: SharedPreferences): List<MapStyle> {
            val cachedStylesJson = prefs.getString(
                PREF_KEY_ON_DEVICE_MAP_STYLES, "[]"
            )
            // Parses the stored JSON, and a missing key becomes an empty list, which the overload
            // below replaces with defaultStyles.
            return getStyles(gson.fromJson<List<MapStyle>>(cachedStylesJson, mapStyleType.type))
        }

        private fun getStyles(mapStyles: List<MapStyle>): List<MapStyle> {
            return mapStyles.ifEmpty { defaultStyles }
        }

        /**
         * Only value is stored in mapUpdateState, and states are compared by it.
         */
        enum class MapUpdateState(val value: Int) {
            REQUIRES_UPDATE(0),
            IN_PROGRESS(1),
            DOWNLOADED(3)
        }
    }
}
