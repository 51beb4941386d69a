package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 2: a stop code typed in the search field brings one row per service. */
public class BusStopQueryTest extends MicroTest {

    @Test
    public void searchShowsOneRowPerServiceAndAddsTheStopToRecent() {
        startMicro();
        ListView list = searchAndWait("pa 433");
        assertEquals("Av. Providencia / Manuel Montt", ((TextView) micro.findViewById(R.id.busStopTitle)).getText().toString());
        assertEquals(3, ((UserQueryAdapter) list.getAdapter()).getQueryCount());
        assertEquals("506\nMenos de 5 min.\n266 mts.\n[BJFH-27]\nMenos de 5 min.\n1127 mts.\n[CJRT-55]\n", rowText(list, 0));
        assertTrue(rowText(list, 1).startsWith("210\nMenos de 5 min.\n682 mts.\n[FLXR-12]\n"));
        assertTrue(rowText(list, 2).startsWith("405\nEntre 11 Y 15 min.\n"));
        assertEquals("PA433", new UserQueryDataBase(micro).getAllBusStops().get(0).getCode());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishDeviceReadsTheResultsInEnglish() {
        startMicro();
        ListView list = searchAndWait("PA433");
        assertTrue(rowText(list, 2).startsWith("405\nBetween 11 and 15 min.\n"));
    }

    @Test
    public void unknownStopFailedServerAndBadTextEachEndWithoutRows() {
        startMicro();
        ListView list = searchAndWait("PZ 9");
        assertEquals("Paradero inválido", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((UserQueryAdapter) list.getAdapter()).getQueryCount());
        assertTrue(new UserQueryDataBase(micro).getAllBusStops().isEmpty());

        ShadowToast.reset();
        search("pa#433");
        search("");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(micro.findViewById(R.id.busStopTitle).isShown());

        stopServer();
        searchAndWait("PA433");
        assertEquals("Error al consultar el paradero", ShadowToast.getTextOfLatestToast());
    }
}
