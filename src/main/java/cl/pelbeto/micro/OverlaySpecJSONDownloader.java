/*
 * Downloads the overlay list JSON in the background into the app's private file
 * OverlaysDownloader.JSON_LOCAL_PATH, then, back on the UI thread, tells the OverlaysDownloader to
 * process it and start downloading overlays.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class OverlaySpecJSONDownloader extends AsyncTask<String, Integer, String> {

    private OverlaysDownloader overlaysDownloader;

    OverlaySpecJSONDownloader(OverlaysDownloader overlaysDownloader){
        this.overlaysDownloader = overlaysDownloader;
    }

     @Override
     protected void onPreExecute() {
         super.onPreExecute();
     }

     @Override
     protected String doInBackground(String... url) {
         try {
             URL downloadUrl = new URL(url[0]);
             URLConnection urlConnection = downloadUrl.openConnection();
             urlConnection.connect();
             InputStream inputStream = new BufferedInputStream(downloadUrl.openStream());
             OutputStream outputStream = new BufferedOutputStream(
                     overlaysDownloader.getActivity().openFileOutput(OverlaysDownloader.JSON_LOCAL_PATH, Context.MODE_PRIVATE));
             byte data[] = new byte[1024];
             int bytesRead;
             while ((bytesRead = inputStream.read(data)) != -1) {
                 outputStream.write(data, 0, bytesRead);
             }
             outputStream.flush();
             outputStream.close();
             inputStream.close();
         } catch (Exception e) {
           Log.e("Micro", "doInBackground: Aaaarrg", e);
         }
         return null;
     }

     @Override
     protected void onPostExecute(String param) {
        overlaysDownloader.processJSONAndStartDownloading();
     }
}
