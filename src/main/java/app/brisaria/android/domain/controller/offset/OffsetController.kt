/*
 * Exposes the heading offset as observable state, either following the compass or a fixed integer
 * direction offset.
 */
package app.brisaria.android.domain.controller.offset

import app.brisaria.android.domain.controller.ParentController
import kotlinx.coroutines.flow.StateFlow

interface OffsetController : ParentController {


    val offset: StateFlow<Offset>

    sealed class Offset {

        object Compass : Offset()

        class DirectionOffset(val offset: Int) : Offset()
    }

}
