/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), whose renderer needs
 * Google Play services on a device. Only the members Micro's Map calls; no map is drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

/**
 * Its view lists one plain entry per marker (see GoogleMap); the map is handed to the callback
 * once that view exists.
 */
public class SupportMapFragment extends Fragment {
    private OnMapReadyCallback callback;
    private GoogleMap map;

    public void getMapAsync(OnMapReadyCallback callback) {
        this.callback = callback;
        if (map != null) callback.onMapReady(map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(root);
        map = new GoogleMap(root);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        if (callback != null) callback.onMapReady(map);
    }
}
