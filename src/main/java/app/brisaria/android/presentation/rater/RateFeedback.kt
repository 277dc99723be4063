/*
 * The two answers a user can give to the rating prompt.
 */
package app.brisaria.android.presentation.rater

enum class RateFeedback {
    RATE,
    NOT_NOW
}
