/*
 * One UI timing value: a 200 Long search debounce delay.
 */
package app.brisaria.android.common.constants

object UiConstants {
    const val SEARCH_DEBOUNCE = 200L
}
