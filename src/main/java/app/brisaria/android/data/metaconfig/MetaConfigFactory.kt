/*
 * Lazily creates one shared MetaConfig on the first initConfig call and returns it afterwards;
 * getConfig throws until initConfig has run, and both methods synchronize on the object.
 */
package app.brisaria.android.data.metaconfig

import android.content.Context
import app.brisaria.android.data.metaconfig.impl.MetaConfigCustomImpl
import app.brisaria.android.presentation.BrisariaApplication

object MetaConfigFactory {
    private var config: MetaConfig? = null

    @Synchronized
    fun getConfig(): MetaConfig {
        return config ?: throw UninitializedPropertyAccessException("lateinit property config has not been initialized")
    }

    @Synchronized
    fun initConfig(context: Context): MetaConfig {
        // Later calls ignore their context and return the first instance.
        if (config == null) {
            config = MetaConfigCustomImpl(
                context,
                BrisariaApplication.applicationScope
            )
        }
        return getConfig()
    }
}
