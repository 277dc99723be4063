package com.brisaria.sdk.database

import androidx.room.TypeConverter
import com.brisaria.sdk.sequence.MLYCaptureState

/**
 * Converters for Room translate [MLYCaptureState]s to and from their state names. The
 * converters are referenced by the [MLYCapturesDatabase] and the Room
 * compiler checks their types to make sure they are fine.
 *
 * It is important for these methods not to change their behavior. We need to
 * make sure we can deserialize any kind of data that is already in the storage.
 * New state types can be added, but they must always support the current format.
 */
class MLYCapturesConverter {

  /**
   * Stored names must keep mapping back to a state, because rows written by earlier builds are
   * read through this.
   */
  @TypeConverter
  fun fromStringToCaptureState(stateName: String): MLYCaptureState {
    return MLYCaptureState.fromName(stateName)
  }

  @TypeConverter
  fun fromCaptureStateToString(state: MLYCaptureState): String {
    // This name is what gets persisted, so renaming a state's stateName would break reading
    // existing rows.
    return state.stateName
  }
}
