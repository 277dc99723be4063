/*
 * Describes a selectable map style with its style and preview URLs.
 */
package app.brisaria.android.domain.model.map

interface MapStyle {
    val id: String
    val name: String
    val styleUrl: String
    val previewUrl: String
}
