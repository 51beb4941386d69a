package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Each tab's ad source rotates through the sources and keeps its place across restarts. */
public class AdSourceManagerTest extends MicroTest {

    @Test
    public void rotationWrapsPersistsPerTabAndReadsTheOldSourceAsPelbeto() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdSourceManager busStop = new AdSourceManager("busStop", activity);
        // before any change, the current source is the one before the stored next one
        assertEquals(Micro.AdSourceEnum.IQ, busStop.getCurrentAdSource());
        assertEquals(Micro.AdSourceEnum.PELBETO, busStop.changeAdSource());
        assertEquals(Micro.AdSourceEnum.IQ, new AdSourceManager("busStop", activity).changeAdSource());
        assertEquals(Micro.AdSourceEnum.PELBETO, busStop.changeAdSource());
        assertEquals(Micro.AdSourceEnum.PELBETO, new AdSourceManager("favorites", activity).changeAdSource());

        activity.getPreferences(0).edit().putString("adSource_recent", "GOOGLE_ADS").commit();
        assertEquals(Micro.AdSourceEnum.PELBETO, new AdSourceManager("recent", activity).changeAdSource());
    }
}
