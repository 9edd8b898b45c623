/* Stand-in for Google Play services maps (not served here, and its map needs the Play services app): only the members this app calls, keeping what it is given. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> markers;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.position = options.position;
        this.markers = markers;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markers.remove(this);
    }
}
