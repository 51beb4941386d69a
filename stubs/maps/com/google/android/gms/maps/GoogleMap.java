/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose renderer needs
 * Google Play services on a device. Only the members Micro's Map calls; no map is drawn.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows, in its fragment's view, the open info window on top and below it one entry (the title)
 * per marker; tapping an entry opens that marker's info window, tapping the window calls the
 * info-window click listener.
 */
public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final LinearLayout root;
    private final FrameLayout infoWindow;
    private final List<Marker> markers = new ArrayList<>();
    private Marker shownMarker;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(LinearLayout root) {
        this.root = root;
        infoWindow = new FrameLayout(root.getContext());
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shownMarker != null && infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(shownMarker);
            }
        });
        root.addView(infoWindow);
    }

    /** No location dot is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(update.position);
    }

    /**
     * Only the title is kept, so the marker is neither placed nor drawn, where Google Maps puts it
     * at its position with its icon.
     */
    public Marker addMarker(MarkerOptions options) {
        final TextView entry = new TextView(root.getContext());
        entry.setText(options.getTitle());
        entry.setPadding(16, 16, 16, 16);
        final Marker marker = new Marker(options, new Marker.Host() {
            @Override
            public void remove(Marker m) {
                markers.remove(m);
                root.removeView(entry);
                if (shownMarker == m) hideInfoWindow();
            }

            @Override
            public void showInfoWindow(Marker m) {
                View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(m);
                if (v == null && infoWindowAdapter != null) v = infoWindowAdapter.getInfoContents(m);
                if (v == null) {
                    TextView title = new TextView(root.getContext());
                    title.setText(m.getTitle());
                    v = title;
                }
                infoWindow.removeAllViews();
                infoWindow.addView(v);
                shownMarker = m;
            }

            @Override
            public boolean isInfoWindowShown(Marker m) {
                return shownMarker == m;
            }
        });
        // Tapping an entry only opens the info window; on Google Maps a marker tap by default also
        // moves the camera to the marker, which here never reaches the camera-change listener.
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marker.showInfoWindow();
            }
        });
        markers.add(marker);
        root.addView(entry);
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
    }

    private void hideInfoWindow() {
        infoWindow.removeAllViews();
        shownMarker = null;
    }
}
