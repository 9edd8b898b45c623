/* Stand-in for Google Play services maps (not served here, and its map needs the Play services app): only the members this app calls, keeping what it is given. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
