/*
 * Queries stops through the search helper, then checks the Recent tab. Repeated queries share a
 * row with a count, and the order follows the stored order preference and a location fix. A tap
 * queries a stop again, and the context menu deletes one.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The queried stops, in the chosen order; a tap queries one, Delete removes it. */
public class RecentTest extends MicroTest {

    @Test
    public void recentStopsAreOrderedQueriedAndDeleted() {
        startMicro();
        searchAndWait("PA433");
        searchAndWait("PA435");
        searchAndWait("PA433");
        openTab(R.id.navigation_recent);
        ListView list = micro.findViewById(android.R.id.list);
        // PA433 was searched twice, yet each stop gets one row: 2 rows.
        assertEquals(2, list.getAdapter().getCount());

        PreferenceManager.getDefaultSharedPreferences(micro).edit()
                .putString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "most_frequent").commit();
        idle();
        // In most-frequent order, PA433 with 2 queries leads PA435 with 1; each row's last line is
        // that count.
        assertEquals("PA433\nAv. Providencia / Manuel Montt\n2\n", rowText(list, 0));
        assertEquals("PA435\nAv. Providencia / Los Leones\n1\n", rowText(list, 1));

        PreferenceManager.getDefaultSharedPreferences(micro).edit()
                .putString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "closest").commit();
        // In closest order, this fix puts PA435 first.
        sendFix(micro, -33.4330, -70.6220);
        assertTrue(rowText(list, 0).startsWith("PA435\n"));

        PreferenceManager.getDefaultSharedPreferences(micro).edit()
                .putString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "most_recent").commit();
        idle();
        assertTrue(rowText(list, 0).startsWith("PA433\n"));

        // In most-recent order row 1 is PA435, whose street the bus stop tab then shows.
        list.performItemClick(row(list, 1), 1, 1);
        waitFor(() -> micro.findViewById(R.id.busStopTitle).isShown());
        assertEquals(R.id.navigation_bus_stop, micro.getCurrentTab());
        assertEquals("Av. Providencia / Los Leones", ((TextView) micro.findViewById(R.id.busStopTitle)).getText().toString());

        openTab(R.id.navigation_recent);
        // long-press the first row, then Delete
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // A ListView has child views only after it is measured and laid out, and the long-press
        // needs the first one.
        list.layout(0, 0, 480, 800);
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        ListView menu = ((android.app.AlertDialog) latestDialog()).getListView();
        assertEquals("Borrar\n", screenText(menu.getAdapter().getView(0, null, menu)));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // Deleting the first row, PA433, also removes it from the database, leaving only PA435.
        assertEquals(1, new UserQueryDataBase(micro).getAllBusStops().size());
    }
}
