package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cl.pelbeto.micro.billing.IabHelper;

/** Starred services are kept, listed in Favorites and refreshed one request per stop. */
public class FavoritesTest extends MicroTest {

    private ListView favoritesList() {
        return micro.findViewById(R.id.favoritesUserQueryList);
    }

    private static void tapDialogYes() {
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void refreshAndWait() {
        tapMenu(R.id.favorites_refresh_menu_button);
        waitFor(() -> !menuItem(R.id.favorites_progress_menu_item).isVisible());
    }

    @Test
    public void starredServicesAreSavedListedRefreshedAndRemoved() {
        startMicro();
        ListView results = searchAndWait("PA433");
        tapStar(results, 0);
        tapStar(results, 1);
        assertEquals("Agregado a favoritos", ShadowToast.getTextOfLatestToast());
        results = searchAndWait("PA435");
        tapStar(results, 0);
        assertEquals(3, new UserQueryDataBase(micro).getCount());

        openTab(R.id.navigation_favorites);
        ListView list = favoritesList();
        assertTrue(list.isShown());
        assertEquals(3, ((UserQueryAdapter) list.getAdapter()).getQueryCount());
        assertTrue(rowText(list, 0).startsWith("506\n[PA433] \nAv. Providencia / Manuel Montt\n"));

        refreshAndWait();
        assertTrue(rowText(list, 0).contains("Menos de 5 min.\n266 mts.\n[BJFH-27]\n"));
        assertTrue(rowText(list, 1).contains("Menos de 5 min.\n682 mts.\n[FLXR-12]\n"));
        // 506 goes towards PA435, whose two buses are both coming
        assertTrue(rowText(list, 2).contains("[PA435] \nAv. Providencia / Los Leones\n"));
        assertTrue(rowText(list, 2).contains("[BJFH-27]"));
        // the refresh button waits out its timer (40 s for free users)
        assertFalse(menuItem(R.id.favorites_refresh_menu_button).isEnabled());
        assertTrue(menuItem(R.id.favorites_refresh_menu_text).getTitle().toString().startsWith("Espera "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(menuItem(R.id.favorites_refresh_menu_button).isEnabled());

        tapStar(list, 0);
        assertEquals("Borrado", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((UserQueryAdapter) list.getAdapter()).getQueryCount());
        assertEquals(2, new UserQueryDataBase(micro).getCount());
    }

    @Test
    public void failedRefreshShowsTheErrorAndItsCode() {
        startMicro();
        tapStar(searchAndWait("PA435"), 0);
        openTab(R.id.navigation_favorites);
        stopServer();
        refreshAndWait();
        // connection refused is error 7
        assertTrue(rowText(favoritesList(), 0).contains("Error en la consulta (7)\n"));
        // when every row failed, the wait is cut to 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(menuItem(R.id.favorites_refresh_menu_button).isEnabled());
    }

    @Test
    public void answerForAnotherStopIsRejectedAsError6() {
        new UserQueryDataBase(org.robolectric.RuntimeEnvironment.getApplication())
                .addOrReplace(new UserQuery("506", "pa433", "", Micro.QueryMode.FAVORITES, true), 8);
        startMicro();
        refreshAndWait();
        // the server answers for PA433, not for the stored pa433
        assertTrue(rowText(favoritesList(), 0).contains("Error en la consulta (6)\n"));
    }

    @Test
    public void serviceTheStopNoLongerServesEndsItsRowWithAnError() {
        UserQueryDataBase dataBase = new UserQueryDataBase(org.robolectric.RuntimeEnvironment.getApplication());
        dataBase.addOrReplace(new UserQuery("506", "PA433", "", Micro.QueryMode.FAVORITES, true), 8);
        dataBase.addOrReplace(new UserQuery("999", "PA433", "", Micro.QueryMode.FAVORITES, true), 8);
        startMicro();
        // one request for the stop, whose answer lists its services without 999
        refreshAndWait();
        String rows = rowText(favoritesList(), 0) + rowText(favoritesList(), 1);
        assertTrue(rows.contains("999\n[PA433] \nError en la consulta\n"));
        assertTrue(rows.contains("[BJFH-27]"));
    }

    @Test
    public void ninthFreeFavoriteIsRefusedWithTheProPackOffer() {
        UserQueryDataBase dataBase = new UserQueryDataBase(org.robolectric.RuntimeEnvironment.getApplication());
        for (int i = 0; i < UserQueryDataBase.MAX_FAVORITES; i++)
            dataBase.addOrReplace(new UserQuery("S" + i, "PB1", "", Micro.QueryMode.FAVORITES, true), 100);
        startMicro();
        ListView results = searchAndWait("PA433");
        tapStar(results, 0);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals("Puedes tener como máximo 8 favoritos. Con el Pro Pack puedes tener más.", message.getText().toString());
        assertFalse(((android.widget.CheckBox) row(results, 0).findViewById(R.id.star)).isChecked());
        assertEquals(8, dataBase.getCount());
        tapDialogYes();
        assertEquals("Pro Pack", ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // the same offer from the details screen, whose Buy goes through billing
        openDetails(results, 0).findViewById(R.id.details_favorite).performClick();
        tapDialogYes();
        assertEquals("Pro Pack", ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        tapDialogYes();
        assertFalse(MicroApp.hasProPack());
        assertEquals(8, dataBase.getCount());
    }

    @Test
    public void proPackRaisesTheLimitToTwenty() {
        IabHelper.paid = true;
        UserQueryDataBase dataBase = new UserQueryDataBase(org.robolectric.RuntimeEnvironment.getApplication());
        for (int i = 0; i < UserQueryDataBase.MAX_FAVORITES; i++)
            dataBase.addOrReplace(new UserQuery("S" + i, "PB1", "", Micro.QueryMode.FAVORITES, true), 100);
        startMicro();
        tapStar(searchAndWait("PA433"), 0);
        assertEquals(9, dataBase.getCount());
        assertEquals(UserQueryDataBase.MAX_FAVORITES_PRO, MicroApp.getMaxFavorites());
    }
}
