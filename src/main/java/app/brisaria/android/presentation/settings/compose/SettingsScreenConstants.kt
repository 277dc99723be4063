package app.brisaria.android.presentation.settings.compose

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableMap

/**
 * Order in which [SettingType] are shown
 */
val typesOrder = listOf(
    SettingType.GENERAL,
    SettingType.CAPTURE,
    SettingType.BATTERY_SAVING,
    SettingType.UPLOAD,
    SettingType.ACCOUNT,
    SettingType.INTERNAL,
    SettingType.MISC,
    SettingType.SIGN_OUT,
    SettingType.APP_INFO
)

/**
 * Map with settings and [SettingType] associated
 */
val settingsMap: ImmutableMap<SettingType, ImmutableList<Setting>> = mapOf(
    SettingType.GENERAL to listOf(Setting.APP_THEME, Setting.ANALYTICS),
    SettingType.CAPTURE to listOf(
        Setting.SD_CARD,
        Setting.SHARED_STORAGE,
        Setting.USE_INFINITY_FOCUS_WHILE_DRIVING,
        Setting.MANUAL_CAPTURE,
        Setting.FLASH_ON_CAPTURE,
        Setting.BLOCKED_ADDRESSES
    ),
    SettingType.BATTERY_SAVING to listOf(Setting.DIM_SCREEN, Setting.MAP_PREVIEW),
    SettingType.UPLOAD to listOf(
        Setting.UPLOAD_ON_WIFI_ONLY,
        Setting.AUTOMATIC_UPLOADS,
        Setting.ORGANIZATIONS
    ),
    SettingType.MISC to listOf(Setting.HELP, Setting.FORUM, Setting.TERMS, Setting.PRIVACY),
    SettingType.INTERNAL to listOf(
        Setting.UPLOAD_VRS,
        Setting.IMAGES_PER_CAPTURE,
        Setting.SIMULATE_SEVERE_OVERHEAT,
        Setting.FEATURES_IN_DEVELOPMENT
    ),
    SettingType.ACCOUNT to listOf(
        Setting.CHANGE_PASSWORD,
        Setting.REQUEST_ACCOUNT_INFO,
        Setting.DELETE_ACCOUNT
    ),
    SettingType.SIGN_OUT to listOf(Setting.SIGN_OUT),
    SettingType.APP_INFO to listOf(Setting.APP_INFO)
).map { (key, value) -> key to value.toImmutableList() }.toMap().toImmutableMap()
