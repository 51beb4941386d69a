/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose renderer needs
 * Google Play services on a device. Only the members Micro's Map calls; no map is drawn.
 */
package com.google.android.gms.maps.model;

/** What a marker is drawn with: a file in the app's private storage, or a default pin's hue. */
public final class BitmapDescriptor {
    final String file;
    final float hue;

    BitmapDescriptor(String file, float hue) {
        this.file = file;
        this.hue = hue;
    }
}
