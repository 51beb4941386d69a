/*
 * Downloads a banner image on a new background thread and keeps it only if it is at least twice as
 * wide as it is tall. When it keeps the image, it tells the adapter the banner is ready. A repeat
 * call with the same URL downloads nothing while a banner is held. lastURL is updated right away,
 * before the thread finishes, while banner and the flag are written from the worker thread.
 */
package cl.pelbeto.micro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/* a helper class to download banner images in the background */
public class BannerDownloader
{

	private Bitmap banner=null;
	private URL lastURL=null;

	/**
	 * Once set to true, this is never set back to false, even after a later download is discarded.
	 */
	private boolean isBannerDownloaded=false;

	public void download(URL url, UserQueryAdapter adapter)
	{
		// A failed or rejected download leaves banner null, so a later call with the same URL
		// tries again.
		if(lastURL==null||!lastURL.equals(url)||banner==null)
		{
			Log.i("Micro", "BannerDownloader: downloading banner at "+url);

			Runnable r=new Runnable() {
				@Override
				public void run()
				{
					try
					{
						HttpURLConnection connection=
								(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						InputStream input=connection.getInputStream();
						banner=BitmapFactory.decodeStream(input);
						input.close();
						if(banner!=null)
						{
							// For example, 600x100 is kept because 600 is at least 200, while
							// 300x200 is discarded because 300 is less than 400.
							if(banner.getWidth()<(banner.getHeight()*2))
							{
								Log.i("Micro", "BannerDownloader: wrong aspect ratio (width: "+banner.getWidth()+", height: "+banner.getHeight()+"), discarding");
								banner=null;
							}
							else
							{
								// The adapter is notified before the flag is set, so code it runs
								// may still see isBannerDownloaded as false.
								adapter.setBannerReady();
								isBannerDownloaded=true;
							}
						}
					}
					catch(MalformedURLException e)
					{
						e.printStackTrace();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			};
			new Thread(r).start();
		}
		else
			Log.i("Micro", "BannerDownloader: not downloading since URL hasn't changed ("+url+")");
		lastURL=url;
	}

	public Bitmap getBanner()
	{
		return banner;
	}

	public boolean isBannerDownloaded()
	{
		return isBannerDownloaded;
	}
}
