/*
 * Walks from a searched row into QueryDetails and back. openDetails builds the details activity
 * from the intent Micro started, and returnResult hands its result back to Micro through a Parcel,
 * as Android would. The tests cover the free and Pro states of the form, and the route picker that
 * switches the Map tab into route mode and back. They also check that favourites, names and
 * distances reach the database and the other tabs.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import cl.pelbeto.micro.billing.IabHelper;

/** A tapped row opens its details; "show route" opens the Map in route mode. */
public class QueryDetailsTest extends MicroTest {

    private void returnResult(QueryDetails details) {
        ShadowActivity shadow = shadowOf(details);
        // The result intent goes through parcelled, so Micro reads a rebuilt copy; the request
        // intent only names the activity.
        shadowOf(micro).receiveResult(new Intent(micro, QueryDetails.class), shadow.getResultCode(), parcelled(shadow.getResultIntent()));
        idle();
    }

    @Test
    public void detailsShowTheQueryLockProOptionsAndShowTheRoute() {
        startMicro();
        openMapAndWaitForData();
        QueryDetails details = openDetails(searchAndWait("PA433"), 0);
        assertEquals("PA433", ((TextView) details.findViewById(R.id.details_busstop)).getText().toString());
        assertEquals("506", ((TextView) details.findViewById(R.id.details_service)).getText().toString());
        CheckBox favorite = details.findViewById(R.id.details_favorite);
        assertEquals("No está en favoritos", favorite.getText().toString());
        // Without the Pro Pack, saving and a custom distance are locked, and the Pro notice is
        // shown.
        assertFalse(details.findViewById(R.id.details_btn_save).isEnabled());
        assertFalse(details.findViewById(R.id.details_override_distance_threshold).isEnabled());
        assertTrue(details.findViewById(R.id.details_pro_pack_needed).isShown());
        favorite.performClick();
        assertEquals("Está en favoritos", favorite.getText().toString());
        // Ticking the box writes the favourite at once, before any save.
        assertEquals(1, new UserQueryDataBase(micro).getCount());

        details.findViewById(R.id.details_btn_show_route).performClick();
        // Show route closes the details; Micro then asks which direction to draw.
        assertTrue(details.isFinishing());
        returnResult(details);
        ListView directions = ((AlertDialog) latestDialog()).getListView();
        // The direction list fills asynchronously; its items start with "Hacia" once loaded.
        waitFor(() -> directions.getAdapter().getItem(0).toString().startsWith("Hacia"));
        assertEquals("Hacia Av. Providencia / Los Leones", directions.getAdapter().getItem(0).toString());
        assertEquals("Hacia Av. Providencia / Manuel Montt", directions.getAdapter().getItem(1).toString());
        directions.performItemClick(directions.getAdapter().getView(0, null, directions), 0, 0);
        waitFor(() -> entry("PA435") != null);
        assertEquals(R.id.navigation_map, micro.getCurrentTab());
        // only the route's stops
        assertEquals(4, mapEntries().getChildCount());
        // The clear-route item is visible only in route mode; clearing the route below brings back
        // the six nearby entries.
        assertTrue(menuItem(R.id.map_clear_route_menu_item).isVisible());

        tapMenu(R.id.map_clear_route_menu_item);
        assertFalse(menuItem(R.id.map_clear_route_menu_item).isVisible());
        assertEquals(6, mapEntries().getChildCount());
        assertNotNull(entry("PB100"));
        // the favourite ticked in the details shows in the other tabs
        openTab(R.id.navigation_bus_stop);
        assertTrue(((CheckBox) row(micro.findViewById(R.id.busStopUserQueryList), 0).findViewById(R.id.star)).isChecked());
        openTab(R.id.navigation_favorites);
        assertTrue(rowText(micro.findViewById(R.id.favoritesUserQueryList), 0).startsWith("506\n[PA433] \n"));
    }

    @Test
    public void routeAskedBeforeTheMapHasItsDataShowsOnceItIsLoaded() {
        startMicro();
        // The Map tab is never opened here, so the route has to wait for the overlay data before
        // it can be drawn.
        QueryDetails details = openDetails(searchAndWait("PA420"), 0);
        assertEquals("210", ((TextView) details.findViewById(R.id.details_service)).getText().toString());
        details.findViewById(R.id.details_btn_show_route).performClick();
        returnResult(details);
        ListView directions = ((AlertDialog) latestDialog()).getListView();
        waitFor(() -> directions.getAdapter().getItem(1).toString().startsWith("Hacia"));
        directions.performItemClick(directions.getAdapter().getView(1, null, directions), 1, 1);
        // PA421 is absent from the default nearby view, so seeing it shows the route was drawn.
        waitFor(() -> entry("PA421") != null);
        // the info window, then PA421, PA420, PA433 and PB100
        assertEquals(5, mapEntries().getChildCount());
    }

    @Test
    public void proUserNamesAFavoriteAndSetsItsOwnDistance() {
        IabHelper.paid = true;
        startMicro();
        PreferenceManager.getDefaultSharedPreferences(micro).edit()
                .putBoolean(Preferences.KEY_FAVORITES_SHOW_CURRENT_BUSSTOP_DISTANCE, true).commit();
        // The fix feeds the distance the favourite row shows; the row below reads 0m for PA433.
        sendFix(micro, -33.4372, -70.6343);
        // ticked, named and given its own distance in one visit
        QueryDetails details = openDetails(searchAndWait("PA433"), 0);
        details.findViewById(R.id.details_favorite).performClick();
        // With Pro, saving unlocks once the box is ticked.
        assertTrue(details.findViewById(R.id.details_btn_save).isEnabled());
        details.findViewById(R.id.details_override_distance_threshold).performClick();
        SeekBar distance = details.findViewById(R.id.details_distance_threshold);
        assertTrue(distance.isEnabled());
        // slid 60 m from 1000 m, which rounds to 1100 m
        slideRight(distance, 60);
        ((EditText) details.findViewById(R.id.details_name)).setText("Casa");
        details.findViewById(R.id.details_btn_save).performClick();
        returnResult(details);

        // Read straight from the database: the save stored both the nickname and the 1100 m
        // threshold.
        UserQuery saved = new UserQueryDataBase(micro).get("PA433", "506");
        assertEquals("Casa", saved.getNickName());
        assertEquals(1100, saved.getDistanceThreshold());
        openTab(R.id.navigation_favorites);
        ListView favorites = micro.findViewById(R.id.favoritesUserQueryList);
        assertTrue(rowText(favorites, 0).startsWith("506\n[PA433] \nCasa\n0m < 1100m\n"));

        // reset: nothing of the user's is kept, also after a restart
        details = openDetails(favorites, 0);
        // After the reset and a restart, the row is still in Favorites, but the name field shows
        // the stop's street and reset is disabled again.
        details.findViewById(R.id.details_btn_reset).performClick();
        returnResult(details);
        closeMicro();
        startMicro();
        openTab(R.id.navigation_favorites);
        details = openDetails(micro.findViewById(R.id.favoritesUserQueryList), 0);
        assertEquals("Av. Providencia / Manuel Montt", ((TextView) details.findViewById(R.id.details_name)).getText().toString());
        assertFalse(details.findViewById(R.id.details_btn_reset).isEnabled());
    }
}
