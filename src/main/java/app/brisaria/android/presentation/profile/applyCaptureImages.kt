package app.brisaria.android.presentation.profile

import app.brisaria.android.common.java.asMutable
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.sdk.sequence.MLYCapture
import kotlinx.coroutines.flow.update

internal suspend fun app.brisaria.android.presentation.profile.ProfileViewModel.applyCaptureImages(captures: List<MLYCapture>) {
   val flow = this.uiState.asMutable()
   val locations: List<List<LatLng>> = captures.map { capture ->
      val images = imageController.getImages(capture.id)
      // One list per capture in input order; a capture without images gives an empty list.
      images.map { image -> LatLng(image.latitude, image.longitude) }
   }

   // The state is read when the images are in, so changes made while they were loading stay.
   flow.update { it.copy(localImages = locations) }
}
