/*
 * Settings screen: an activity with a toolbar hosts a PreferenceFragment built from the
 * preferences XML, and static helpers let other code read the distance settings with defaults
 * applied. While resumed, the fragment listens for preference changes. On each change it rewrites
 * the summaries and keeps the two monitor-range seek bars bounded by each other. Pro options are
 * enabled only when MicroApp reports the pro pack; otherwise their category title gets a notice
 * appended.
 */
package cl.pelbeto.micro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class Preferences extends AppCompatActivity {

   public static final String KEY_MAX_FAVORITES = "max_favorites";
   public static final String KEY_LAST_WHATS_NEW_MSG_SHOWN = "last_whats_new_msg_shown";
   public static final String KEY_LOCATION_SETTINGS_ASKED = "location_settings_asked";
   public static final String KEY_MSG_LOCATION_USAGE_SHOWN = "useOfPositionMessageShown_0";
   public static final String KEY_MSG_PROPACK_AVAILABLE_SHOWN = "msg_pro_pack_available_shown";

   public static final String KEY_FAVORITES_SHOW_CURRENT_BUSSTOP_DISTANCE = "favorites_show_current_busstop_distance";
   public static final String KEY_MONITOR_DISTANCE_RANGE_MIN = "monitor_distance_range_min";
   public static final String KEY_MONITOR_DISTANCE_RANGE_MAX = "monitor_distance_range_max";
   public static final String KEY_RECENTS_ORDER_LIST_PREFERENCE = "recents_order_list_preference";
   public static final String KEY_FAVORITES_DISTANCE_THRESHOLD = "favorites_distance_threshold_int";
   public static final String KEY_FAVORITES_DISTANCE_THRESHOLD_OLD = "favorites_distance_threshold";
   public static final String KEY_FAVORITES_ORDER_CHECKBOX_PREFERENCE = "favorites_use_location_order_checkbox_preference";

   /**
    * Default distances, in meters.
    */
   public static final int PREF_DEFAULT_FAVORITES_DISTANCE_THRESHOLD = 1000; // meters
   public static final int PREF_DEFAULT_MONITOR_DISTANCE_RANGE_MIN = 1000; // meters
   public static final int PREF_DEFAULT_MONITOR_DISTANCE_RANGE_MAX = 2000; // meters


   /**
    * Missing or non-positive stored values fall back to 1000 meters; e.g. a stored 0 returns 1000.
    */
   public static int getDistanceThreshold(SharedPreferences prefs) {
      int theNum = prefs.getInt(KEY_FAVORITES_DISTANCE_THRESHOLD, Preferences.PREF_DEFAULT_FAVORITES_DISTANCE_THRESHOLD);
      if (theNum <= 0) theNum = Preferences.PREF_DEFAULT_FAVORITES_DISTANCE_THRESHOLD;
      return (theNum);
   }

   /**
    * Returns {min, max}, defaulting to 1000 and 2000 meters; min not exceeding max is kept only by
    * the seek-bar bounds set in the fragment.
    */
   public static int[] getMonitorDistanceRange(SharedPreferences prefs) {
      return new int[] {prefs.getInt(KEY_MONITOR_DISTANCE_RANGE_MIN, Preferences.PREF_DEFAULT_MONITOR_DISTANCE_RANGE_MIN),
             prefs.getInt(KEY_MONITOR_DISTANCE_RANGE_MAX, Preferences.PREF_DEFAULT_MONITOR_DISTANCE_RANGE_MAX)};
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.preferences);

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      // Shows the up arrow, which onOptionsItemSelected handles as home.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // Uses the framework fragment manager because PreferenceFragment is an android.app fragment.
      getFragmentManager()
         .beginTransaction()
         .replace(R.id.content_frame, SettingsFragment.newInstance())
         .commit();
   }


   /**
    * The fragment that manages preferences, to be inserted into the layout
    */
   public static class SettingsFragment extends PreferenceFragment 
      implements SharedPreferences.OnSharedPreferenceChangeListener
   {

      public static SettingsFragment newInstance() {
         return new SettingsFragment();
      }


   /**
    * Keeps each end of the monitor range bounded by the other's current value
    */
   private void updateMonitorRange(SharedPreferences prefs) {

      // Each end is bounded by the other's stored value; with min 1000 and max 2000, the min bar
      // tops out at 2000 and the max bar starts at 1000.
      int[] monitorRange = Preferences.getMonitorDistanceRange(prefs);
      SeekBarPreference min = (SeekBarPreference)findPreference(KEY_MONITOR_DISTANCE_RANGE_MIN);
      SeekBarPreference max = (SeekBarPreference)findPreference(KEY_MONITOR_DISTANCE_RANGE_MAX);
      min.setMaxValue(monitorRange[1]);
      max.setMinValue(monitorRange[0]);
   }

   private void updatePreferencesSummary(SharedPreferences prefs) {

      // An unset order defaults to "closest"; an unknown value leaves the summary empty.
      String value = prefs.getString(KEY_RECENTS_ORDER_LIST_PREFERENCE, "closest");
      Preference listPreference = findPreference(KEY_RECENTS_ORDER_LIST_PREFERENCE);
      switch (value) {
         case "closest":
            listPreference.setSummary(getString(R.string.closest_busstop_first));
            break;
         case "most_frequent":
            listPreference.setSummary(getString(R.string.most_frequent_busstop_first));
            break;
         case "most_recent":
            listPreference.setSummary(getString(R.string.most_recent_busstop_first));
            break;
         default:
            listPreference.setSummary("");
            break;
      }

      int threshold = getDistanceThreshold(prefs);
      Preference favoriteDistance = findPreference(Preferences.KEY_FAVORITES_DISTANCE_THRESHOLD);
      // The threshold shown is the value after getDistanceThreshold's fallback, not the raw stored
      // one.
      favoriteDistance.setSummary(getString(R.string.busstop_far_summary_1) + threshold + getString(R.string.busstop_far_summary_2));

      int[] monitorRange = Preferences.getMonitorDistanceRange(prefs);
      // Both ends of the range are shown in the summary of the min preference.
      Preference monitorDistance = findPreference(Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN);
      monitorDistance.setSummary(getString(R.string.monitor_distance_threshold_summary_start) + monitorRange[0] + getString(R.string.and) + monitorRange[1] + getString(R.string.meters_away));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);

      // pro-pack activation
      if (MicroApp.hasProPack()) {
         getPreferenceScreen().findPreference(Preferences.KEY_FAVORITES_DISTANCE_THRESHOLD).setEnabled(true);
         getPreferenceScreen().findPreference(Preferences.KEY_FAVORITES_SHOW_CURRENT_BUSSTOP_DISTANCE).setEnabled(true);
         getPreferenceScreen().findPreference(Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN).setEnabled(true);
         getPreferenceScreen().findPreference(Preferences.KEY_MONITOR_DISTANCE_RANGE_MAX).setEnabled(true);
      }
      else {
         PreferenceCategory category = (PreferenceCategory)findPreference("pro_options");
         category.setTitle(category.getTitle() + " " + getString(R.string.pro_pack_needed));
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      // The listener is registered only between onResume and onPause, so changes made while paused
      // are picked up by onResume.
      this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   }

   @Override
   public void onResume() {
      super.onResume();
      
      // Summaries and bounds are refreshed on resume because values may have changed while the
      // screen was not listening.
      updatePreferencesSummary(this.getPreferenceScreen().getSharedPreferences());
      updateMonitorRange(this.getPreferenceScreen().getSharedPreferences());
      this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Log.i("Micro", "Preferences: " + key + " changed");
      // Every key change refreshes both the bounds and all summaries, whichever key changed.
      updateMonitorRange(sharedPreferences);
      updatePreferencesSummary(sharedPreferences);
   }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The toolbar's home arrow navigates to the parent activity; other items go to the default
      // handling.
      switch (item.getItemId()) {
      case android.R.id.home:
         NavUtils.navigateUpFromSameTask(this);
         return true;
      }
      return(super.onOptionsItemSelected(item));
   }

}
