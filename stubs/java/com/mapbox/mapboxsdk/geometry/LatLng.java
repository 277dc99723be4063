/* Stand-in for the MapLibre renderer: a latitude and longitude pair, compared by value. */
package com.mapbox.mapboxsdk.geometry;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.geojson.Point;

public class LatLng implements Parcelable {
    private final double latitude;
    private final double longitude;

    public LatLng() {
        this(0, 0);
    }

    /**
     * Any latitude is kept here, NaN or outside -90 to 90 included, whereas the library's LatLng
     * throws IllegalArgumentException for such a latitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** GeoJSON takes longitude first. */
    public Point toPoint() {
        return Point.fromLngLat(longitude, latitude);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        @Override
        public LatLng createFromParcel(Parcel in) {
            return new LatLng(in.readDouble(), in.readDouble());
        }

        @Override
        public LatLng[] newArray(int size) {
            return new LatLng[size];
        }
    };
}
