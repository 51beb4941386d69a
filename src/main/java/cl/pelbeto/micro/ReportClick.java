/*
 * Shows a confirmation dialog when one of two plate containers is tapped and, if the user
 * confirms, sends an out-of-service report for that plate on a background thread. onClick picks
 * plate 1 or 2 from the tapped view's id and reads that plate, and whether it was already
 * reported, from the shared UserQueryView. An already reported plate gets an informational dialog
 * with no report action. The report button starts a ReportQuery, which issues a GET carrying the
 * plate and the installation id, parses the JSON reply and passes its "data" count back to
 * UserQueryView.setReports for the same plate slot.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class ReportClick implements View.OnClickListener {
    private UserQueryView userQueryView;
    private Activity activity;
    /**
     * Set to 1 or 2 on each matching click and copied by each ReportQuery when it is built, so a
     * later click on the other plate does not redirect an earlier report's result.
     */
    private int whichPlate;

    ReportClick(UserQueryView userQueryView, Activity activity) {
        this.userQueryView = userQueryView;
        this.activity = activity;
    }

    @Override
    public void onClick(View vPlate) {
        // A one-element array lets the anonymous button listener read the plate chosen in this
        // call, because a captured local must be effectively final.
        final String[] plate = new String[]{""};
        boolean userReported = false;

        if (vPlate.getId() == R.id.plate_container1) {
            // Each ReportQuery keeps the value this field has when its report is sent.
            whichPlate = 1;
            plate[0] = userQueryView.getPlate1();
            userReported = userQueryView.getUserReported1();

        } else if (vPlate.getId() == R.id.plate_container2) {
            whichPlate = 2;
            plate[0] = userQueryView.getPlate2();
            userReported = userQueryView.getUserReported2();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // An already reported plate only gets an accept button, so no second report can be started
        // from this dialog.
        if (userReported) {
            builder.setTitle(R.string.report_title);
            builder.setNeutralButton(R.string.accept, null);
            builder.setMessage(activity.getString(R.string.already_reported_start)
                    + userQueryView.userQuery.getService()
                    + activity.getString(R.string.with_license_plate)
                    + plate[0] + activity.getString(R.string.already_reported_end));
        } else {
            builder.setTitle(R.string.report_title);
            builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.i("Micro", "ReportClick.onClick: reporting " + plate[0] + " by " +
                            MicroApp.getInstallation().getId(activity));
                    // The thread starts only when the user presses the report button; the
                    // installation id is fetched again here rather than reused from the log line.
                    new ReportQuery(plate[0], MicroApp.getInstallation().getId(activity)).start();
                }
            });
            builder.setNegativeButton(R.string.do_not_report, null);
            builder.setMessage(activity.getString(R.string.report1)
                    + userQueryView.userQuery.getService()
                    + activity.getString(R.string.with_license_plate)
                    + plate[0] + activity.getString(R.string.as_out_of_service));
        }
        builder.create().show();
    }

    private class ReportQuery extends Thread {

        private final String plate;
        private final String insId;
        /**
         * Initialized when the thread object is created inside the button listener, so it takes
         * the enclosing field's value at that moment.
         */
        private final int whichPlate = ReportClick.this.whichPlate;

        ReportQuery(final String plate, final String insId) {
            this.plate = plate;
            this.insId = insId;
        }

        @Override
        public void run() {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme("https")
                    .authority("micro-server.example")
                    .path("micro_report_out_of_service.php");

            uriBuilder.appendQueryParameter("plate", plate);
            uriBuilder.appendQueryParameter("ins", insId);

            InputStream is = null;
            StringBuilder response = new StringBuilder();

            try {
                URL url = new URL(uriBuilder.build().toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(180000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Waits for the response headers before the body stream is requested; the returned
                // code is not used.
                urlConnection.getResponseCode();

                is = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                int read;
                char[] buffer = new char[1024];
                // Reads up to 1024 chars per pass until the end of the stream, so the whole body
                // is in response before parsing.
                while ((read = r.read(buffer, 0, buffer.length)) != -1) {
                    response.append(buffer, 0, read);
                }

                // nextValue returns whatever JSON value the text starts with; a reply that is an
                // array or a plain value fails the cast and lands in the ClassCastException
                // handler.
                JSONObject json = (JSONObject) new JSONTokener(response.toString()).nextValue();
                // For a reply like {"data": 5}, the count 5 is shown for plate slot whichPlate.
                int reports = json.getInt("data");
                userQueryView.setReports(whichPlate, reports);

            } catch (IOException e) {
                Log.e("Micro", "argg", e);

            } catch (JSONException e) {
                Log.e("Micro", "argg", e);

            } catch (ClassCastException e) {
                // an answer that is not a JSON object
                Log.e("Micro", "argg", e);

            } finally {
                // is stays null when the failure happens before the body stream is opened, so only
                // an opened stream is closed.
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
}
