/*
 * Fetches the balloon title and body for one overlay item on its own thread and hands them to a
 * listener on the UI thread. The caller builds it with the overlay's spec and the item code,
 * starts it, and may call end() to suppress the result. run() sends a GET to the spec's dynamic
 * content URL and reads a JSON reply whose status must be "ok" before its data fields are used.
 * Its finally block then posts the prefixed content, the error strings or empty strings to the
 * listener, unless the request was canceled.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class OverlayItemBalloonContentRequest extends Thread {

    private final Activity activity;
    private final InfoContentListener infoContentListener;
    private final OverlaySpec overlaySpec;
    private final String code;
    private final boolean overWriteOnError;
    /**
     * Written by end() from another thread and read by run(), so volatile keeps the write visible;
     * it is checked only after the response code arrives and before posting, so it does not stop a
     * connect or read already under way.
     */
    private volatile boolean isCanceled = false;

    interface InfoContentListener {
        void onInfoWindowContentReceived(String windowTitle, String content);
    }

    OverlayItemBalloonContentRequest(Activity activity,
                                     OverlaySpec overlaySpec, final String code,
                                     boolean overWriteOnError,
                                     InfoContentListener infoContentListener){
        this.activity = activity;
        this.infoContentListener = infoContentListener;
        this.overlaySpec = overlaySpec;
        this.code = code;
        this.overWriteOnError = overWriteOnError;
    }

    public void end(){
        isCanceled = true;
    }

    @Override
    public void run() {
        // An empty content URL ends the thread before the try block, so the listener is never
        // called in that case.
        if (overlaySpec.getDynamicBallonContentUrl().length() == 0){
            return;
        }
        Uri.Builder builder = Uri.parse(overlaySpec.getDynamicBallonContentUrl()).buildUpon();
        // The parameters are appended after any query the base URL already has; for example an
        // overlay with id 7 and item code A1 on an English device adds class=7&id=A1&lang=en.
        builder.appendQueryParameter("class", Integer.toString(overlaySpec.getId()));
        builder.appendQueryParameter("id", this.code);
        builder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        InputStream in = null;
        StringBuilder sb =new StringBuilder();
        int bytesRead;
        final HashMap<String, String> result = new HashMap<>(3);
        // Seeding status with an empty string lets the UI runnable call equals on it even when no
        // reply was parsed, so every outcome other than a parsed "ok" takes the error branch.
        result.put("status", "");
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            urlConnection.setReadTimeout(180000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int response = urlConnection.getResponseCode();
            // Returning here still runs the finally block, which sees the flag and skips the
            // callback.
            if (isCanceled){
                return;
            }
            Log.i("Micro", "response: " + response);
            // Any other code, such as 500, leaves status empty and so reaches the listener as an
            // error.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_BAD_REQUEST) {
                // a 400 response carries its body in the error stream
                in = response == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                if (in == null) {
                    return;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                char[] buffer = new char[1024];
                while ((bytesRead = br.read(buffer, 0, buffer.length)) != -1) {
                    sb.append(buffer, 0, bytesRead);
                }
                String body = sb.toString();
                Log.i("Micro", "received "+ sb.length() +" bytes: "+ body);
                // The cast throws ClassCastException when the top level of the body is not a JSON
                // object, for example an array; it is caught below and logged like a parse error.
                JSONObject jsonObject = (JSONObject) new JSONTokener(body).nextValue();
                result.put("status", jsonObject.getString("status"));
                if (result.get("status").equals("ok")) {
                    jsonObject = jsonObject.getJSONObject("data");
                    result.put("title", jsonObject.getString("title"));
                    result.put("body", jsonObject.getString("body"));
                    result.put("url", jsonObject.getString("url"));
                }
            }
        } catch (JSONException e){
            Log.e("Micro", "argg", e);
            Log.e("Micro", "received ("+ sb.length() +":) _"+ sb +"_");
        } catch (IOException e) {
            Log.e("Micro", "argg", e);
        } catch(ClassCastException e) {
            Log.e("Micro", "argg", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("Micro", "argg", e);
                }
            }
            // Posting through runOnUiThread lets the listener touch views; a canceled request
            // delivers nothing, not even the error text.
            if (!isCanceled) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String draw_title = "";
                        String draw_content = "";
                        if (result.get("status").equals("ok")) {
                            draw_title = overlaySpec.getBalloonTitlePrefix()+ result.get("title");
                            draw_content = overlaySpec.getBalloonContentPrefix() + result.get("body");
                        } else if (OverlayItemBalloonContentRequest.this.overWriteOnError) {
                            draw_title = activity.getResources().getString(R.string.overlay_data_download_error_title);
                            draw_content = activity.getResources().getString(R.string.overlay_data_download_error_body);
                        }
                        if (infoContentListener != null){
                            infoContentListener.onInfoWindowContentReceived(draw_title, draw_content);
                        }
                    }
                });
            }
        }
    }
}
