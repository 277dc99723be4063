/*
 * Backs MapStyle with fields that Gson fills from JSON.
 */
package app.brisaria.android.domain.model.map

import com.google.gson.annotations.SerializedName

/**
 * previewUrl reads the JSON key thumb_url, while the other fields match their own names.
 */
class MapStyleImpl(@SerializedName("id") override val id: String,
                   @SerializedName("name") override val name: String,
                   @SerializedName("styleUrl") override val styleUrl: String,
                   @SerializedName("thumb_url") override val previewUrl: String) : MapStyle
