/*
 * Lists the back-button styles a toolbar can take, including NONE.
 */
package app.brisaria.android.common.design.components.toolbar

enum class BrisariaToolbarBackButtonType {
    BACK_ARROW,
    DOWN,
    CROSS,
    NONE
}
