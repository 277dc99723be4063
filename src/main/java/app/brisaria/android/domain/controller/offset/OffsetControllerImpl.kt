/*
 * Single shared instance whose offset starts as Compass and is never updated inside this object.
 */
package app.brisaria.android.domain.controller.offset

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object OffsetControllerImpl : OffsetController {

    override val offset: StateFlow<OffsetController.Offset> =
        MutableStateFlow(OffsetController.Offset.Compass)

}
