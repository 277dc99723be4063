/*
 * Reports wifi collection as enabled only when the development preference is on and the meta
 * config currently allows it.
 */
package app.brisaria.android.common.device.wifi

import androidx.preference.PreferenceManager

import app.brisaria.android.data.metaconfig.MetaConfig
import app.brisaria.android.data.metaconfig.MetaConfigFactory
import app.brisaria.android.presentation.BrisariaApplication

object WifiCollection {
    /**
     * && short-circuits, so the config is read only when the preference is true.
     */
    fun isWifiCollectionEnabled(): Boolean =
            PreferenceManager.getDefaultSharedPreferences(BrisariaApplication.appContext)
                    .getBoolean("pref_development_wifi_collection", false)
                    && (MetaConfigFactory.getConfig().observeConfig(MetaConfig.Config.WIFI_COLLECTION_ALLOWED).value as Boolean)
}
