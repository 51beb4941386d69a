package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cl.pelbeto.micro.billing.IabHelper;

/** With a fix, favorites come nearest first and far ones wait behind a separator. */
public class FavoritesByLocationTest extends MicroTest {

    @Test
    public void fixSortsNearestFirstAndRefreshSkipsFarOnes() {
        // showing the distance is a Pro setting
        IabHelper.paid = true;
        startMicro();
        PreferenceManager.getDefaultSharedPreferences(micro).edit()
                .putBoolean(Preferences.KEY_FAVORITES_SHOW_CURRENT_BUSSTOP_DISTANCE, true).commit();
        tapStar(searchAndWait("PC200"), 0);
        tapStar(searchAndWait("PA433"), 0);
        openTab(R.id.navigation_favorites);
        ListView list = micro.findViewById(R.id.favoritesUserQueryList);
        assertTrue(rowText(list, 0).startsWith("405\n[PC200]"));

        // the "sorted" toast shows at most once a minute since the device started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        sendFix(micro, -33.4372, -70.6343);
        assertEquals("Favoritos ordenados por cercanía", ShadowToast.getTextOfLatestToast());
        assertTrue(rowText(list, 0).startsWith("506\n[PA433] \nAv. Providencia / Manuel Montt\n0m < 1000m\n"));
        assertFalse(rowText(list, 0).contains("Paraderos lejanos"));
        assertTrue(rowText(list, 1).startsWith("Paraderos lejanos\n405\n[PC200]"));

        tapMenu(R.id.favorites_refresh_menu_button);
        waitFor(() -> !menuItem(R.id.favorites_progress_menu_item).isVisible());
        assertTrue(rowText(list, 0).contains("[BJFH-27]"));
        assertFalse(rowText(list, 1).contains("mts."));
    }
}
