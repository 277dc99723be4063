/*
 * Wraps a Retrofit call so callers receive a SafeResult instead of handling failures through
 * onFailure. enqueue forwards to the wrapped call and converts its response or throwable. The
 * other Call methods delegate to the wrapped call.
 */
package app.brisaria.android.common.network.retrofit.adapter

import app.brisaria.android.common.network.retrofit.Error
import app.brisaria.android.common.network.retrofit.SafeException
import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.common.network.retrofit.Success

import okhttp3.Request

import okio.Timeout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SafeResultCall<T : Any>(
    private val proxy: Call<T>,
) : Call<SafeResult<T>> {

    // Every outcome, failures included, is delivered as a successful response wrapping a SafeResult
    override fun enqueue(callback: Callback<SafeResult<T>>) {
        proxy.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A successful status with a non-null body becomes Success; anything else becomes
                // Error with the code and message, for example a 404 or a 204 with an empty body.
                val networkResult = safeRequest { response }
                callback.onResponse(this@SafeResultCall, Response.success(networkResult))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Transport failures such as a timeout or lost connection arrive here and become
                // SafeException.
                val networkResult: SafeResult<T> = SafeException(t)
                callback.onResponse(this@SafeResultCall, Response.success(networkResult))
            }
        })
    }

    override fun execute(): Response<SafeResult<T>> {
        throw NotImplementedError()
    }

    /**
     * Cloning clones the wrapped call, so the copy can be enqueued on its own.
     */
    override fun clone(): Call<SafeResult<T>> = SafeResultCall(proxy.clone())

    override fun request(): Request = proxy.request()

    override fun timeout(): Timeout = proxy.timeout()

    override fun isExecuted(): Boolean = proxy.isExecuted

    override fun isCanceled(): Boolean = proxy.isCanceled

    override fun cancel() {
        proxy.cancel()
    }

    /**
     * An HttpException thrown while reading keeps its status code as an Error, and any other
     * throwable becomes a SafeException.
     */
    private fun <R : Any> safeRequest(execute: () -> Response<R>): SafeResult<R> {
        return try {
            val response = execute()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Success(body)
            } else {
                Error(response.code(), response.message())
            }
        } catch (e: HttpException) {
            Error(e.code(), e.message())
        } catch (e: Throwable) {
            SafeException(e)
        }
    }
}
