/*
 * Loads a banner image from a URL on a background thread and, if it is at least twice as wide as
 * it is tall, shows it in an ImageView that opens a click URL when tapped. download starts the
 * thread, and decoding and the size check happen off the UI thread. Setting the image, reporting
 * the ad source to the activity and attaching the click listener are posted back to the UI thread.
 * Failures are only printed, and the view stays unchanged.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ExternalAdDownloader
{
    private URL imgUrl;
    private URL clickUrl;
    private ImageView view;
    private Activity activity;
    private AdSourceManager adSourceManager;

    public ExternalAdDownloader(URL imgUrl, URL clickUrl, ImageView view, Activity activity, AdSourceManager adSourceManager)
    {
        this.imgUrl = imgUrl;
        this.clickUrl = clickUrl;
        this.view = view;
        this.activity = activity;
        this.adSourceManager = adSourceManager;
    }

    public void download()
    {
        // If the image URL, the click URL or the view is null, nothing happens and no thread is
        // started.
        if (this.imgUrl != null && this.clickUrl != null && this.view != null) {
            Log.i("Micro", "ExternalAdDownloader: downloading banner at " + this.imgUrl);
            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        HttpURLConnection conn = (HttpURLConnection)(ExternalAdDownloader.this.imgUrl.openConnection());
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream inputStream = conn.getInputStream();
                        // decodeStream returns null for data it cannot decode, and that case falls
                        // through without any change.
                        final Bitmap banner = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if (null != banner) {
                            // Width must be at least twice the height: 640x320 passes, while
                            // 300x200 is discarded because 300 < 400.
                            if (banner.getWidth() < banner.getHeight() * 2) {
                                Log.i("Micro", "ExternalAdDownloader: wrong aspect ratio (width: " + banner.getWidth() + ", height: " + banner.getHeight() + "), discarding");
                            } else {
                                // View changes must run on the UI thread. The activity is cast to
                                // Micro, so it must be of that type, and the result of useExternal
                                // on the ad source manager is passed to setAdSource.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setImageBitmap(banner);
                                        ((Micro) activity).setAdSource(adSourceManager.useExternal());
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The click URL is parsed as a Uri so that an
                                                // ACTION_VIEW intent can hand it to whichever app
                                                // handles it, usually a browser.
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl.toString()));
                                                activity.startActivity(browserIntent);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Each call starts a new thread, and nothing stops it once it has started.
            new Thread(run).start();
        }
    }
}
