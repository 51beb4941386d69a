/*
 * Shows transit points from downloaded overlay data on a Google map inside a fragment, with
 * markers only near the camera. onCreate starts the overlay download and asks for the map.
 * onMapReady and onOverlaysDownloadReady can arrive in either order, and each finishes the setup
 * the other may have missed. In normal mode the camera listener keeps currentMarkers, a
 * marker-to-data map, matched to the parsers' points around the camera target. In route mode
 * (doRoute) that listener stands aside and onRouteResult places only the route's stops, while info
 * windows show placeholder text and are redrawn when OverlayItemBalloonContentRequest delivers
 * content.
 */
package cl.pelbeto.micro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for the overlay download, info-window content and route queries; the download and route
 * callbacks post their map work through runOnUiThread.
 */
public class Map extends SupportMapFragment implements
        OnMapReadyCallback,
        OverlaysDownloader.Listener,
        OverlayItemBalloonContentRequest.InfoContentListener,
        RouteQuery.RouteQueryResultListener {

    /**
     * Marker whose info window awaits content: set on the first render in getInfoContents and
     * cleared on the second, so non-null means a request is outstanding for it.
     */
    private Marker markerShowingInfoWindow;
    private GoogleMap map;
    /**
     * Markers now on the map, each with the point it shows; every map.clear() here is paired with
     * clearing this, since cleared Marker keys would be stale.
     */
    private HashMap<Marker,LocationData> currentMarkers;
    private String routeService, routeDir;
    /**
     * True while a route is shown: the camera listener stops managing markers, resetCamera zooms
     * to 15 instead of 17, and the clear-route item is visible; only that menu item sets it back
     * to false.
     */
    private boolean doRoute;
    /**
     * Null until content arrives for markerShowingInfoWindow; getInfoContents resets it to null
     * with each new request.
     */
    private String infoWindowTitle;
    private String infoWindowSnippet;
    /**
     * Where resetCamera points the camera; a point in Santiago until newLocation stores a fix
     * inside the parser bounds.
     */
    private LatLng startingLatLng = new LatLng(-33.436992, -70.634424);
    // filled on the download's thread while the camera listener reads it on the UI thread
    private List<LocationDataParser> parsers = new CopyOnWriteArrayList<>();

    // currently-requested OverlayItem data (for InfoWindow)
    private OverlayItemBalloonContentRequest overlayItemBalloonContentRequest = null;

    /**
     * Creates the fragment with an empty argument bundle; nothing is put in it.
     */
    public static Map newInstance() {
        Bundle args = new Bundle();
        Map fragment = new Map();
        Log.d("Micro","Map: newInstance " + fragment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The arguments are kept: if the fragment is not attached or its map is not ready yet,
     * onMapReady replays the request, because doRoute is already true, and onOverlaysDownloadReady
     * replays it once the stops' data is loaded.
     */
    public void doRouteRequest(String routeService, String routeDir) {
        doRoute = true;
        this.routeService = routeService;
        this.routeDir = routeDir;
        if (isAdded() && map != null) {
            // Route mode shows only the route's stops, so browsing markers are dropped, and both
            // collections are cleared to stay matched.
            currentMarkers.clear();
            map.clear();
            // The stop codes come back through onRouteResult.
            new RouteQuery(routeService, routeDir, this).start();
        }
    }

    /**
     * Only stores the fix; the camera moves there at the next resetCamera, not now. A fix outside
     * LocationDataParser's MIN/MAX latitude or longitude keeps the previous point.
     */
    public void newLocation(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        boolean outsideSantiago =
                lat < LocationDataParser.MIN_LAT ||
                lat > LocationDataParser.MAX_LAT ||
                lng < LocationDataParser.MIN_LON ||
                lng > LocationDataParser.MAX_LON;
        if (outsideSantiago) return;
        startingLatLng = new LatLng(lat,lng);
    }

    /**
     * The lifecycle overrides in this class only log the fragment before delegating to the
     * superclass; they add no behavior.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        Log.d("Micro","Map: ActivityCreated "+this);
        super.onActivityCreated(state);
    }
    @Override
    public void onAttach(Context context) {
        Log.d("Micro","Map: Attach "+this);
        super.onAttach(context);
    }
    @Override
    public void onCreate(Bundle state) {
        Log.d("Micro","Map: Create "+this);
        super.onCreate(state);
        // Created before the map is requested, because onMapReady's listeners and doRouteRequest
        // use it.
        currentMarkers = new HashMap<>();
        // The download runs while the map loads; its callback fills parsers and may come before or
        // after onMapReady.
        new OverlaysDownloader(getActivity(), this).start();
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
        getMapAsync(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.map_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Log.d("Micro","Map: onCreateView "+this);
        return super.onCreateView(inflater, container, state);
    }
    @Override
    public void onDestroy() {
        Log.d("Micro","Map: Destroy "+this);
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        Log.d("Micro","Map: DestroyView "+this);
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        Log.d("Micro","Map: Detach "+this);
        super.onDetach();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d("Micro","Map: HiddenChanged ("+hidden+") "+this);
        super.onHiddenChanged(hidden);
    }

    /**
     * Stores the text, then calls showInfoWindow again so getInfoContents renders it; if the
     * window was closed meanwhile, the text is kept and the window is not reopened.
     */
    @Override
    public void onInfoWindowContentReceived(String infoWindowTitle, String infoWindowSnippet) {
        this.infoWindowTitle = infoWindowTitle;
        this.infoWindowSnippet = infoWindowSnippet;
        if (markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown()) {
            markerShowingInfoWindow.showInfoWindow();
        }
    }

    /**
     * Keeps the map, then sets the camera, info-window click and info-window content listeners;
     * the listeners read currentMarkers and parsers when they fire.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("Micro","Map: onMapReady "+googleMap);
        map = googleMap;
        //enable user's current location (if app has permission)
        if (
                ContextCompat.checkSelfPermission(
                        getContext(), Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(
                        getContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            map.setMyLocationEnabled(true);
        }
        //move camera to user's current location (or Santiago)
        resetCamera();
        if (doRoute) {
            doRouteRequest(routeService, routeDir);
        }
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                //don't change markers when rendering route
                if (doRoute) return;

                // Below zoom 15 no points are shown at all; resetCamera's normal zoom of 17 is
                // above this, so the default view gets markers.
                if (cameraPosition.zoom < 15.0F) {
                    map.clear();
                    currentMarkers.clear();
                    return;
                }
                //small region around the camera target
                LatLng sw = cameraPosition.target;
                // Example: the default target (-33.436992, -70.634424) gives sw ≈ (-33.426961,
                // -70.648551) and ne ≈ (-33.447023, -70.620297), a box about 0.02° by 0.028°; with
                // these negative coordinates sw's latitude lies above the target's.
                double lat = sw.latitude * 0.9997;
                double lng = sw.longitude * 1.0002;
                LatLng ne = cameraPosition.target;
                double lat2 = ne.latitude * 1.0003;
                double lng2 = ne.longitude * 0.9998;
                sw = new LatLng(lat, lng);
                ne = new LatLng(lat2, lng2);

                //remove markers outside the region
                ArrayList<Marker> toRemoveToList = new ArrayList<>();
                for (HashMap.Entry<Marker,LocationData> entry : currentMarkers.entrySet()) {
                    if (!entry.getValue().isInRegion(sw, ne)) {
                        entry.getKey().remove();
                        toRemoveToList.add(entry.getKey());
                    }
                }
                for (Marker toRemove : toRemoveToList) {
                    currentMarkers.remove(toRemove);
                }

                //add new markers as needed
                MarkerOptions options;
                // Each parser returns its points inside the box; containsValue, a linear scan
                // using LocationData's equality, skips points already shown, so panning does not
                // duplicate markers.
                for (LocationDataParser parser : parsers) {
                    List<LocationData> markersToAdd;
                    markersToAdd = parser.findMarker(sw, ne);
                    for (LocationData data : markersToAdd) {
                        if (!currentMarkers.containsValue(data)) {
                            options = new MarkerOptions()
                                    .position(data.getLatLng())
                                    .title(data.getCode())
                                    .icon(data.getSpec().getIcon())
                            ;
                            Marker newMarker = map.addMarker(options);
                            currentMarkers.put(newMarker, data);
                        }
                    }
                }
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                LocationData data = currentMarkers.get(marker);
                // Only points of the spec with id 1, the one read by BusStopLocationDataParser,
                // open a query, and the cast needs the host activity to be a Micro.
                if (data != null && data.getSpec().getId() == 1) {
                    ((Micro) getActivity()).doBusStopQuery(data.getCode());
                }
            }
        });

        //user taps on a marker (BALLOON)

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                TextView title, snippet;
                // Second render of the same window, once onInfoWindowContentReceived has its text.
                // It shows the received text and clears the flag, so the next opening starts a
                // fresh request.
                if (marker.equals(markerShowingInfoWindow) && infoWindowTitle != null) {
                    markerShowingInfoWindow = null;
                    View v = getLayoutInflater().inflate(R.layout.map_info_window, null);
                    title = (TextView) v.findViewById(R.id.info_window_title);
                    snippet = (TextView) v.findViewById(R.id.info_window_snippet);
                    title.setText(infoWindowTitle);
                    snippet.setText(infoWindowSnippet);
                    return v;
                }
                // First render: show placeholder text, remember the marker and start a content
                // request whose answer arrives in onInfoWindowContentReceived.
                LocationData data = currentMarkers.get(marker);
                if (data != null) {
                    View v = getLayoutInflater().inflate(R.layout.map_info_window, null);
                    title = (TextView) v.findViewById(R.id.info_window_title);
                    snippet = (TextView) v.findViewById(R.id.info_window_snippet);
                    if (data.getSpec().getId() != 1) {
                        title.setText(getString(R.string.loading) + "...");
                        snippet.setText("");
                    } else {
                        title.setText(getString(R.string.bus_stop) + ": " + data.getCode());
                        snippet.setText(R.string.loading_details_press_to_query);
                    }
                    markerShowingInfoWindow = marker;
                    infoWindowTitle = null;
                    // The previous request is ended before a new one replaces it, so this field
                    // tracks at most one.
                    if (overlayItemBalloonContentRequest != null) {
                        overlayItemBalloonContentRequest.end();
                    }
                    overlayItemBalloonContentRequest = new OverlayItemBalloonContentRequest(
                            getActivity(),
                            data.getSpec(),
                            data.getCode(),
                            true,
                            Map.this
                    );
                    overlayItemBalloonContentRequest.start();
                    return v;
                }
                // A marker missing from currentMarkers gets the map's default contents.
                return null;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing the route returns to browsing: the zoom-17 move in resetCamera runs the camera
        // listener with doRoute false, which places nearby markers again, and
        // invalidateOptionsMenu hides the item.
        switch (item.getItemId()) {
            case R.id.map_clear_route_menu_item:
                doRoute = false;
                map.clear();
                currentMarkers.clear();
                resetCamera();
                getActivity().invalidateOptionsMenu();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onOverlaysDownloadReady() {
        Log.d("Micro","Map: onOverlaysDownloadReady");
        // the user may have left: a detached fragment has no context to read the data with
        if (!isAdded()) return;
        OverlaySpec[] jsonList = OverlaysDownloader.parseJSON(getContext(), OverlaysDownloader.JSON_LOCAL_PATH);
        if (jsonList == null) {
            //corrupted/unreadable .JSON file: delete it and show error message dialog
            Log.i("Micro","MicroMap: couldn't load JSON, cancelling activity (and deleting file)");
            getContext().deleteFile(OverlaysDownloader.JSON_LOCAL_PATH);
            Activity activity = getActivity();
            // This callback runs off the UI thread, so the dialog is shown through runOnUiThread;
            // its button only closes it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.busstop_data_read_error))
                            .setCancelable(false)
                            .setPositiveButton(
                                    getString(R.string.accept),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }
                            );
                    AlertDialog message = builder.create();
                    message.show();
                }
            });
            return;
        }
        LocationDataParser parser;
        BitmapDescriptor bitmapDescriptor;
        for (OverlaySpec spec : jsonList) {
            // Specs whose status is anything but active are skipped, getting no icon and no
            // parser.
            if (spec.getStatus().equals("active")) {
                bitmapDescriptor = null;
                if (spec.hasImage()) {
                    bitmapDescriptor = BitmapDescriptorFactory.fromFile(spec.getImageLocalPath());
                }
                // A spec without an image, or whose file gives no descriptor, gets a default pin:
                // green for id 1, blue for the others.
                if (bitmapDescriptor == null) {
                    if (spec.getId() != 1) {
                        bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(
                                BitmapDescriptorFactory.HUE_BLUE
                        );
                    } else {
                        bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(
                                BitmapDescriptorFactory.HUE_GREEN
                        );
                    }
                }
                spec.setIcon(bitmapDescriptor);
                // Id 1 gets BusStopLocationDataParser; every other active spec gets the base
                // LocationDataParser.
                if (spec.getId() != 1) {
                    parser = new LocationDataParser(spec);
                } else {
                    parser = new BusStopLocationDataParser(spec);
                }
                parser.readBin(getContext(), spec.getBinLocalPath());
                // A bad file ends the whole loop: parsers already added stay, later specs are not
                // read, and the camera step below is skipped.
                if (!parser.hasValidData()) {
                    //file exists, but is corrupted/unreadable: delete it
                    Log.i("Micro","MicroMap: couldn't load overlay data, cancelling activity (and deleting file)");
                    getContext().deleteFile(spec.getBinLocalPath());
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("reason","data_read_error");
                    return;
                }
                parsers.add(parser);
            }
        }
        Activity activity;
        // Moving the camera after the parsers are loaded makes the camera-change listener run
        // again against them, which places the markers; a route is asked for again instead.
        if (isAdded() && (activity = getActivity()) != null && !activity.isFinishing()) {
            //need to finish setting up MAP
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the map is not ready yet, resetCamera returns at once and onMapReady does
                    // this setup later.
                    if (doRoute && map != null)
                        doRouteRequest(routeService, routeDir);
                    else
                        resetCamera();
                }
            });
        }
    }
    @Override
    public void onPause() {
        Log.d("Micro","Map: Pause "+this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Shows the clear-route item only in route mode; the invalidateOptionsMenu calls after
        // route changes make this run again.
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.map_clear_route_menu_item).setVisible(doRoute);
    }

    @Override
    public void onResume() {
        Log.d("Micro","Map: Resume "+this);
        super.onResume();
    }

    @Override
    public void onRouteResult(final List<String> busstopCodes) {
        Log.d("Micro","Map: onRouteResult");
        Activity activity;
        if (isAdded() && (activity = getActivity()) != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LocationData data;
                    MarkerOptions options;
                    for (final String busstopCode : busstopCodes) {
                        for (LocationDataParser parser : parsers) {
                            data = parser.getLocation(busstopCode);
                            if (data != null) {
                                options = new MarkerOptions()
                                        .position(data.getLatLng())
                                        .title(data.getCode())
                                        .icon(data.getSpec().getIcon())
                                ;
                                Marker newMarker = map.addMarker(options);
                                currentMarkers.put(newMarker, data);
                                // Stops after the first match, so a code found by several parsers
                                // yields one marker.
                                break;
                            }
                        }
                    }
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.d("Micro","Map: SaveInstanceState "+this);
        super.onSaveInstanceState(state);
    }
    @Override
    public void onStart() {
        Log.d("Micro","Map: Start "+this);
        super.onStart();
    }
    @Override
    public void onStop() {
        Log.d("Micro","Map: Stop "+this);
        super.onStop();
    }
    @Override
    public void onViewCreated(View view, Bundle state) {
        Log.d("Micro","Map: ViewCreated "+this);
        super.onViewCreated(view, state);
    }

    /**
     * Moves the camera at once rather than animating, which fires the camera listener; zoom 15 in
     * route mode, 17 otherwise, and nothing until the map is ready.
     */
    public void resetCamera() {
        if (map == null) return;

        CameraUpdate move;
        if (doRoute) {
            move = CameraUpdateFactory.newLatLngZoom(
                    startingLatLng,
                    15.0F
            );
        } else {
            move = CameraUpdateFactory.newLatLngZoom(
                    startingLatLng,
                    17.0F
            );
        }
        map.moveCamera(move);
    }
}
