/*
 * Drives the Map tab through the base class's helpers. The first opening fetches the overlay data
 * behind a progress dialog. Markers then appear as titled entries under mapEntries(), with index 0
 * kept for the info window. Tapping a marker fills that window asynchronously, and tapping the
 * window moves to the bus stop tab. A hand-written index file, read back with no new download,
 * must end in an error dialog.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** The Map tab downloads its overlay data once a day and shows the stops near the camera. */
public class MapTest extends MicroTest {

    @Test
    public void mapDownloadsOverlaysShowsNearbyStopsAndQueriesATappedOne() {
        startMicro();
        openTab(R.id.navigation_map);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // PA433 becomes a marker only after the data is parsed and the stops near the camera are
        // placed, so this wait covers the whole download.
        waitFor(() -> entry("PA433") != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // zoom 17 around the starting point: the five stops within about a kilometre
        assertEquals(6, mapEntries().getChildCount());
        // The five markers plus the info window at index 0 make the 6. PA421 lies outside this
        // view, though a drawn route can show it.
        assertNotNull(entry("PB100"));
        assertNotNull(entry("PA420"));
        assertEquals(null, entry("PA421"));

        entry("PA433").performClick();
        ViewGroup window = (ViewGroup) mapEntries().getChildAt(0);
        // The window opens with a placeholder at once; the stop's street and routes replace it
        // when the query answers.
        assertEquals("Paradero: PA433\nCargando detalles; presiona para consultar\n", screenText(window));
        waitFor(() -> screenText(window).startsWith("Av. Providencia / Manuel Montt"));
        assertEquals("Av. Providencia / Manuel Montt\nRecorridos: 506, 210, 405\n", screenText(window));

        // Tapping the filled window queries the stop and switches to the bus stop tab.
        window.performClick();
        waitFor(() -> micro.findViewById(R.id.busStopTitle).isShown());
        assertEquals(R.id.navigation_bus_stop, micro.getCurrentTab());
    }

    @Test
    public void markerTappedBeforeTheLastOnesDetailsArrivedShowsItsOwn() {
        startMicro();
        openMapAndWaitForData();
        // Two taps in a row: the window must end with PB100's street even if PA433's answer lands
        // later.
        entry("PA433").performClick();
        entry("PB100").performClick();
        ViewGroup window = (ViewGroup) mapEntries().getChildAt(0);
        assertEquals("Paradero: PB100\nCargando detalles; presiona para consultar\n", screenText(window));
        waitFor(() -> screenText(window).startsWith("Eliodoro Yanez / Manuel Montt\n"));
    }

    @Test
    public void unreadableOverlayIndexShowsAnErrorDialog() throws Exception {
        startMicro();
        openMapAndWaitForData();
        controller.pause().stop().destroy();
        // Cleared so that the @After hook, which closes Micro whenever controller is set, does not
        // act on an activity already destroyed if writing the file fails.
        controller = null;
        try (FileOutputStream out = micro.openFileOutput("overlays.json", 0)) {
            out.write("{\"MapOverlays\": {}}".getBytes());
        }
        // within 24 hours of the last check nothing is downloaded again
        startMicro();
        openTab(R.id.navigation_map);
        waitFor(() -> latestDialog() instanceof androidx.appcompat.app.AlertDialog && latestDialog().isShowing());
        assertEquals("No se pudieron leer los datos del mapa",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
