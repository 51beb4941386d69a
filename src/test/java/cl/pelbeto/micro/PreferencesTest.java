/*
 * Opens the Settings activity from the intent Micro started and reads preferences from its
 * PreferenceFragment. It checks that summaries follow stored values. It also checks that Pro-only
 * monitor options stay disabled unless IabHelper.paid is set before launch. The bar helper draws a
 * preference's row to reach its seek bar.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import cl.pelbeto.micro.billing.IabHelper;

/** Settings shows each option with a summary that follows its value. */
public class PreferencesTest extends MicroTest {

    private PreferenceFragment openSettings() {
        tapMenu(R.id.menu_settings);
        Intent intent = shadowOf(micro).getNextStartedActivity();
        // The intent Micro started is replayed into a fresh Preferences activity, because
        // Robolectric only records started activities and does not launch them.
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The seek bar of a setting, as the Settings list draws it. */
    private static SeekBar bar(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // getView builds the row the list would show, so the seek bar exists without laying the
        // list out.
        return fragment.findPreference(key).getView(null, list).findViewById(R.id.seekbar_preference);
    }

    @Test
    public void settingsShowCurrentSummariesAndLockProOptions() {
        startMicro();
        PreferenceFragment fragment = openSettings();
        Preference recent = fragment.findPreference(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE);
        Preference monitorMin = fragment.findPreference(Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN);
        assertEquals("Más cercano primero", recent.getSummary());
        assertEquals("Un favorito es lejano a más de 1000 metros",
                fragment.findPreference(Preferences.KEY_FAVORITES_DISTANCE_THRESHOLD).getSummary());
        assertEquals("Avisar cuando un bus esté entre 1000 y 2000 metros", monitorMin.getSummary());
        assertEquals("Opciones Pro (requiere Pro Pack)", fragment.findPreference("pro_options").getTitle());
        assertFalse(monitorMin.isEnabled());

        // The assertion below reads the same Preference object fetched before the commit, so its
        // summary must follow the stored value without reopening Settings.
        PreferenceManager.getDefaultSharedPreferences(micro).edit()
                .putString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "most_frequent").commit();
        assertEquals("Más consultado primero", recent.getSummary());
    }

    @Test
    public void monitorRangeBarsBoundEachOther() {
        // Set before startMicro so the Pro options come up enabled.
        IabHelper.paid = true;
        startMicro();
        PreferenceFragment fragment = openSettings();
        SeekBar min = bar(fragment, Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN);
        // from 1000 m, 15 steps to the right would pass the 2000 m maximum
        slideRight(min, 15);
        idle();
        assertEquals("Avisar cuando un bus esté entre 2000 y 2000 metros",
                fragment.findPreference(Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN).getSummary());
        SeekBar max = bar(fragment, Preferences.KEY_MONITOR_DISTANCE_RANGE_MAX);
        // The max bar's range now starts at the min value: 3000 steps from 2000 m to 5000 m, with
        // progress 0 meaning 2000 m, which matches the summary.
        assertEquals(0, max.getProgress());
        assertEquals(5000 - 2000, max.getMax());
    }
}
