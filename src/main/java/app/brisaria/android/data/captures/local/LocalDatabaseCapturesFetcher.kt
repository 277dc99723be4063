/*
 * Publishes the controller's stored captures as a StateFlow of Resource values, which starts as
 * Loading. The first loadMore call collects the controller's flow and wraps each emitted list in
 * LocalCapture objects. Once the flag is set, later calls return at once. onClean puts the flow
 * back to Loading and clears the flag, so the next loadMore starts a new collection.
 */
package app.brisaria.android.data.captures.local

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.CaptureFetcher
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.sequence.MLYCapture
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

class LocalDatabaseCapturesFetcher(val controller: MLYCaptureController) :
  CaptureFetcher {

  /**
   * The flow is exposed as read-only, but it is backed by a MutableStateFlow, which this class
   * writes through asMutable.
   */
  override val captures: StateFlow<Resource<List<Capture>>> =
    MutableStateFlow(Resource.Loading())

  private val loaded = AtomicBoolean(false)

  /**
   * The call suspends for as long as the controller's flow keeps emitting; it does not return
   * after the first list.
   */
  override suspend fun loadMore() {
    if (loaded.get()) {
      return
    }
    loaded.set(true)
    controller.getCapturesAsFlow()
      .distinctUntilChanged()
      .collectLatest {
        captures.asMutable().value = Resource.Ready(it.map { it.asLocalCapture() })
      }
  }

  /**
   * This only starts a collection if onClean has cleared the flag first; otherwise it returns at
   * once.
   */
  override suspend fun reload() = loadMore()

  override fun onClean() {
    captures.asMutable().value = Resource.Loading()
    loaded.set(false)
  }
}

private fun MLYCapture.asLocalCapture() = LocalCapture(this)
