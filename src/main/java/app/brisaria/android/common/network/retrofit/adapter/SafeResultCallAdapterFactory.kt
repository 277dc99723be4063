package app.brisaria.android.common.network.retrofit.adapter

import app.brisaria.android.common.network.retrofit.SafeResult

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Serves the methods that return SafeResult (a suspend method's Call<SafeResult<T>>) with
 * SafeResultCallAdapter; any other return type is left to Retrofit's built-in adapters.
 */
class SafeResultCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val callType = getParameterUpperBound(0, returnType)
        if (getRawType(callType) != SafeResult::class.java || callType !is ParameterizedType) return null
        return SafeResultCallAdapter(getParameterUpperBound(0, callType))
    }
}
