package app.brisaria.android.common.design.components

/**
 *
 * The type T parameter is a generic type that allows us to pass in any type of value (eg. String, Int, etc.)
 *
 */
data class BrisariaDropDownSelectorItem<T>(
    val title: String,
    val value: T
)
