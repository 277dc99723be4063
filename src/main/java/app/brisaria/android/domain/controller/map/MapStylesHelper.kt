/*
 * Turns an OkHttp response into map styles by reading its "map_styles" JSON array, where each item
 * supplies an id, name, url and thumb_url.
 */
package app.brisaria.android.domain.controller.map

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.domain.model.map.MapStyleImpl
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class MapStylesHelper {

    fun fromServerResponse(response: Response): List<MapStyle>? {
        // Returns null when there is no body or the JSON cannot be parsed. The body is consumed
        // here, so the response cannot be read again afterwards.
        response.body?.let { body ->
            val jsonString = body.string()
            try {
                val jsonRes = JSONObject(jsonString)
                val array = jsonRes.getJSONArray("map_styles")
                val arraySize = array.length()
                val mapStyles = ArrayList<MapStyle>(arraySize)
                BrisariaLogger.v(TAG, "Map styles json array size $arraySize")
                for (i in 0 until arraySize) {
                    val styleJson = array.getJSONObject(i)
                    // If one item lacks any of the four keys, getString throws JSONException, so
                    // the whole list is discarded and null is returned.
                    mapStyles.add(
                        MapStyleImpl(
                            styleJson.getString("id"),
                            styleJson.getString("name"),
                            styleJson.getString("url"),
                            styleJson.getString("thumb_url")
                        )
                    )
                }
                return mapStyles
            } catch (e: JSONException) {
                BrisariaLogger.i(TAG, "Can't parse map styles", e)
            }
        }
        return null
    }

    companion object {
        private val TAG: String = MapStylesHelper::class.java.simpleName
    }
}
