/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose renderer needs
 * Google Play services on a device. Only the members Micro's Map calls; no map is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
