package app.brisaria.android.data.metaconfig.impl

/**
 * Where one flag of the mobile config is asked: the endpoint under the host, and the
 * configName:paramName query naming it.
 */
class ConfigEndpoint(val endpoint: String, val param: Param) {

    class Param(val configName: String, val paramName: String, val logTag: String)
}
