package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A stop code typed in the search field brings one row per service. */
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
    public void recreatedMicroKeepsOneFragmentOfEachTab() {
        startMicro();
        searchAndWait("PA433");
        controller.recreate();
        micro = controller.get();
        idle();
        List<Fragment> tabs = micro.getSupportFragmentManager().getFragments();
        assertEquals(2, tabs.size());
        assertTrue(tabs.get(0) instanceof Favorites && tabs.get(1) instanceof BusStopQuery);
        assertEquals(R.id.navigation_bus_stop, micro.getCurrentTab());
        assertEquals(micro.getString(R.string.busstops_instructions) + "\n", screenText(micro.findViewById(R.id.tab_content)));
        openTab(R.id.navigation_favorites);
        assertFalse(screenText(micro.findViewById(R.id.tab_content)).contains(micro.getString(R.string.busstops_instructions)));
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
