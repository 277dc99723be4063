package com.brisaria.sdk.internal.utils;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class SanselanFixes implements TiffConstants {
    protected static TiffOutputField create(TagInfo tagInfo, int byteOrder, String value) throws ImageWriteException {
        FieldType fieldType;
        if (tagInfo.dataTypes == null) {
            fieldType = FIELD_TYPE_ASCII;
        } else if (tagInfo.dataTypes == FIELD_TYPE_DESCRIPTION_ASCII) {
            fieldType = FIELD_TYPE_ASCII;
        } else {
            throw new ImageWriteException("Tag has unexpected data type.");
        }
        String sanselanString = value + '\u0000';
        return new TiffOutputField(tagInfo.tag, tagInfo, fieldType, sanselanString.length(), fieldType.writeData(sanselanString, byteOrder));
    }

    public void setGPSInDegrees(TiffOutputSet outputSet, double longitude, double latitude) throws ImageWriteException {
        TiffOutputDirectory exifDirectory = outputSet.getOrCreateGPSDirectory();
        String longitudeRef = longitude < 0.0d ? "W" : "E";
        double absLongitude = Math.abs(longitude);
        String latitudeRef = latitude < 0.0d ? "S" : "N";
        double absLatitude = Math.abs(latitude);
        TiffOutputField longitudeRefField = create(GPS_TAG_GPS_LONGITUDE_REF, outputSet.byteOrder, longitudeRef);
        exifDirectory.removeField(GPS_TAG_GPS_LONGITUDE_REF);
        exifDirectory.add(longitudeRefField);
        TiffOutputField latitudeRefField = create(GPS_TAG_GPS_LATITUDE_REF, outputSet.byteOrder, latitudeRef);
        exifDirectory.removeField(GPS_TAG_GPS_LATITUDE_REF);
        exifDirectory.add(latitudeRefField);
        double absLongitude2 = absLongitude;
        double mGTemp = (double) ((long) absLongitude2);
        absLongitude2 = (absLongitude2 % 1.0d) * 60.0d;
        double mMTemp = (double) ((long) absLongitude2);
        absLongitude2 = (absLongitude2 % 1.0d) * 60.0d;
        Double[] longitudeComponents = new Double[]{Double.valueOf(mGTemp), Double.valueOf(mMTemp), Double.valueOf(absLongitude2)};
        TiffOutputField longitudeField = TiffOutputField.create(GPS_TAG_GPS_LONGITUDE, outputSet.byteOrder, longitudeComponents);
        exifDirectory.removeField(GPS_TAG_GPS_LONGITUDE);
        exifDirectory.add(longitudeField);
        double absLatitude2 = absLatitude;
        double mainp2 = (double) ((long) absLatitude2);
        absLatitude2 = (absLatitude2 % 1.0d) * 60.0d;
        double subp2 = (double) ((long) absLatitude2);
        absLatitude2 = (absLatitude2 % 1.0d) * 60.0d;
        Double[] latitudeComponents = new Double[]{Double.valueOf(mainp2), Double.valueOf(subp2), Double.valueOf(absLatitude2)};
        TiffOutputField latitudeField = TiffOutputField.create(GPS_TAG_GPS_LATITUDE, outputSet.byteOrder, latitudeComponents);
        exifDirectory.removeField(GPS_TAG_GPS_LATITUDE);
        exifDirectory.add(latitudeField);
    }
}
