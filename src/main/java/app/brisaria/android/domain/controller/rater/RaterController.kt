/*
 * Exposes whether the rate dialog may show and records the user's two possible answers.
 */
package app.brisaria.android.domain.controller.rater

interface RaterController {
    val allowedToShowDialog: Boolean

    fun notNowClicked()
    fun rateUsClicked()
}
