// Stand-in for Google Maps' LatLngBounds (play-services-maps, which no registry serves): a south-west/north-east box.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here; Google Maps throws IllegalArgumentException when the south-west corner
        // lies north of the north-east one.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
