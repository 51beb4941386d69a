/*
 * Runs one monitoring HTTP GET on its own thread for a set of user queries and pushes the outcome
 * for each query into MonitorService. run builds the URL from the first query, waits a short
 * random delay, reads the whole response, parses its busStop object and service array, and calls
 * setResult for each query whose service code matches an entry. Any failure before both keys
 * parse, including a non-200 status, marks every query as failed in the finally block unless the
 * request was canceled.
 */
package cl.pelbeto.micro.monitor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cl.pelbeto.micro.Micro;
import cl.pelbeto.micro.MicroApp;
import cl.pelbeto.micro.UserQuery;
import cl.pelbeto.micro.Util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MonitorRequest extends Thread {

    /**
     * True when more than one query is batched; the URL then carries an empty service code instead
     * of one query's code.
     */
    private boolean grouped;
    private Context context;
    private final String queryId;
    private HashSet<UserQuery> querySet;
    private final MonitorService monitorService;
    /**
     * Checked after the response stream opens and again in finally; when true, both parsing and
     * error reporting are skipped.
     */
    private boolean isCanceled;

    public MonitorRequest(HashSet<UserQuery> querySet, MonitorService monitorService, String queryId) {
        this.querySet = querySet;
        this.monitorService = monitorService;
        this.context = monitorService;
        this.queryId = queryId;

        grouped = querySet.size() > 1;
    }

    public void run() {

        InputStream is = null;
        // stays set only while the response hasn't been parsed yet
        boolean isError = true;

        // Needs a non-empty set, since next() throws on an empty one; only this first query's bus
        // stop, and its service when ungrouped, go into the URL.
        UserQuery userQuery = querySet.iterator().next();

        String busStopCode = userQuery.getBusStop();
        String serviceCode = grouped ? "" : userQuery.getService();

        // Build URL for REST service
        String urlString;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("micro-server.example").path("micro_ws_latest.php");
        builder.appendQueryParameter("busStop", busStopCode);
        builder.appendQueryParameter("service", serviceCode);
        builder.appendQueryParameter("ins", MicroApp.getInstallation().getId(context)); // installation ID
        builder.appendQueryParameter("ver", Micro.version);
        builder.appendQueryParameter("queryId", queryId);

        builder.appendQueryParameter("bannerSource", Micro.AdSourceEnum.PELBETO.toString());

        builder.appendQueryParameter("android", String.valueOf(Build.VERSION.SDK_INT));
        builder.appendQueryParameter("dev", Build.MODEL);
        builder.appendQueryParameter("net", Util.getNetworkInfo(context));

        builder.appendQueryParameter("mon", "1");
        urlString = builder.build().toString();

        Log.i("Micro", "doRequest url params: " + urlString);

        // Random delay so that simultaneous requests don't all hit the server at the same moment
        final Random random = new Random();
        try {
            // nextInt(500) gives 0 to 499 ms; an interrupt is only logged and the request goes
            // ahead.
            Thread.sleep(random.nextInt(500));
        } catch (InterruptedException e) {
            Log.e("Micro", "interrupted", e);
        }

        StringBuilder b = new StringBuilder();
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();
            int response = conn.getResponseCode();
            Log.i("Micro", "response: " + response);
            // A non-200 status returns with isError still true, so finally reports every query as
            // failed.
            if (response != HttpURLConnection.HTTP_OK) {
                return;
            }

            is = conn.getInputStream();

            // make sure the request wasn't canceled while waiting for the server
            if (isCanceled) {
                Log.i("Micro", "FAVORITES thread was canceled while waiting for server response");
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            int bytesRead;
            char[] buffer = new char[1024];
            // Reads in 1024-char chunks and appends only the count actually read, so a final
            // partial chunk adds no stale characters.
            while ((bytesRead = reader.read(buffer, 0, buffer.length)) != -1) {
                b.append(buffer, 0, bytesRead);
            }
            Log.i("Micro", "received " + b.length() + " bytes: " + b.toString());

            JSONTokener jt = new JSONTokener(b.toString());
            // A top-level array or scalar makes this cast throw ClassCastException, which falls to
            // the generic catch and leaves isError set.
            JSONObject jo = (JSONObject) jt.nextValue();

            JSONObject busStop = jo.getJSONObject("busStop");
            JSONArray jaService = jo.getJSONArray("service");
            // Cleared once both required keys parse; a failure later in the loop leaves queries
            // reported so far as they are and the rest without a result, because finally no longer
            // reports errors.
            isError = false;

            boolean foundAtLeastOneQuery = busStop.getString("code").equals(busStopCode);
            for (int j = 0; j < jaService.length(); j++) {

                JSONObject s = jaService.getJSONObject(j);
                // Each service entry is checked against every query, so a query gets one setResult
                // per matching entry, and services matching no query are ignored.
                for (UserQuery query : querySet) {
                    if (query.getService().equals(s.getString("code"))) {

                        boolean isAvailable = s.getBoolean("isAvailable");
                        // For example, two nextBus items give time and distance lists of size two
                        // in server order; false instead calls setResult(query, true), the same
                        // call the error path makes.
                        if (isAvailable) {
                            JSONArray nextBusListJson = s.getJSONArray("nextBus");

                            ArrayList<String> nextBusListTime = new ArrayList<>();
                            ArrayList<String> nextBusListDistance = new ArrayList<>();
                            for (int i = 0; i < nextBusListJson.length(); i++) {
                                JSONObject nextBusJson = nextBusListJson.getJSONObject(i);
                                String time = nextBusJson.getString("time");
                                String distance = nextBusJson.getString("distance");
                                nextBusListTime.add(time);
                                nextBusListDistance.add(distance);
                            }

                            monitorService.setResult(query, false, nextBusListTime, nextBusListDistance);
                        }
                        else {
                            monitorService.setResult(query, true);
                        }
                    }
                }

            }

        } catch (JSONException e) {
            // Each catch only logs; what the service hears is decided in finally from isError.
            Log.e("Micro", "argg", e);
            Log.e("Micro", "received (" + b.length() + ":) _" + b + "_");
        } catch (EOFException e) {
            Log.e("Micro", "argg", e);
        } catch (HttpRetryException e) {
            Log.e("Micro", "argg", e);
        } catch (ConnectException e) {
            Log.e("Micro", "argg", e);
        } catch (NoRouteToHostException e) {
            Log.e("Micro", "argg", e);
        } catch (SocketTimeoutException e) {
            Log.e("Micro", "argg", e);
        } catch (UnknownHostException e) {
            Log.e("Micro", "argg", e);
        } catch (InterruptedIOException e) {
            Log.e("Micro", "argg", e);
        } catch (Exception e) {
            Log.e("Micro", "argg", e);
        } finally {

            // A canceled request reports nothing, even on error.
            if (!isCanceled) {
                if (isError) {
                    for (UserQuery query : querySet) {
                        monitorService.setResult(query, true);
                    }
                }
            }
            // Closed on every exit once the stream was opened; a failure to close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("Micro", "argg", e);
                }
            }
        }
    }

}
