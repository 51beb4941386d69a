/*
 * Holds one coded point: its code, a LatLng built from the given latitude and longitude, and the
 * overlay spec it was created with. It also tests the point against a box given by its north-east
 * and south-west corners.
 */
package cl.pelbeto.micro;

import com.google.android.gms.maps.model.LatLng;

class LocationData {

    private LatLng latLng;
    private OverlaySpec spec;
    private String code;

    LocationData(String code, double lat, double lon, OverlaySpec spec) {
        this.code = code;
        this.latLng = new LatLng(lat, lon);
        this.spec = spec;
    }

    public String getCode() {
        return code;
    }

    LatLng getLatLng() {
        return latLng;
    }

    OverlaySpec getSpec() {
        return spec;
    }

    /**
     * Both branches compare latitude strictly, so a point lying exactly on the north or south edge
     * is never in the region.
     */
    boolean isInRegion(LatLng northEast, LatLng southWest) {

        if (northEast.longitude > southWest.longitude) {
            if (this.latLng.longitude > northEast.longitude || this.latLng.longitude<southWest.longitude) {
                if (this.latLng.latitude < northEast.latitude && this.latLng.latitude>southWest.latitude)
                    return true;
            }
        }else {
                if (this.latLng.longitude > northEast.longitude) {
                    if (this.latLng.latitude < northEast.latitude) {
                        if (this.latLng.longitude < southWest.longitude) {
                            if (this.latLng.latitude>southWest.latitude)
                                return true;
                        }
                    }
                }
            }

        return false;
    }

}
