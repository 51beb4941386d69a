/*
 * Fetches the two direction labels for a service from a remote JSON endpoint on a worker thread
 * and writes them into a caller-supplied array that backs a dialog's list adapter. run builds the
 * GET URL and reads the body. On an "ok" status it fills index 0 from data.i and index 1 from
 * data.r, each prefixed with the towards string. It then posts to the UI thread, which puts in
 * fixed labels unless the status was ok and refreshes the adapter. end only sets a volatile flag
 * that skips that UI step; it does not interrupt a connection already in progress.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DestinationQuery extends Thread
{
    private Activity activity;
    /**
     * Shared with the dialog's adapter; it needs at least two slots, since indexes 0 and 1 are
     * written both here and in the UI step.
     */
    private CharSequence[] array;
    private AlertDialog dialog;
    private String service;
    /**
     * Volatile so that a write from end on another thread is seen by the checks inside run.
     */
    private volatile boolean isCanceled = false;

    public DestinationQuery(Activity activity, CharSequence[] array, AlertDialog dialog, String service)
    {
        this.activity = activity;
        this.array = array;
        this.dialog = dialog;
        this.service = service;
    }

    public void end()
    {
        this.isCanceled = true;
    }

    @Override
    public void run()
    {
        Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .authority("destinations.example")
            .path("micro_get_destination.php");
        builder.appendQueryParameter("service", this.service);
        StringBuilder received = new StringBuilder();
        // Only the status key is used. It starts empty, so every failure path leaves a non-ok
        // value and the UI step falls back to the defaults; it is final because the UI Runnable
        // reads it.
        final HashMap<String, String> result = new HashMap<String, String>(3);
        result.put("status", "");
        InputStream stream = null;
        HttpURLConnection connection;
        int response;
        try {
            connection = (HttpURLConnection)(new URL(builder.build().toString()).openConnection());
            // A read may wait up to 180000 ms (three minutes), while the connect phase is capped
            // at 15000 ms.
            connection.setReadTimeout(180000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            response = connection.getResponseCode();
            // Returning here still passes through finally, whose own cancel check then skips the
            // UI update.
            if (this.isCanceled) {
                return;
            }
            Log.i("Micro", "response: " + response);
            // Any other response code skips parsing and leaves status empty.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_BAD_REQUEST) {
                stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                char[] buffer = new char[1024];
                int data = -1;
                // Each chunk is appended by the count actually read, so a final partial read of
                // 300 chars adds only 300.
                while (((data = reader.read(buffer, 0, buffer.length)) != -1)) {
                    received.append(buffer, 0, data);
                }
                Log.i("Micro", "received " + received.length() + " bytes: " + received.toString());
                JSONTokener tokener = new JSONTokener(received.toString());
                // A top-level value that is not an object throws ClassCastException, which is
                // caught below and handled like any other failure.
                JSONObject obj = (JSONObject)tokener.nextValue();
                result.put("status", obj.getString("status"));
                if (result.get("status").equals("ok")) {
                    JSONObject data_obj = obj.getJSONObject("data");
                    // These writes happen on the worker thread; the adapter only sees them when
                    // the UI step calls notifyDataSetChanged.
                    this.array[0] = this.activity.getString(R.string.towards) + data_obj.getString("i");
                    this.array[1] = this.activity.getString(R.string.towards) + data_obj.getString("r");
                }
            }
        } catch (JSONException e) {
            Log.e("Micro", "argg", e);
            Log.e("Micro", "received (" + received.length() + ":) _" + received + "_");
            // an "ok" reply without its data still gets the default labels
            result.put("status", "");
        } catch (IOException e) {
            Log.e("Micro", "argg", e);
        } catch (ClassCastException e) {
            Log.e("Micro", "argg", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("Micro", "argg", e);
                }
            }
            if (this.isCanceled) {
                return;
            }
            // The adapter must be touched on the UI thread, so the fallback and the refresh are
            // posted there. The fallback check covers IO, cast and parse failures as well as a
            // non-ok status.
            this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!result.get("status").equals("ok")) {
                            DestinationQuery.this.array[0] = "Ida";
                            DestinationQuery.this.array[1] = "Regreso";
                        }
                        ((ArrayAdapter)DestinationQuery.this.dialog.getListView().getAdapter()).notifyDataSetChanged();
                    }
                }
            );
        }
    }
}
