/*
 * A Retrofit call adapter that reports the given type as the response body type and wraps each
 * call in SafeResultCall.
 */
package app.brisaria.android.common.network.retrofit.adapter

import app.brisaria.android.common.network.retrofit.SafeResult

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter

class SafeResultCallAdapter(
    private val type: Type,
) : CallAdapter<Type, Call<SafeResult<Type>>> {

    override fun responseType(): Type = type

    override fun adapt(call: Call<Type>): Call<SafeResult<Type>> = SafeResultCall(call)
}
