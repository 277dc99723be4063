package app.brisaria.android.presentation.profile

import app.brisaria.android.common.java.asMutable
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.sdk.sequence.MLYCapture

internal suspend fun app.brisaria.android.presentation.profile.ProfileViewModel.applyCaptureImages(captures: List<MLYCapture>) {
   // The state is read before the images are loaded and updated from that snapshot.
   val flow = this.uiState.asMutable()
   val local = this.uiState.value
   val locations: List<List<LatLng>> = captures.map { capture ->
      val images = imageController.getImages(capture.id)
      // One list per capture in input order; a capture without images gives an empty list.
      images.map { image -> LatLng(image.latitude, image.longitude) }
   }

   // Writing the earlier snapshot overwrites any uiState change made while images were loading.
   flow.value = local.copy(localImages = locations)
}
