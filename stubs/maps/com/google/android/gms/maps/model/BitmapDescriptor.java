/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose renderer needs
 * Google Play services on a device. Only the members Micro's Map calls; no map is drawn.
 */
package com.google.android.gms.maps.model;

/** What a marker is drawn with; the stand-in draws no markers, only their titles. */
public final class BitmapDescriptor {
}
