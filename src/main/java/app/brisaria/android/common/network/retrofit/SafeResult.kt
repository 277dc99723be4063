/*
 * The three outcomes of a network call: a body, an HTTP error code with a message, or a thrown
 * exception.
 */
package app.brisaria.android.common.network.retrofit

sealed interface SafeResult<T : Any>

class Success<T : Any>(val data: T) : SafeResult<T>

class Error<T : Any>(val code: Int, val message: String?) : SafeResult<T>

class SafeException<T : Any>(val e: Throwable) : SafeResult<T>
