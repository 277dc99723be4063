/*
 * Exposes two development settings that are read again on every access: multi-image mode mirrors
 * the current INTERNAL_UPLOADER meta-config value, and the image count comes from the default
 * shared preferences.
 */
package app.brisaria.android.common.device.development

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.internal.StabilityInferred
import androidx.preference.PreferenceManager

import app.brisaria.android.data.metaconfig.MetaConfig
import app.brisaria.android.data.metaconfig.MetaConfigFactory
import app.brisaria.android.presentation.BrisariaApplication

@StabilityInferred(parameters = 1)
object DevelopmentMode {
  private val context: Context
    get() = BrisariaApplication.appContext

  val multiImageMode: Boolean
    get() {
      val configFactory = MetaConfigFactory.getConfig()
      return configFactory.observeConfig(MetaConfig.Config.INTERNAL_UPLOADER).value
    }

  val multiImageAmount: Int
    get() = getPreferences().getInt("key_images_per_capture", 1)

  private fun getPreferences(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(context)
  }
}
