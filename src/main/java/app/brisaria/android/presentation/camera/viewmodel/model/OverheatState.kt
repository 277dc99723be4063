/*
 * Only two heat levels exist, none or severe, with nothing in between.
 */
package app.brisaria.android.presentation.camera.viewmodel.model

enum class OverheatState {
    NO_OVERHEAT,
    SEVERE
}
