/*
 * Downloads one file described by a FileSpec into the app's private storage on a background
 * thread, feeding each chunk into an MD5 digest as it arrives. Chunk sizes are passed to
 * OverlaysDownloader.reportProgress on the UI thread. On completion the hex digest is compared
 * with the expected hash. A failure deletes the file and the file at
 * OverlaysDownloader.JSON_LOCAL_PATH and calls reportDone(true); a success calls
 * reportDone(false). Both UI callbacks return at once when the activity is finishing.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

class FileDownloader extends AsyncTask<String,Integer,String> {
    private OverlaysDownloader overlaysDownloader;
    private FileSpec fileSpec;

    FileDownloader(FileSpec fileSpec, OverlaysDownloader overlaysDownloader){
        this.overlaysDownloader=overlaysDownloader;
        this.fileSpec=fileSpec;
    }

    @Override
    protected String doInBackground(String... sUrl) {

        String digestString = null;

        Log.i("Micro","FileDownloader: about to download overlay data from "+ fileSpec.url +" to "+ fileSpec.path);

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Micro","digest problem",e);
            // A null digest turns off hashing, so this method then returns null.
            md=null;
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(fileSpec.url);
            URLConnection connection = url.openConnection();
            connection.connect();

            // download the file
            input = new BufferedInputStream(url.openStream());
            output = new BufferedOutputStream(overlaysDownloader.getActivity().openFileOutput(fileSpec.path, Context.MODE_PRIVATE));
            byte data[] = new byte[1024];
            int total = 0;
            int count;
            while ((count = input.read(data)) != -1){
                total+=count;
                // Reports each chunk's byte count, at most 1024, rather than the running total.
                publishProgress(count);
                output.write(data, 0, count);
                if(md!=null) {
                    md.update(data, 0, count);
                }
            }
            Log.i("Micro", "FileDownloader: received "+total+" bytes");

            if(md!=null) {
                StringBuilder hexString = new StringBuilder();
                byte[] digest = md.digest();
                // Writes two lowercase hex digits per byte, so the 16-byte MD5 becomes a
                // 32-character string.
                for (int i = 0; i < md.getDigestLength(); i++) {
                    hexString.append(String.format(Locale.US, "%02x", digest[i]));
                }
                digestString = hexString.toString();
                Log.i("Micro", "FileDownloader: calculated md5 digest is " + digestString);
            }
        } catch (Exception e) {
            Log.e("Micro","argg",e);
        }
        finally {
            // Closing in finally releases the file even after a failed read; the flush writes any
            // buffered bytes first.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            }
            catch (IOException e) {
                Log.e("Micro","argg",e);
            }
        }

        return digestString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (overlaysDownloader.getActivity().isFinishing()) {
            return;
        }
        // no digest means the download failed, whether or not a hash was given
        if(result == null || (fileSpec.hash!=null && !result.trim().equalsIgnoreCase(fileSpec.hash.trim()))) {
            Log.i("Micro", "Error downloading "+ fileSpec.url +", deleting file");
            overlaysDownloader.getActivity().deleteFile(fileSpec.path);
            overlaysDownloader.getActivity().deleteFile(OverlaysDownloader.JSON_LOCAL_PATH);
            overlaysDownloader.reportDone(true);
        }
        else {
            Log.i("Micro","File "+ fileSpec.url +" succesfully downloaded");
            overlaysDownloader.reportDone(false);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (overlaysDownloader.getActivity().isFinishing()) {
            return;
        }
        overlaysDownloader.reportProgress(values[0]);
    }
}
