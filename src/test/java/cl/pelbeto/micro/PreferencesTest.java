package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 10: Settings shows each option with a summary that follows its value. */
public class PreferencesTest extends MicroTest {

    @Test
    public void settingsShowCurrentSummariesAndLockProOptions() {
        startMicro();
        tapMenu(R.id.menu_settings);
        Intent intent = shadowOf(micro).getNextStartedActivity();
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference recent = fragment.findPreference(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE);
        Preference monitorMin = fragment.findPreference(Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN);
        assertEquals("Más cercano primero", recent.getSummary());
        assertEquals("Un favorito es lejano a más de 1000 metros",
                fragment.findPreference(Preferences.KEY_FAVORITES_DISTANCE_THRESHOLD).getSummary());
        assertEquals("Avisar cuando un bus esté entre 1000 y 2000 metros", monitorMin.getSummary());
        assertEquals("Opciones Pro (requiere Pro Pack)", fragment.findPreference("pro_options").getTitle());
        assertFalse(monitorMin.isEnabled());

        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "most_frequent")
                .putInt(Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN, 1500).commit();
        assertEquals("Más consultado primero", recent.getSummary());
        assertEquals("Avisar cuando un bus esté entre 1500 y 2000 metros", monitorMin.getSummary());
    }
}
