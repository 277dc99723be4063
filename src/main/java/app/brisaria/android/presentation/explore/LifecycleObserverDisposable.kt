/*
 * Wraps a lifecycle and its observer as a Compose disposable-effect result, so disposal
 * unregisters the observer.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Compose calls this when the effect leaves composition or restarts because its keys changed.
   */
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
