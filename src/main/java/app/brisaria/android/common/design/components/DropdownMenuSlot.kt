/*
 * Two internal slot identifiers for the dropdown menu component: the text field part and the
 * dropdown part.
 */
package app.brisaria.android.common.design.components

internal enum class DropdownMenuSlot {
    TEXT_FIELD,
    DROPDOWN
}
