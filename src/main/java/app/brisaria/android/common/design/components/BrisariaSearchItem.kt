/*
 * Pairs displayed text with an associated value of any type T.
 */
package app.brisaria.android.common.design.components

data class BrisariaSearchItem<T>(
    val displayText: String,
    val value: T,
)
