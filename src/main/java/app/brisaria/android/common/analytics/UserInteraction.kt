/*
 * Each action string becomes the "action" property of an interaction event.
 */
package app.brisaria.android.common.analytics

enum class UserInteraction(var action: String) {
    SHARED_IMAGE("shared_image"),
    CHANGED_BASEMAP("changed_basemap"),
    PARTICIPATED_SURVEY("participated_survey_2022_1")
}
