package cl.pelbeto.micro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cl.pelbeto.micro.billing.IabHelper;
import cl.pelbeto.micro.server.MicroServer;

/**
 * Starts the servers' stand-in once per JVM and Micro the way a user does, on a Chilean Spanish
 * device; resets the app's static state after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rCL")
public abstract class MicroTest {
    protected ActivityController<Micro> controller;
    protected Micro micro;

    @Before
    public void startServer() throws Exception {
        // kept in the system properties, which every Robolectric sandbox shares
        if (System.getProperties().get("micro.server") == null)
            System.getProperties().put("micro.server", MicroServer.start(System.getProperty("test.tls.keystore"),
                    System.getProperty("test.tls.password"), 443, "stubs/server/micro-data.txt"));
    }

    /** The servers stop answering until the next test starts them again. */
    protected static void stopServer() {
        ((HttpsServer) System.getProperties().remove("micro.server")).stop(0);
    }

    @After
    public void resetStatics() throws Exception {
        if (controller != null) closeMicro();
        Field dataBase = UserQueryDataBase.class.getDeclaredField("dataBase");
        dataBase.setAccessible(true);
        if (dataBase.get(null) != null) ((android.database.sqlite.SQLiteDatabase) dataBase.get(null)).close();
        dataBase.set(null, null);
        setStatic(BusStopQuery.class, "pendingRequest", null);
        setStatic(JSONRequest.class, "pendingRequests", null);
        Favorites.pendingRefresh = false;
        IabHelper.paid = false;
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launches Micro with location allowed and closes the message of the day it shows. */
    protected Micro startMicro() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(Micro.class).setup();
        micro = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return micro;
    }

    /** Lets background threads and the main looper run until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a user sees in a view tree, one a line. */
    protected static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** Opens the Map tab and waits until its data is loaded and the stops near the camera are placed. */
    protected void openMapAndWaitForData() {
        openTab(R.id.navigation_map);
        waitFor(() -> entry("PA433") != null);
    }

    /** The user leaves Micro. */
    protected void closeMicro() {
        micro.finish();
        controller.pause().stop().destroy();
    }

    protected void openTab(int tabId) {
        micro.findViewById(tabId).performClick();
        idle();
    }

    /** Types the text in the toolbar's search field and presses search on the keyboard. */
    protected void search(String text) {
        openTab(R.id.navigation_bus_stop);
        EditText field = micro.findViewById(R.id.bus_stop_search_view);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Searches a stop and waits until its answer is on the screen. */
    protected ListView searchAndWait(String text) {
        search(text);
        waitFor(() -> micro.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        return micro.findViewById(R.id.busStopUserQueryList);
    }

    /** Each row of a list as its adapter draws it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String rowText(ListView list, int position) {
        return screenText(row(list, position));
    }

    /** Taps a row, which opens its details screen. */
    protected QueryDetails openDetails(ListView list, int position) {
        row(list, position).performClick();
        Intent intent = shadowOf(micro).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(QueryDetails.class, parcelled(intent)).setup().get();
    }

    /** Intents go between the screens through a Parcel, as Android hands them on. */
    protected static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(UserQuery.class.getClassLoader());
        return copy;
    }

    /** Slides a seek bar to the right, one key press a step. */
    protected static void slideRight(SeekBar bar, int steps) {
        for (int i = 0; i < steps; i++)
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    /** The device gets a location fix. */
    protected static void sendFix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Ticks or unticks the favorite star of a row. */
    protected static void tapStar(ListView list, int position) {
        row(list, position).findViewById(R.id.star).performClick();
        idle();
    }

    protected android.view.MenuItem menuItem(int id) {
        idle();
        return ((Toolbar) micro.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected void tapMenu(int id) {
        ((Toolbar) micro.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The map stand-in's entries: the open info window, then one title a marker. */
    protected ViewGroup mapEntries() {
        for (androidx.fragment.app.Fragment tab : micro.getSupportFragmentManager().getFragments())
            if (tab instanceof Map) return (ViewGroup) ((ViewGroup) tab.getView()).getChildAt(0);
        return null;
    }

    protected View entry(String title) {
        ViewGroup entries = mapEntries();
        for (int i = 1; i < entries.getChildCount(); i++)
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(title)) return entries.getChildAt(i);
        return null;
    }

    protected String menuTitles() {
        android.view.Menu menu = ((Toolbar) micro.findViewById(R.id.toolbar)).getMenu();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) sb.append(menu.getItem(i).getTitle()).append('\n');
        return sb.toString();
    }
}
