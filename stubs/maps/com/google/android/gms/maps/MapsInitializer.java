// Stand-in for Google Play services' MapsInitializer: the stand-in map needs no set-up. Not the real library.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the map renderer.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
