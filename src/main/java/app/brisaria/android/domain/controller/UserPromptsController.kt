/*
 * Exposes a started-session counter and a welcome-card-dismissed flag as state flows, each with
 * its one mutating call.
 */
package app.brisaria.android.domain.controller

import kotlinx.coroutines.flow.StateFlow

interface UserPromptsController : ParentController {
  val numberOfStartedSessions: StateFlow<Int>
  fun incrementNumberOfStartedSessions()

  val hasWelcomeCardBeenDismissed: StateFlow<Boolean>
  fun dismissWelcomeCard()
}
