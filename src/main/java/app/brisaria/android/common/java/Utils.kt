/*
 * Casts a StateFlow to MutableStateFlow, throwing ClassCastException when it is not one.
 */
package app.brisaria.android.common.java

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

fun <T> StateFlow<T>.asMutable(): MutableStateFlow<T> {
    return this as MutableStateFlow<T>
}
