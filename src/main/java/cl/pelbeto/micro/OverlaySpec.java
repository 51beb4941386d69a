/*
 * Describes one map overlay class, and instances come only from reading a JSON document from a
 * file stream. read() decodes the stream into a string and hands it to parse(), which walks
 * MapOverlays, OverlayClassList and OverlayClassArray and fills one instance per array entry,
 * including per-density image sizes and hashes. The icon is not in the JSON and is attached
 * afterwards through setIcon(). getOverlayFromList() then finds a parsed spec by its id.
 */
package cl.pelbeto.micro;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class OverlaySpec {

    private String name;
    private int id;
    private String status;
    private String binRemoteUrl;
    private String binLocalPath;
    private String imageRemoteUrl;
    private String imageLocalPath;
    private String dynamicBallonContentUrl;
    private String balloonTitlePrefix;
    private String balloonContentPrefix;
    private HashMap<String, String> imageHash;
    private String binHash;
    private HashMap<String, Integer> imageSize;
    private int binSize;
    /**
     * The six density keys read from image_size and image_hash; getImageHash and getImageSize only
     * find values for these names, and getImageSize throws a NullPointerException on unboxing for
     * any other name.
     */
    private static final String[] densities = { "low", "medium", "high", "xhigh", "xxhigh", "xxxhigh" };

    private OverlaySpec() {
    }

    /**
     * Linear search returning the first spec with a matching id, or null when none matches,
     * including for an empty array.
     */
    static OverlaySpec getOverlayFromList(final OverlaySpec[] overlaySpecs, final int id) {
        for (OverlaySpec overlaySpec : overlaySpecs) {
            if (overlaySpec.id == id){
                return overlaySpec;
            }
        }
        return null;
    }

    private static OverlaySpec[] parse(String jsonString)
            throws JSONException, ClassCastException{
        // the cast throws a ClassCastException if the format
        // is not the expected one.
        JSONObject jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        jsonObject = jsonObject.getJSONObject("MapOverlays").getJSONObject("OverlayClassList");
        JSONArray jsonArray = jsonObject.getJSONArray("OverlayClassArray");
        // Every listed field is required: a missing key or a wrong type makes getString, getInt or
        // getJSONObject throw JSONException, so the whole read fails and no partial array is
        // returned.
        OverlaySpec[] specs = new OverlaySpec[jsonArray.length()];
        for(int i=0; i<jsonArray.length(); i++) {
            specs[i] = new OverlaySpec();
            JSONObject overlayJSON = jsonArray.getJSONObject(i);
            specs[i].id = overlayJSON.getInt("id");
            specs[i].name = overlayJSON.getString("name");
            specs[i].status = overlayJSON.getString("status");
            specs[i].binRemoteUrl = overlayJSON.getString("bin_url");
            specs[i].binLocalPath = overlayJSON.getString("bin_local_path");
            specs[i].imageRemoteUrl = overlayJSON.getString("image_url");
            specs[i].imageLocalPath = overlayJSON.getString("image_local_path");
            specs[i].dynamicBallonContentUrl = overlayJSON.getString("dynamic_balloon_content_url");
            specs[i].binHash = overlayJSON.getString("bin_hash");
            specs[i].binSize = overlayJSON.getInt("bin_size");
            specs[i].balloonTitlePrefix = overlayJSON.getString("balloon_title_prefix");
            specs[i].balloonContentPrefix = overlayJSON.getString("balloon_content_prefix");
            JSONObject imageSizeJSON = overlayJSON.getJSONObject("image_size");
            specs[i].imageSize = new HashMap<>(10);
            JSONObject imageHashJSON = overlayJSON.getJSONObject("image_hash");
            specs[i].imageHash = new HashMap<>(10);
            // Each spec's two maps receive exactly these six keys; an entry missing one density
            // aborts the parse the same way.
            for (String density: densities){
                specs[i].imageSize.put(density, imageSizeJSON.getInt(density));
                specs[i].imageHash.put(density, imageHashJSON.getString(density));
            }
        }
        return specs;
    }

    public static OverlaySpec[] read(FileInputStream fis)
            throws IOException, JSONException, ClassCastException {
        StringBuilder sb = new StringBuilder();
        // characters are decoded across chunks, and only the ones read are kept
        InputStreamReader reader = new InputStreamReader(fis);
        char[] buffer = new char[1024];
        int len;

        while ((len = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, len);
        }
        // Trimming drops surrounding whitespace before the tokenizer sees the text; neither the
        // reader nor the stream is closed here, so closing stays with the caller.
        return parse(sb.toString().trim());
    }

    String getBalloonContentPrefix() {
        return balloonContentPrefix;
    }

    String getBalloonTitlePrefix() {
        return balloonTitlePrefix;
    }

    String getBinHash(){
        return binHash;
    }

    String getBinLocalPath() {
        return binLocalPath;
    }

    String getBinRemoteUrl() {
        return binRemoteUrl;
    }

    int getBinSize(){
        return binSize;
    }

    String getDynamicBallonContentUrl(){
        return dynamicBallonContentUrl;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    private BitmapDescriptor icon;

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    String getImageHash(String density){
        return imageHash.get(density);
    }

    String getImageLocalPath() {
        return imageLocalPath;
    }

    String getImageRemoteUrl() {
        return imageRemoteUrl;
    }

    int getImageSize(String density){
        return imageSize.get(density);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    String getStatus(){
        return status;
    }

    /**
     * An image is expected only with a non-empty remote URL and a non-null local path; an empty
     * local path still counts.
     */
    boolean hasImage(){
        return getImageRemoteUrl() != null && getImageRemoteUrl().length() != 0 && getImageLocalPath() != null;
    }
}
