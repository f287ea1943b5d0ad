// Stand-in for Google Play services' PlaceBuffer (play-services-places, which no registry serves): the places a
// lookup found, with its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class PlaceBuffer implements Result {
    private final Status status;
    private final List<Place> places = new ArrayList<>();

    public PlaceBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Place get(int index) {
        return places.get(index);
    }

    /**
     * Always null; Places gives attributions here when results need them.
     */
    public CharSequence getAttributions() {
        return null;
    }

    void add(Place item) {
        places.add(item);
    }

    public void release() {
        places.clear();
    }
}
