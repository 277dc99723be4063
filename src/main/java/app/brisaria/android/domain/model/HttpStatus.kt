/*
 * Named HTTP status codes, plus NO_STATUS for responses without one.
 */
package app.brisaria.android.domain.model

object HttpStatus {
    const val NO_STATUS = -1
    const val SC_BAD_REQUEST = 400
    const val SC_UNAUTHORIZED = 401
    const val SC_OK = 200
    const val SC_SERVER_ERROR = 500
}
