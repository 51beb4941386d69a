/*
 * Exercises the overlay parsers and downloader directly on files written into the app's private
 * storage, and the timing of re-checks across restarts. Binary stop files start with a header of
 * four doubles followed by packed records. OverlaysDownloader.parseJSON yields null when an index
 * is unreadable. FileDownloader fetches one FileSpec and reports chunk sizes to the
 * OverlaysDownloader it is given. The later tests move time forward with the looper's idleFor
 * between restarts.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The map's overlay index and data files: parsing, bad files, the MD5 and 24-hour checks. */
public class OverlayDataTest extends MicroTest {

    @Test
    public void dataFileDecodesStopCodesAndPlacesThemByLatitudeAndLongitude() throws Exception {
        startMicro();
        try (DataOutputStream out = new DataOutputStream(micro.openFileOutput("stops.bin", 0))) {
            // The header gives longitude -71 to -70, then latitude -34 to -33: the box that packed
            // coordinates are scaled into.
            for (double d : new double[]{-71.0, -70.0, -34.0, -33.0}) out.writeDouble(d);
            // PB564 at x = 2^19 (mid longitude) and y = 0 (lowest latitude), then a cut record
            out.write(new byte[]{0x12, 0x34, (byte) 0x80, 0, 0, 0, 0, 0x12});
        }
        LocationDataParser parser = new BusStopLocationDataParser(null);
        parser.readBin(micro, "stops.bin");
        // The trailing cut record does not make the file invalid.
        assertTrue(parser.hasValidData());
        LocationData stop = parser.getLocation("PB564");
        assertEquals(-34.0, stop.getLatLng().latitude, 1e-6);
        // x = 2^19 is half the longitude range: -71 + 0.5 × 1 = -70.5. y = 0 gives the lowest
        // latitude, -34.
        assertEquals(-70.5, stop.getLatLng().longitude, 1e-5);

        try (FileOutputStream out = micro.openFileOutput("short.bin", 0)) {
            out.write(new byte[12]);
        }
        LocationDataParser empty = new LocationDataParser(null);
        empty.readBin(micro, "short.bin");
        // Twelve bytes cannot hold the 32-byte header, so the parser reports no valid data.
        assertFalse(empty.hasValidData());
    }

    @Test
    public void indexMissingAKeyIsUnreadable() throws Exception {
        startMicro();
        try (FileOutputStream out = micro.openFileOutput("bad.json", 0)) {
            out.write(("{\"MapOverlays\": {\"OverlayClassList\": {\"OverlayClassArray\": [{\"id\": 1, \"name\": \"P\","
                    + " \"status\": \"active\"}]}}}").getBytes());
        }
        // The single overlay lacks keys such as bin_url, so the whole index is rejected; a file
        // that does not exist also gives null.
        assertNull(OverlaysDownloader.parseJSON(micro, "bad.json"));
        assertNull(OverlaysDownloader.parseJSON(micro, "missing.json"));
    }

    @Test
    public void indexLongerThanAChunkKeepsEveryText() throws Exception {
        startMicro();
        String[][] texts = {{"Paraderos de micro", "", ""},
                {"Estaciones de Metro – Línea 1", "Estación ", "Horario de atención de la estación: "},
                {"Centros de recarga bip! en Peñalolén", "", ""}};
        StringBuilder index = new StringBuilder("{\"MapOverlays\": {\"OverlayClassList\": {\"OverlayClassArray\": [");
        for (int i = 0; i < texts.length; i++)
            index.append(i == 0 ? "" : ", ").append("{\"id\": ").append(i + 1).append(", \"name\": \"").append(texts[i][0])
                    .append("\", \"status\": \"active\", \"bin_url\": \"https://micro-server.example/overlays/o.bin\", \"bin_local_path\": \"o.bin\",")
                    .append(" \"image_url\": \"https://micro-server.example/overlays/o.png\", \"image_local_path\": \"o.png\",")
                    .append(" \"dynamic_balloon_content_url\": \"\", \"bin_hash\": \"0\", \"bin_size\": 1, \"balloon_title_prefix\": \"")
                    .append(texts[i][1]).append("\", \"balloon_content_prefix\": \"").append(texts[i][2])
                    .append("\", \"image_size\": {\"low\": 1, \"medium\": 1, \"high\": 1, \"xhigh\": 1,")
                    .append(" \"xxhigh\": 1, \"xxxhigh\": 1}, \"image_hash\": {\"low\": \"0\", \"medium\": \"0\", \"high\": \"0\",")
                    .append(" \"xhigh\": \"0\", \"xxhigh\": \"0\", \"xxxhigh\": \"0\"}}");
        // 1772 bytes, with the "ó" of "estación" on both sides of byte 1024
        Files.write(micro.getFileStreamPath("long.json").toPath(), index.append("]}}}").toString().getBytes("UTF-8"));
        // Every name and prefix must match exactly. That holds only if the bytes are joined before
        // UTF-8 decoding; decoding each 1024-byte chunk apart would garble the split character.
        OverlaySpec[] specs = OverlaysDownloader.parseJSON(micro, "long.json");
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i][0], specs[i].getName());
            assertEquals(texts[i][1], specs[i].getBalloonTitlePrefix());
            assertEquals(texts[i][2], specs[i].getBalloonContentPrefix());
        }
    }

    @Test
    public void downloadReportsEachChunkOnceAndIsDeletedIfItsMd5Differs() throws Exception {
        startMicro();
        // more than one chunk of 1024 bytes
        File source = new File(micro.getCacheDir(), "big.bin");
        // 2500 zero bytes make three chunks: 1024, 1024 and 452.
        Files.write(source.toPath(), new byte[2500]);
        // no progress dialog here: the file is fetched alone, and the reports are summed as
        // OverlaysDownloader does
        int[] reported = {0};
        OverlaysDownloader downloader = new OverlaysDownloader(micro, () -> { }) {
            @Override
            synchronized void reportProgress(int downloadedBytes) {
                // Summing the reports catches a chunk reported twice or skipped, because the total
                // must equal the file size.
                reported[0] += downloadedBytes;
            }
        };
        new FileDownloader(new FileSpec(source.toURI().toString(), "busstops.bin",
                "00000000000000000000000000000000", 2500), downloader).execute();
        waitFor(() -> latestDialog() instanceof androidx.appcompat.app.AlertDialog && latestDialog().isShowing());
        assertEquals("No se pudieron descargar los datos del mapa",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The mismatched file is deleted rather than left in the app's files directory.
        assertFalse(micro.getFileStreamPath("busstops.bin").exists());
        assertEquals(2500, reported[0]);
    }

    @Test
    public void overlaysAreCheckedAgainOnlyAfter24Hours() {
        startMicro();
        openMapAndWaitForData();
        closeMicro();

        // Advances the simulated clock 23 hours, under the 24-hour limit, so the next opening uses
        // the stored data with no progress dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
        startMicro();
        openMapAndWaitForData();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        closeMicro();

        // Two more hours make 25 since the last check, so this opening downloads again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        startMicro();
        openTab(R.id.navigation_map);
        // the check runs on the downloader's own thread, which then shows the dialog
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> entry("PA433") != null);
    }

    @Test
    public void indexUpdateChangingTheDataAndTheImageFetchesBoth() throws Exception {
        startMicro();
        openMapAndWaitForData();
        closeMicro();
        // the files of an earlier index, whose data and image hashes both differ from today's
        File index = micro.getFileStreamPath("overlays.json");
        // Every 32-hex-digit hash in the stored index is rewritten, so both the data and image
        // hashes differ from the server's.
        Files.write(index.toPath(), new String(Files.readAllBytes(index.toPath()), "UTF-8")
                .replaceAll("[0-9a-f]{32}", "00000000000000000000000000000000").getBytes("UTF-8"));
        // The stored image is cut to 3 bytes, so a longer file afterwards shows it was fetched
        // again.
        Files.write(micro.getFileStreamPath("busstop.png").toPath(), "old".getBytes());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
        startMicro();
        openTab(R.id.navigation_map);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> entry("PA433") != null);
        assertTrue(micro.getFileStreamPath("busstop.png").length() > 3);
    }
}
