package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.net.URL;

/** Answers carry a banner; its source rotates per tab between the external ad and IQ. */
public class BannerTest extends MicroTest {

    @Test
    public void sourcesAlternateBetweenExternalAdAndBannerRow() {
        startMicro();
        ImageView externalAd = micro.findViewById(R.id.external_ad);
        searchAndWait("PA433");
        waitFor(() -> externalAd.getDrawable() != null);
        assertEquals(View.VISIBLE, externalAd.getVisibility());
        assertEquals(320, ((BitmapDrawable) externalAd.getDrawable()).getBitmap().getWidth());
        externalAd.performClick();
        Intent link = shadowOf(micro).getNextStartedActivity();
        assertEquals("https://micro-server.example/ads/PELBETO", link.getDataString());

        ListView list = searchAndWait("PA433");
        assertEquals(View.GONE, externalAd.getVisibility());
        waitFor(() -> micro.getIqBannerDownloader().isBannerDownloaded());
        idle();
        View bannerRow = row(list, 3);
        assertEquals(View.VISIBLE, bannerRow.findViewById(R.id.banner).getVisibility());
        assertEquals(View.GONE, bannerRow.findViewById(R.id.queryContent).getVisibility());
        assertNotNull(((ImageView) bannerRow.findViewById(R.id.banner)).getDrawable());
        assertEquals("PELBETO", micro.getPreferences(0).getString("adSource_busStop", null));
    }

    @Test
    public void bannerRowIsCountedOnlyOnceTheUiThreadRuns() throws Exception {
        startMicro();
        UserQueryAdapter adapter = (UserQueryAdapter) searchAndWait("PA433").getAdapter();
        adapter.clearBanner();
        adapter.updateNow();
        int rows = adapter.getCount();
        // as an answer's own thread does
        URL banner = new URL("https://micro-server.example/banner/IQ.png");
        Thread answer = new Thread(() -> adapter.setBanner(banner, null));
        answer.start();
        answer.join();
        assertEquals(rows, adapter.getCount());
        idle();
        assertEquals(rows + 1, adapter.getCount());
    }
}
