package app.brisaria.android.domain.controller

import app.brisaria.android.presentation.BrisariaApplication
import kotlinx.coroutines.CoroutineScope

/**
 * Implementers reach the application scope through this companion, not through an instance member.
 */
interface ParentController {
  companion object {
    /**
     * Parent controllers can access the global application scope.
     */
    val applicationScope: CoroutineScope = BrisariaApplication.applicationScope
  }
}
