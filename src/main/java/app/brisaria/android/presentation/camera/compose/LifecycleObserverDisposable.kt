/*
 * Wraps a lifecycle observer as a disposable effect result, so disposing it removes that observer
 * from its paired lifecycle.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(lifecycleObserver)
  }
}
