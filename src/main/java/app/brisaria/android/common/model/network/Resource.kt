/*
 * Models a value that is either still loading or ready with its data, and toString names the case,
 * including the ready payload.
 */
package app.brisaria.android.common.model.network

sealed class Resource<T> {
    class Loading<T> : Resource<T>()
    class Ready<T>(val data: T) : Resource<T>()

    override fun toString(): String {
        return when (this) {
            is Loading -> {
                "Resource loading"
            }

            is Ready -> {
                "Resource ready $data"
            }
        }
    }
}
