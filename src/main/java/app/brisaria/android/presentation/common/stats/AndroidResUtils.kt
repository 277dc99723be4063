/*
 * Maps a count to a plural quantity: exactly 1 gives 1, anything else 100; the String form matches
 * only the text "1".
 */
package app.brisaria.android.presentation.common.stats

private const val PLURAL_QUANTITY_ONE = 1
private const val PLURAL_QUANTITY_OTHER = 100

fun Long.toQuantifiedIntRes() : Int = if (this == 1L) PLURAL_QUANTITY_ONE else PLURAL_QUANTITY_OTHER
fun String.toQuantifiedIntRes() : Int = if (this == "1") PLURAL_QUANTITY_ONE else PLURAL_QUANTITY_OTHER
