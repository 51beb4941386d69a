/*
 * Runs on a background thread and, at most once per 24 hours, refreshes overlay files (a bin file
 * and an optional density-specific image per overlay) from a remote JSON index. run() checks the
 * stored time of the last successful check, reads the locally saved JSON as a baseline into
 * oldOverlays, then on the UI thread shows an indeterminate progress dialog and hands this object
 * to OverlaySpecJSONDownloader. processJSONAndStartDownloading() reads the local JSON again,
 * compares each active overlay with the baseline by id and hashes, and starts one FileDownloader
 * per needed file. The downloaders report back through the synchronized reportProgress and
 * reportDone. The check time is saved only when nothing was needed or every file succeeded, and
 * postDownload ends each round with either an error alert or the listener callback.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Time;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Checks JSON for new files every 24 hours. Download and notifies listener of result
 */
class OverlaysDownloader extends Thread {

   /**
    * Used for private file storage, resources, dialogs and posting work to the UI thread.
    */
   private Activity activity;
   /**
    * Resolved once at construction; selects which image hash and size are expected for this
    * screen.
    */
   private String localDensity;

   /**
    * Sum of the expected sizes of all queued files; the denominator of the progress percentage.
    */
   private int bytesToDownload;
   private int downloadedBytes;
   /**
    * Fixed before any downloader starts, so reportDone can tell when the last success arrives.
    */
   private int filesToDownload;
   private int downloadedFiles;
   /**
    * Only one dialog is kept: the indeterminate one created in run(), replaced by a percentage bar
    * when files are queued, dismissed in postDownload.
    */
   private ProgressDialog mProgressDialog = null;

   /**
    * Baseline read before the new index is fetched; null or empty makes every active overlay
    * download in full.
    */
   private OverlaySpec[] oldOverlays;

   /**
    * The same file name is read twice per round: in run() as the baseline and in
    * processJSONAndStartDownloading as the new index.
    */
   static final String JSON_LOCAL_PATH = "overlays.json";
   private static final String JSON_URL = "https://micro-server.example/overlays/overlays.json";
   /**
    * Private file holding the last successful check time as epoch milliseconds, written with
    * writeLong.
    */
   private static final String LAST_CHECK_FILE_PATH = "last_overlays_check";
   private Listener listener;
   /**
    * Set by the first failed file so that later reports from the remaining downloaders are ignored
    * and only one alert is shown.
    */
   private boolean isFinished = false;

   /**
    * Callback for the download result
    */
   interface Listener {
      /**
       * Called only from postDownload(false); when the check is not due it runs on this background
       * thread.
       */
      public void onOverlaysDownloadReady();
   }

   OverlaysDownloader(Activity activity, Listener listener) {
      this.activity = activity;
      this.localDensity = getDensityString();
      this.listener = listener;
   }


   /**
    * A check is due unless a stored time exists and is at most 86400 seconds old; e.g. a check 20
    * hours ago gives 72000 seconds, so no check. A missing or unreadable file makes it due, and a
    * stored time later than now gives a negative difference, which also counts as not due.
    */
   private boolean getCheckDue() {
      boolean checkDue = true;
      Time now = new Time();
      now.setToNow();
      Time then = null;
      try {
         then = getLastCheckTime();
      }
      catch (Exception e) {
         Log.e("Micro", "OverlaysDownloader: cant read checktime");
      }
      if (then != null) {
         long secondsAgo = (now.toMillis(true) - then.toMillis(true)) / 1000;
         if (secondsAgo <= 86400) {
            Log.i("Micro", "OverlaysDownloader: last check was on " + then.format3339(true) + ", no need to check yet");
            checkDue = false;
         }
      }
      return checkDue;
   }

   /**
    * Maps the screen's densityDpi bucket to the suffix used in image names; any other value, such
    * as 213 or 420, falls back to "medium".
    */
   private String getDensityString() {
      int density = activity.getResources().getDisplayMetrics().densityDpi;
      switch (density) {
         case 120:
            return "low";
         case 160:
            return "medium";
         case 240:
            return "high";
         case 320:
            return "xhigh";
         case 480:
            return "xxhigh";
         case 640:
            return "xxxhigh";
         default:
            return "medium";
      }
   }

   /**
    * Inserts "_" plus the density before the last dot, so ".../stops.png" on a 320 dpi screen
    * becomes ".../stops_xhigh.png".
    */
   private String getImageDensityURL(String origURL) throws MalformedURLException {
      String urlInsert = "_" + getDensityString();
      int splitPoint = origURL.lastIndexOf('.');
      return origURL.substring(0, splitPoint)
          .concat(urlInsert)
          .concat(origURL.substring(splitPoint));
   }

   /**
    * Returns null when the file is absent, as on first run, or when reading fails. Closing the
    * object stream also closes the file stream; the else branch closes the file stream alone when
    * the object stream could not be built.
    */
   private Time getLastCheckTime() {
      Time theTime = null;
      ObjectInputStream input = null;
      FileInputStream fileInputStream = null;

      try {
         fileInputStream = activity.openFileInput(LAST_CHECK_FILE_PATH);
         input = new ObjectInputStream(fileInputStream);
         theTime = new Time();
         theTime.set(input.readLong());
      }
      catch (FileNotFoundException ok) { }
      catch (IOException e) {
         Log.e("Micro", "argg, cannot getLastCheckTime", e);
      }
      finally
      {
         try {
            if (input != null) input.close();
            else if (fileInputStream != null) fileInputStream.close();
         }
         catch (FileNotFoundException ok) {}
         catch (IOException e2) {
            Log.e("Micro", "argg, cannot close getLastCheckTime", e2);
         }
      }
      return(theTime);
   }

   /**
    * Returns null on a missing file or on any read or parse error, so callers treat null as "no
    * index available".
    */
   static OverlaySpec[] parseJSON(Context ctx, String file) {
      FileInputStream jsonStream = null;
      OverlaySpec[] theOverlays = null;
      try {
         jsonStream = ctx.openFileInput(file);
         theOverlays = OverlaySpec.read(jsonStream);
      }
      catch (JSONException e) {
         Log.e("Micro", "parseJSON: Problem parsing JSON", e);
      }
      catch (FileNotFoundException ok) {
         // this may happen on first run, it is ok
      }
      catch (IOException e) {
         Log.e("Micro", "parseJSON: Problem reading JSON locally", e);
      }
      catch (ClassCastException e) {
         Log.e("Micro", "parseJSON: Problem parsing JSON", e);
      }
      finally {
         try {
            if (jsonStream != null)
               jsonStream.close();
         }
         catch (IOException e) {
            Log.e("Micro", "parseJSON: Aaaarrg, cannot close file", e);
         }
      }
      return (theOverlays);
   }

   /**
    * Dismisses any progress dialog first. On error it shows a non-cancelable alert and does not
    * call the listener; on success it only calls the listener.
    */
   private void postDownload(boolean hadErrors) {

      if (mProgressDialog != null)
         mProgressDialog.dismiss();

      if (hadErrors) {
         // The alert is skipped for a finishing activity, or one destroyed meanwhile (e.g. by a
         // rotation), because it would have no window to attach to.
         if (!this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
               public void run() {
                  // Re-checked inside the posted task because the activity can be destroyed
                  // between posting and running.
                  if (activity.isDestroyed()) return;
                  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                  builder.setMessage(activity.getString(R.string.busstop_data_download_error))
                      .setCancelable(false)
                      .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                            // only dismiss dialog
                         }
                      });
                  Dialog dialog = builder.create();
                  dialog.setOwnerActivity(activity);
                  dialog.show();
               }
            });
         }
      }
      else {
         listener.onOverlaysDownloadReady();
      }
   }

   /**
    * Called only after a fully successful round, so a failed round is retried on the next run
    * instead of waiting 24 hours.
    */
   private void setLastCheckTime() {
      ObjectOutputStream output = null;
      try {
         FileOutputStream fileOutputStream = activity.openFileOutput(LAST_CHECK_FILE_PATH, Context.MODE_PRIVATE);
         output = new ObjectOutputStream(fileOutputStream);
         Time theTime = new Time();
         theTime.setToNow();
         output.writeLong(theTime.toMillis(true));
      }
      catch (IOException e) {
         Log.e("Micro", "argg, cannot setLastCheckTime", e);
      }
      finally
      {
         try {
            if (output != null) output.close();
         }
         catch (IOException e2) {
            Log.e("Micro", "argg, cannot close setLastCheckTime", e2);
         }
      }
   }

   public Activity getActivity() {
      return activity;
   }

   /**
    * Builds the list of files that differ from the baseline and starts them; a missing or
    * unparsable index ends the round as an error.
    */
   void processJSONAndStartDownloading() {

      // read the f*cking JSON
      OverlaySpec[] overlays = parseJSON(activity, JSON_LOCAL_PATH);
      if (overlays == null) {
         postDownload(true);
         return;
      }


      // Recomputed on every call, since the total covers only the files queued this round.
      bytesToDownload = 0;

      // array of needed files
      ArrayList<FileSpec> neededFiles = new ArrayList<FileSpec>();

      for (OverlaySpec spec : overlays) {

         // Overlays whose status is not "active" are skipped entirely and cause no downloads.
         if (!spec.getStatus().equals("active"))
            continue;

         OverlaySpec oldSpec = null;

         // No old spec? download everything
         if (oldOverlays == null || oldOverlays.length == 0)
            oldSpec = null;
         else
            oldSpec = OverlaySpec.getOverlayFromList(oldOverlays, spec.getId());

         // An overlay absent from the baseline gets its bin file and, if it has one, its image.
         if (oldSpec == null) {
            Log.i("Micro", "processJSONAndStartDownloading: Downloading all in Overlay " + spec.getId());
            bytesToDownload += spec.getBinSize();

            FileSpec needFile = new FileSpec(spec.getBinRemoteUrl(), spec.getBinLocalPath(), spec.getBinHash(), spec.getBinSize());
            neededFiles.add(needFile);
            Log.i("Micro", "processJSONAndStartDownloading: File added " + spec.getBinLocalPath());

            if (spec.hasImage()) {

               try {
                  String remoteImageDensityURL = getImageDensityURL(spec.getImageRemoteUrl());
                  // Hash and size are taken for the local density so they match the image variant
                  // named by the rewritten URL.
                  FileSpec needImageFile = new FileSpec(remoteImageDensityURL, spec.getImageLocalPath(), spec.getImageHash(localDensity), spec.getImageSize(localDensity));
                  neededFiles.add(needImageFile);
                  Log.i("Micro", "processJSONAndStartDownloading: File added " + spec.getImageLocalPath());
                  bytesToDownload += spec.getImageSize(localDensity);
               }
               catch (MalformedURLException e) {
                  Log.e("Micro", "processJSONAndStartDownloading: OverlaySpec " + spec.getName() + " specifies wrong image url: " + spec.getImageRemoteUrl(), e);
               }

            }
         } else {
            // A changed bin hash downloads the bin, and a changed image hash the image; both when
            // both changed.
            if (oldSpec.getBinHash().compareTo(spec.getBinHash()) != 0) {
               Log.i("Micro", "processJSONAndStartDownloading: Downloading BIN only, in Overlay " + spec.getId());
               bytesToDownload += spec.getBinSize();

               FileSpec needFile = new FileSpec(spec.getBinRemoteUrl(), spec.getBinLocalPath(), spec.getBinHash(), spec.getBinSize());
               neededFiles.add(needFile);
               Log.i("Micro", "processJSONAndStartDownloading: File added " + spec.getBinLocalPath());

            }
            // Only the local density's image hash is compared, so changes to other densities'
            // images trigger no download.
            if (spec.hasImage() && oldSpec.getImageHash(localDensity).compareTo(spec.getImageHash(localDensity)) != 0) {
               Log.i("Micro", "processJSONAndStartDownloading: Downloading IMAGE only, in Overlay " + spec.getId());
               try {
                  String remoteImageDensityURL = getImageDensityURL(spec.getImageRemoteUrl());

                  FileSpec needImageFile = new FileSpec(remoteImageDensityURL, spec.getImageLocalPath(), spec.getImageHash(localDensity), spec.getImageSize(localDensity));
                  neededFiles.add(needImageFile);
                  Log.i("Micro", "processJSONAndStartDownloading: File added " + spec.getImageLocalPath());
                  bytesToDownload += spec.getImageSize(localDensity);
               }
               catch (MalformedURLException e) {
                  Log.e("Micro", "processJSONAndStartDownloading: OverlaySpec " + spec.getName() + " specifies wrong image url: " + spec.getImageRemoteUrl(), e);
               }
            }
            else Log.i("Micro", "processJSONAndStartDownloading: Downloading NOTHING in Overlay " + spec.getId());
         }
      }


      downloadedFiles = 0;
      downloadedBytes = 0;

      // The count is fixed here, before any downloader is started, so that reportDone's comparison
      // is against the final total.
      filesToDownload = neededFiles.size();

      if (filesToDownload > 0) {

         // Replaces the indeterminate dialog from run() with a horizontal bar scaled 0 to 100
         // percent.
         mProgressDialog.dismiss();
         mProgressDialog = new ProgressDialog(activity);
         mProgressDialog.setMessage(activity.getString(R.string.downloading_map_data_update));
         mProgressDialog.setIndeterminate(false);
         mProgressDialog.setMax(100);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         mProgressDialog.show();

         // All downloaders are started together; each reports through reportProgress and
         // reportDone.
         for (int i = 0; i < filesToDownload; i++) {
            (new FileDownloader(neededFiles.get(i), this)).execute();
         }
      }
      else {
         // A round with nothing to download counts as a successful check.
         setLastCheckTime();
         postDownload(false);
      }
   }

   /**
    * Synchronized because several downloaders report back. The first error marks the round
    * finished and raises the alert. Each success is counted, and only the success that brings the
    * count to the total saves the check time and notifies the listener; with three files, the
    * third success makes the count 3, which equals 3.
    */
   synchronized void reportDone(boolean hadErrors) {
      if (isFinished)
         return;
      if (hadErrors) {
         isFinished = true;
         postDownload(true);
      }
      else {
         downloadedFiles++;
         if (downloadedFiles == filesToDownload) {
            setLastCheckTime();
            postDownload(false);
         }
      }
   }

   synchronized void reportProgress(int downloadedBytes) {
      if (isFinished)
         return;
      this.downloadedBytes += downloadedBytes;
      // Multiplied as long so large byte counts times 100 stay in range; e.g. 1500 of 6000 bytes
      // gives 25 percent.
      mProgressDialog.setProgress((int) (this.downloadedBytes * 100L / bytesToDownload));
   }


   // this isn't running on the UI thread
   public void run() {

      // When the check is not due, the listener is notified directly and nothing is fetched.
      if (getCheckDue()) {

         // try to read old json, otherwise, download all
         try {
            // The baseline must be read before the new index is fetched, because both use the same
            // local file name.
            oldOverlays = parseJSON(activity, JSON_LOCAL_PATH);
         }
         catch (Exception e) {
            oldOverlays = null;
            Log.e("Micro", "downloadOverlaysIndex: Problem with old JSON, downloading all", e);
         }

         // The dialog and the JSON fetch are started on the UI thread.
         getActivity().runOnUiThread(new Runnable() {
            public void run() {
               mProgressDialog = new ProgressDialog(activity);
               mProgressDialog.setMessage(activity.getString(R.string.searching_for_map_update));
               mProgressDialog.setIndeterminate(true);
               mProgressDialog.show();
               // download the f*cking JSON
               (new OverlaySpecJSONDownloader(OverlaysDownloader.this)).execute(new String[]{JSON_URL});
            }
         });

      } else {
         postDownload(false);
      }
   }


}
