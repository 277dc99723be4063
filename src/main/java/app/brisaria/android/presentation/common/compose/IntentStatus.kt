/*
 * Enumerates three status values: none, success and failure.
 */
package app.brisaria.android.presentation.common.compose

enum class IntentStatus {
    NONE,
    SUCCESS,
    FAILURE
}
