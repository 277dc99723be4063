/*
 * Queries the Brisaria server for places matching a search text and turns the JSON reply into
 * SearchedMapLocation objects. searchFor sends the text, the client access token and the locale
 * string, reads the whole body, then walks the "results" array. Entries that fail validAddress are
 * dropped by mapNotNull. A missing body or a missing "results" field gives an empty list, and an
 * IOException is logged and also leaves the list empty.
 */
package app.brisaria.android.domain.controller.location

import android.location.Location
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.model.location.SearchedMapLocation
import app.brisaria.android.domain.model.location.SearchedMapLocationImpl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.Locale

class LocationSearchControllerImpl : LocationSearchController {

    /**
     * Every search goes through this facade with the client token taken from the facade's
     * companion.
     */
    private val server = BrisariaServerFacade()
    private val accessToken = BrisariaServerFacade.CLIENT_TOKEN

    override fun searchFor(searchToken: String, locale: Locale): List<SearchedMapLocation> {
        val resultList = mutableListOf<SearchedMapLocation>()
        try {
            // A null body returns an empty list at once, before the response is logged.
            val searchResponse =
                server.searchFor(searchToken, accessToken, locale.toString()).body?.string()
                    ?: return listOf()
            val searchResponseJson = JsonParser.parseString(searchResponse)
            BrisariaLogger.d(TAG, "Search response $searchResponseJson")
            val results = searchResponseJson.asJsonObject.get("results")?.asJsonArray ?: return listOf()
            val searchedLocations = results.mapNotNull {
                val obj = it.asJsonObject
                if (validAddress(obj)) {
                    val coordinates = obj.get("coordinates").asJsonArray
                    // Coordinates arrive as [longitude, latitude], so [2.35, 48.85] gives
                    // longitude 2.35 and latitude 48.85.
                    val location = Location("Brisaria").apply {
                        longitude = coordinates[0].asDouble
                        latitude = coordinates[1].asDouble
                    }
                    val name = obj.get("name").asString
                    val type = obj.get("type").asString
                    val key = obj.get("key").asString
                    // Images are optional, and a missing field or one that is not an array gives
                    // an empty key list.
                    val imageKeys = obj.get("images")?.let { imgs ->
                        if (imgs.isJsonArray) {
                            imgs.asJsonArray.map { imgKey -> imgKey.asString }
                        } else {
                            listOf()
                        }
                    } ?: listOf()
                    SearchedMapLocationImpl(location, name, type, key, imageKeys)
                } else {
                    null
                }
            }
            resultList.addAll(searchedLocations)
        } catch (e: IOException) {
            BrisariaLogger.i(TAG, "IOException while search", e)
        }
        return resultList
    }

    // An entry is usable only if every required field is present.
    private fun validAddress(jsonObject: JsonObject): Boolean {
        // Returns false at the first key from objNotNullParams that the entry lacks.
        objNotNullParams.forEach { param ->
            if (jsonObject.get(param) == null) {
                return false
            }
        }
        return true
    }

    companion object {
        private val TAG = LocationSearchControllerImpl::class.java.simpleName
        /**
         * searchFor reads these keys without null checks, so validAddress requires each of them.
         */
        private val objNotNullParams = listOf("key", "name", "type", "coordinates")
    }
}
