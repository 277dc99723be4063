/*
 * Models a value that is either still loading or ready with data; callers can read it with a
 * default while it loads.
 */
package app.brisaria.android.common.network.common

sealed class Resource<T> {

    class Loading<T> : Resource<T>()

    class Ready<T>(val data: T) : Resource<T>()

    override fun toString(): String = when (this) {
        is Loading -> "Resource loading"
        is Ready -> "Resource ready ${data?.toString()}"
    }
}

// Returns the data once ready, otherwise the given fallback
fun <T> Resource<T>.unwrap(fallback: T): T = when (this) {
    is Resource.Loading -> fallback
    is Resource.Ready -> data
}
