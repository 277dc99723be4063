/*
 * Immutable data for one community news card; only publishDate is non-nullable.
 */
package app.brisaria.android.presentation.homepage

data class CommunityNewsCardItem(
    val imageUrl: String?,
    val avatarUrl: String?,
    val publishDate: Long,
    val title: String?,
    val content: String?,
    val url: String?
)
