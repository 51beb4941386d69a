/*
 * Shows one saved query's bus stop and service in an editable detail screen and returns the
 * possibly changed UserQuery to the caller as a result. onCreate reads the query from the
 * launching intent, wires the seek bar, buttons and checkboxes, then calls updateView, which
 * redraws everything from userQuery and currentThreshold. Those two fields are the shared state:
 * the seek bar and override checkbox change currentThreshold, and save copies it into userQuery.
 * Save and reset write to UserQueryDataBase before finishing. Back, up, save and reset return
 * RESULT_EDIT, while show-route returns RESULT_MAP.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class QueryDetails extends AppCompatActivity {
    /**
     * Request code and result codes exchanged with the calling activity; RESULT_EDIT and
     * RESULT_MAP are the result codes this screen returns.
     */
    public static final int REQUEST_CODE = 2001;
    public static final int RESULT_EDIT = 10;
    public static final int RESULT_MAP = 20;
    /**
     * Smallest selectable threshold in meters; the seek bar's progress is the threshold minus this
     * value, so progress 0 means 100 m.
     */
    public static final int MIN_DISTANCE = 100;

    private UserQueryDataBase dataBase;
    /**
     * Distance threshold being edited, in meters; -1 means no override, so the global preference
     * is used.
     */
    private int currentThreshold;
    private UserQuery userQuery;

    /**
     * Redraws the screen from userQuery and currentThreshold, and must run again after either
     * changes. Without the pro pack, the name field becomes read-only and save, reset and the
     * override checkbox are disabled.
     */
    private void updateView() {
        if (MicroApp.hasProPack()) {
            // Reset is possible only for a favorite that already has a user-chosen nickname.
            findViewById(R.id.details_btn_reset).setEnabled(userQuery.isFavorite() && userQuery.hasUserNickName());
            findViewById(R.id.details_btn_save).setEnabled(userQuery.isFavorite());
            findViewById(R.id.details_pro_pack_needed).setVisibility(View.GONE);
        } else {
            ((EditText)findViewById(R.id.details_name)).setKeyListener(null);
            findViewById(R.id.details_btn_save).setEnabled(false);
            findViewById(R.id.details_btn_reset).setEnabled(false);
            findViewById(R.id.details_override_distance_threshold).setEnabled(false);
        }
        ((TextView)findViewById(R.id.details_name)).setText(userQuery.getNickName());
        ((CheckBox)findViewById(R.id.details_favorite)).setChecked(userQuery.isFavorite());
        ((CheckBox)findViewById(R.id.details_favorite)).setText(getString(userQuery.isFavorite() ?
                R.string.is_in_favorites : R.string.is_not_in_favorites));
        // With no override, the seek bar is locked and shows the global preference, e.g. a
        // preference of 500 gives progress 400.
        if(currentThreshold == -1) {
            findViewById(R.id.details_distance_threshold).setEnabled(false);
            ((SeekBar)findViewById(R.id.details_distance_threshold)).setProgress(
                    Preferences.getDistanceThreshold(PreferenceManager.getDefaultSharedPreferences(this)) - MIN_DISTANCE);
            ((CheckBox)findViewById(R.id.details_override_distance_threshold)).setChecked(false);
        } else {
            findViewById(R.id.details_distance_threshold).setEnabled(true);
            ((SeekBar)findViewById(R.id.details_distance_threshold)).setProgress(currentThreshold - MIN_DISTANCE);
            ((CheckBox)findViewById(R.id.details_override_distance_threshold)).setChecked(true);
        }
    }

    /**
     * Hands the current query back as an edit result, even if nothing was saved, so the caller can
     * refresh.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("userQuery", userQuery);
        setResult(RESULT_EDIT, intent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.query_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Without a launching intent there is no query to show, so the screen cancels with a
        // reason extra and stops before touching any views.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra("reason", "no args");
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        }

        if (intent.hasExtra("userQuery"))
            userQuery = intent.getParcelableExtra("userQuery");

        // Database used by the save and reset buttons; the favorite star listener gets the
        // activity instead.
        dataBase = new UserQueryDataBase(this);
        ((TextView) findViewById(R.id.details_busstop)).setText(userQuery.getBusStop());
        ((TextView) findViewById(R.id.details_service)).setText(userQuery.getService());
        ((SeekBar) findViewById(R.id.details_distance_threshold)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for user drags and also for setProgress calls from updateView; only drags
            // change currentThreshold, while the label is updated in both cases.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // Snaps to whole hundreds, e.g. progress 149 gives 1.49, which rounds to 1 and
                    // becomes 100, so the threshold is 200 m.
                    if(progress % 100 != 0) // round to nearest 100 meter
                        progress = Math.round((float) progress / 100.0f) * 100;
                    currentThreshold = MIN_DISTANCE + progress;
                }
                ((TextView) findViewById(R.id.details_distance_threshold_text)).setText(MIN_DISTANCE + progress + " m");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set after the listener is attached and before updateView, so the first redraw puts the
        // seek bar at the stored threshold.
        currentThreshold = userQuery.getDistanceThreshold();
        updateView();

        findViewById(R.id.details_btn_show_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("userQuery", userQuery);
                setResult(RESULT_MAP, intent);
                finish();
            }
        });

        findViewById(R.id.details_btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null nickname and a threshold of -1 return the query to its default name and
                // the global distance.
                userQuery.setUserNickName(null);
                userQuery.setDistanceThreshold(-1);
                dataBase.saveCustomData(userQuery);
                updateView();

                Intent intent = new Intent();
                intent.putExtra("userQuery", userQuery);
                setResult(RESULT_EDIT, intent);
                finish();
            }
        });
        findViewById(R.id.details_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the typed name and the current threshold, which is -1 if the override is
                // unchecked.
                userQuery.setUserNickName(((EditText)findViewById(R.id.details_name)).getText().toString());
                userQuery.setDistanceThreshold(currentThreshold);
                dataBase.saveCustomData(userQuery);
                updateView();

                Intent intent = new Intent();
                intent.putExtra("userQuery", userQuery);
                setResult(RESULT_EDIT, intent);
                finish();
            }
        });
        // The star listener changes the favorite state; its end hook redraws this screen so the
        // buttons follow that state.
        findViewById(R.id.details_favorite).setOnClickListener(new DetailsStarClick(userQuery, this));
        findViewById(R.id.details_override_distance_threshold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              CheckBox checkBox = (CheckBox)v;
              // Turning the override on starts from the global preference value; turning it off
              // goes back to -1.
              if(checkBox.isChecked())
                  currentThreshold = Preferences.getDistanceThreshold(PreferenceManager.getDefaultSharedPreferences(QueryDetails.this));
              else
                  currentThreshold = -1;
              updateView();
            }
        });
    }

    /**
     * The toolbar's up arrow sets the same edit result as back before going up to the parent
     * screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("userQuery", userQuery);
                setResult(RESULT_EDIT, intent);
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Favorite toggle for this screen, which redraws the details once the toggle completes.
     */
    private class DetailsStarClick extends StarClick {
        DetailsStarClick(UserQuery userQuery, Activity fragmentOrActivity) {
            super(userQuery, fragmentOrActivity);
        }

        protected void end() {
            updateView();
        }
    }
}
