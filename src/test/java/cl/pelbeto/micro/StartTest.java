package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Micro starts on its tabs and menu, with What's new after an upgrade and the message of the day. */
public class StartTest extends MicroTest {

    @Test
    public void startShowsTabsMenuAndMessageOfTheDay() {
        // an install whose last What's new was version 71 has been upgraded
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Preferences.KEY_LAST_WHATS_NEW_MSG_SHOWN, 71).commit();
        controller = Robolectric.buildActivity(Micro.class).setup();
        micro = controller.get();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        StringBuilder dialogs = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialogs.append(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()).append('\n');
            dialog.dismiss();
        }
        idle();
        // What's new for version 5.00, then the server's message of the day (its prob is 1)
        assertEquals("Novedades\nAviso\n", dialogs.toString());
        assertEquals("Bienvenido a Micro: consulta cuando llega tu bus.",
                ((TextView) ShadowDialog.getShownDialogs().get(1).findViewById(android.R.id.message)).getText().toString());

        String screen = screenText(micro.getWindow().getDecorView());
        System.out.println("== Micro's main screen:\n" + screen + "== Toolbar menu:\n" + menuTitles());
        assertTrue(screen.contains("Favoritos\nParadero\nRecientes\nMapa\n"));
        assertEquals(R.id.navigation_favorites, micro.getCurrentTab());
        assertTrue(menuTitles().contains("Iniciar monitor\nDetener monitor\nPro Pack\nConfiguración\n"));
    }

    @Test
    public void messageOfTheDayArrivingAfterARotationShowsOnTheNewScreenOnly() {
        // rotated while the message is fetched: the first screen is destroyed, the new one fetches it again
        controller = Robolectric.buildActivity(Micro.class).create();
        controller.recreate().start().resume().visible();
        micro = controller.get();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > 0);
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) waitFor(() -> true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getShownDialogs().get(0).isShowing());
    }
}
