/* Stand-in for Google Play services maps (not served here, and its map needs the Play services app): only the members this app calls, keeping what it is given. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
