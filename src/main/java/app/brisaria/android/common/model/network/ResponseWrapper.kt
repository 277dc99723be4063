/*
 * Wraps a network result as data or an error message, and each case carries a status code that
 * defaults to -1.
 */
package app.brisaria.android.common.model.network

sealed class ResponseWrapper<T>(val statusCode: Int) {
    class Success<T>(val data: T, statusCode: Int = -1) : ResponseWrapper<T>(statusCode)
    class Error<T>(val message: String, statusCode: Int = -1) : ResponseWrapper<T>(statusCode)

}
