/*
 * Fetches the route for a service and direction on its own thread and hands the route points to a
 * listener as a list of strings. The caller builds a RouteQuery with a listener, starts it, and
 * may call end() to cancel it. The cancel flag is checked once the response code arrives and again
 * just before delivery, so a canceled query does not call the listener. An uncanceled run reports
 * once at the end, delivering an empty list on any network or JSON failure or when the reply's
 * status is not "ok".
 */
package cl.pelbeto.micro;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class RouteQuery extends Thread {

    interface RouteQueryResultListener {
        /**
         * Called on the query's worker thread, not the UI thread, with the points collected so
         * far.
         */
        void onRouteResult(final List<String> result);
    }

    private String service;
    private String dir;
    private RouteQueryResultListener resultListener;
    /**
     * volatile so that a write by end() from any thread is seen by run().
     */
    private volatile boolean isCanceled = false;


    RouteQuery(final String service, final String dir, final RouteQueryResultListener resultListener) {
        this.service = service;
        this.dir = dir;
        this.resultListener = resultListener;
    }

    public void end() {
        isCanceled = true;
    }

    @Override
    public void run() {
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("micro-server.example")
                .path("micro_get_route.php");

        uriBuilder.appendQueryParameter("service", service);
        uriBuilder.appendQueryParameter("dir", dir);

        InputStream is = null;
        StringBuilder response = new StringBuilder();
        // Holds the reply's status; only the "status" key is used.
        Map<String, String> meta = new HashMap<>(3);
        meta.put("status", "");

        List<String> geoPoints = new ArrayList<>();

        try {
            URL url = new URL(uriBuilder.build().toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(180000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            int response_code = urlConnection.getResponseCode();

            // Returning here still runs the finally block, which has no stream to close yet and
            // skips the listener because the flag is set.
            if (isCanceled) return;

            Log.i("Micro", "response: " + response_code);

            // Any other status code skips parsing, so the listener receives the empty list.
            if(response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_BAD_REQUEST) {
                is = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                int read;
                char[] buffer = new char[1024];
                while ((read = r.read(buffer, 0, buffer.length)) != -1) {
                    response.append(buffer, 0, read);
                }

                Log.i("Micro", "received " + response.length() + " bytes: " + response.toString());
                JSONObject json = (JSONObject) (new JSONTokener(response.toString()).nextValue());
                meta.put("status", json.getString("status"));
                // For a reply like {"status":"ok","data":["a","b"]}, the two strings are added in
                // order; any other status leaves the list empty.
                if (meta.get("status").equals("ok")) {
                    JSONArray jsonData = json.getJSONArray("data");
                    for (int i = 0; i < jsonData.length(); i++) {
                        String point = jsonData.getString(i);
                        geoPoints.add(point);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("Micro", "argg", e);
            Log.e("Micro", "received (" + response.length() + ":) _" + response + "_");

        } catch (IOException e) {
            Log.e("Micro", "argg", e);

        } catch (ClassCastException e) {
            Log.e("Micro", "argg", e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("Micro", "argg", e);
                }
            }

            // A cancel that arrives during reading or parsing also suppresses delivery, because
            // the flag is read again here after the stream is closed.
            if (isCanceled) return;

            if (resultListener != null) {
                resultListener.onRouteResult(geoPoints);
            }
        }
    }
}
