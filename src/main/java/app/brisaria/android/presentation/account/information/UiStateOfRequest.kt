/*
 * Models a request's UI state as one of three sealed cases sharing a date; only Available also
 * carries a data URL.
 */
package app.brisaria.android.presentation.account.information

import android.annotation.SuppressLint

@SuppressLint("ClassNameDoesNotMatchFileName")
sealed class UiStateOfRequest(val date: Long) {
    class Available(
        date: Long,
        val dataUrl: String,
    ) : UiStateOfRequest(date)

    class Processing(date: Long) : UiStateOfRequest(date)
    class Expired(date: Long) : UiStateOfRequest(date)
}
