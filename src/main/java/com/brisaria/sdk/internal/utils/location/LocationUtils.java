/*
 * Copies a capture's location into image metadata: decimal strings go into a description map and
 * EXIF GPS tags go into a Sanselan output set. Also computes magnetic declination for a location.
 */
package com.brisaria.sdk.internal.utils.location;

import android.hardware.GeomagneticField;
import android.location.Location;

import androidx.annotation.Nullable;

import com.brisaria.sdk.internal.capture.UploadCaptureProperties;
import com.brisaria.sdk.internal.utils.SanselanFixes;
import com.brisaria.sdk.logger.MAPSdkLogger;
import com.brisaria.sdk.util.ExifUtils;

import java.util.Map;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class LocationUtils {
    @Nullable
    private static final String TAG = ExifUtils.class.getCanonicalName();

    /**
     * Does nothing when properties has no location. If the EXIF write fails, the map entries
     * already added stay and the error is only logged.
     */
    public void setLocation(Map<String, Object> description, TiffOutputSet outputSet, UploadCaptureProperties properties) {
        Location location = properties.getLocation();
        if (location != null) {
            description.put("MAPLatitude", "" + location.getLatitude());
            description.put("MAPLongitude", "" + location.getLongitude());
            description.put("MAPAltitude", "" + location.getAltitude());
            description.put("MAPGPSAccuracyMeters", "" + location.getAccuracy());
            try {
                new SanselanFixes().setGPSInDegrees(outputSet, location.getLongitude(), location.getLatitude());
            } catch (ImageWriteException e) {
                MAPSdkLogger.d(TAG, "Couldn't get the description from the metadata");
            }
        }
    }

    /**
     * Returns the declination in degrees from GeomagneticField, using altitude in meters and a
     * timestamp in milliseconds since the epoch.
     */
    public float getTrueHeadingDeclination(Location loc, long timestamp) {
        return new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), (float) loc.getAltitude(), timestamp).getDeclination();
    }
}
