/*
 * Loads coded points from an app-private binary file into a map and answers lookups by code and by
 * map bounds. The file holds four big-endian doubles giving the longitude and latitude ranges,
 * then 7-byte records: a 2-byte code and 5 bytes packing two 20-bit offsets within those ranges.
 * readBin must run first, since it creates the map that findMarker and getLocation read, and each
 * call replaces earlier data.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocationDataParser {

    /**
     * Only the map's initial capacity; records beyond this count are still stored.
     */
    private final int MAX_MAP_SIZE = 15000;
    public static final char ZONES_LIST[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J'};
    private OverlaySpec spec;
    private HashMap<String, LocationData> locations;
    private boolean validData = false;

    public static final double MIN_LAT = -33.6695;
    public static final double MAX_LAT = -33.246727;
    public static final double MIN_LON = -70.993652;
    public static final double MAX_LON = -70.412750;

    public LocationDataParser(OverlaySpec spec) {
        this.spec = spec;
    }

    public String decodeId(byte[] bytes) {
        // Reads the first two bytes as an unsigned big-endian 16-bit number, 0 to 65535; bytes
        // 0x01, 0x02 give 256 + 2, so "258".
        int key = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
        return Integer.toString(key);
    }

    public List<LocationData> findMarker(LatLng northEast, LatLng southWest) {
        List<LocationData> vals = new LinkedList<>();
        // Scans every entry, so cost grows with the map; the list follows HashMap order, not file
        // order, and is empty when nothing matches.
        for (Map.Entry<String, LocationData> entry : locations.entrySet()) {
            LocationData loc = entry.getValue();
            if (loc.isInRegion(northEast, southWest)) {
                vals.add(loc);
            }
        }
        return vals;
    }

    public LocationData getLocation(String s) {
        // Keys are the decimal strings produced by decodeId; an unknown code returns null.
        return locations.get(s);
    }

    public boolean hasValidData () {
        return validData;
    }

    public void readBin(Context context, String filename) {
        locations = new HashMap<>(MAX_MAP_SIZE);
        DataInputStream inputStream = null;
        double lonExtent[] = new double[2];
        double latExtent[] = new double[2];
        try {

            inputStream = new DataInputStream(context.openFileInput(filename));

            lonExtent[0] = inputStream.readDouble(); // !!! WARNING all this hardcoded, only for prototype !!! //
            lonExtent[1] = inputStream.readDouble();
            latExtent[0] = inputStream.readDouble();
            latExtent[1] = inputStream.readDouble();

            // coordinates are stored as 20-bit fixed point values over the extent
            double maxI = (Math.pow(2, 20) - 1);
            // Step 0 maps to the range minimum and maxI to its maximum; a 0.5-degree range gives
            // about 2097150 steps per degree.
            double lonStepsPerDegree = maxI / (lonExtent[1] - lonExtent[0]);
            double latStepsPerDegree = maxI / (latExtent[1] - latExtent[0]);

            while (true) {
                // code (2 bytes)
                byte[] codigo = new byte[2];
                // End of file between records ends the loop; a file cut inside a record makes
                // readFully throw EOFException, and the records read so far are kept.
                if (inputStream.read(codigo) == -1) break;
                String code = decodeId(codigo);
                byte[] coord = new byte[5];
                inputStream.readFully(coord);

                // The high nibble of the first byte holds the top 4 bits of the longitude and the
                // low nibble those of the latitude; for bytes 12 34 56 78 9A (hex), lonSteps is
                // 0x13456 and latSteps is 0x2789A.
                long lonSteps = ((coord[0] & 0xF0) << 12) | (coord[1] & 0xff) << 8 | (coord[2] & 0xff);
                long latSteps = ((coord[0] & 0x0F) << 16) | (coord[3] & 0xff) << 8 | (coord[4] & 0xff);

                double lon, lat;
                lon = lonSteps/lonStepsPerDegree+lonExtent[0];
                lat = latSteps/latStepsPerDegree+latExtent[0];

                // A repeated code replaces the earlier record.
                locations.put(code, new LocationData(code, lat, lon, spec));
            }

        } catch (FileNotFoundException e) {
            // no se pudo leer el binario, no hay datos.

        } catch (EOFException e) {
            // ya se leyó todo el archivo.
        } catch (IOException e) {
            Log.e("Micro", "argg", e);
        } finally {

            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // validData is set only when at least one record was read. An empty or failed read
            // clears it, since the map it replaced is gone.
            if (locations.size() > 0)
                validData = validateData();
            else {
                validData = false;
                Log.i("Micro", "LocationDataParser.readBin: error when reading location data");
            }
        }
    }

    public boolean validateData() {
        return true;
    }

}
