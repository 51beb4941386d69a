/*
 * Shows the user's saved bus-stop queries as a list and fetches fresh arrival data for them on
 * demand, limiting how soon another refresh may start. doRefresh groups the queries by stop, sends
 * one JSONRequest per stop and starts an UpdateTimer. endProgress and the timer's callbacks then
 * move the shared state field between IDLE, IN_PROGRESS and WAITING_TIMEOUT. Each of these changes
 * is followed by updateView, which invalidates the options menu so onPrepareOptionsMenu redraws
 * the refresh controls from state and secondsUntilRefresh. Preference changes and new locations
 * re-sort the adapter when location ordering is on, and onCreate must have built the adapter and
 * refreshing list before any other callback uses them.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Favorites extends Fragment
        implements Micro.FavoriteChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so it is shared by every instance of this fragment; onResume clears it and starts
     * exactly one refresh when it is found set.
     */
    public static boolean pendingRefresh = false;

    private AdSourceManager adSourceManager;
    private UserQueryAdapter adapter = null;
    private UpdateTimer timer = null;
    /**
     * When true, the list is sorted by distance from the last known location and doRefresh skips
     * queries flagged as far. It is read from preferences in onResume and again whenever the
     * preference changes.
     */
    private boolean useLocation;
    /**
     * Remaining wait shown in the menu during WAITING_TIMEOUT, rounded up by UpdateTimer.onTick to
     * a multiple of its interval.
     */
    private int secondsUntilRefresh;
    /**
     * Queries sent in the latest refresh round; endProgress reads it to decide whether every one
     * of them failed.
     */
    private List<UserQueryView> refreshing;

    /**
     * Selects which refresh controls onPrepareOptionsMenu shows: the refresh button, the progress
     * spinner, or the countdown text.
     */
    FavoritesState state = FavoritesState.IDLE;

    /**
     * Starts a refresh round: it rotates the ad source, clears the banner, restarts the wait timer
     * and sends one request per bus stop for the queries that are not skipped. Example: queries A
     * and B at stop X and query C at stop Y produce two requests, one carrying {A, B} and one
     * carrying {C}.
     */
    private void doRefresh() {
        Log.i("Micro", "Starting update");
        // Set before the updateView at the end, so the redrawn menu hides the refresh button and
        // shows the spinner.
        state = Favorites.FavoritesState.IN_PROGRESS;
        // queries grouped by bus stop, one request per stop
        HashMap<Object, HashSet<UserQueryView>> map = new HashMap<>();
        adSourceManager.changeAdSource();
        adapter.clearBanner();
        adapter.updateNow();
        // a timer still running would end the new wait early
        if (timer != null) timer.cancel();
        // The PRO pack cuts the minimum wait before the next refresh from 40 s to 10 s; the tick
        // period is the same in both cases.
        if (MicroApp.hasProPack()) {
            // update resolution for PRO users: 2.5s
            timer = new Favorites.UpdateTimer(10 * 1000, 2500);
        } else {
            // update resolution for free users: 2.5s
            timer = new Favorites.UpdateTimer(40 * 1000, 2500);
        }
        timer.start();
        // One tag is shared by every request sent in this round.
        String requestTag = Util.genQueryId();
        // Cleared so that endProgress judges only the queries of this round.
        refreshing.clear();
        for (int i = 0; i < adapter.getQueryCount(); i++) {
            UserQueryView uqv = adapter.getQueryItem(i);
            // With location ordering on, queries whose isFar() is true are left out of both the
            // request map and refreshing.
            if (!useLocation || !uqv.userQuery.isFar()) {
                HashSet<UserQueryView> uqvs;
                // The map is keyed by getBusStop(), so queries whose stops are equal by
                // equals/hashCode end up in the same set and go out in a single request.
                if (!map.containsKey(uqv.userQuery.getBusStop())) {
                    uqvs = new HashSet<>();
                    map.put(uqv.userQuery.getBusStop(), uqvs);
                } else {
                    uqvs = map.get(uqv.userQuery.getBusStop());
                }
                uqvs.add(uqv);
                refreshing.add(uqv);
            }
        }
        // Cancels leftover requests from earlier rounds before the new ones are started.
        JSONRequest.cancelPendingRequests();
        for (HashSet<UserQueryView> h : map.values()) {
            new JSONRequest(h, adapter, getActivity(), requestTag).start();
        }
        updateView();
    }

    public static Fragment newInstance() {
        Favorites fragment = new Favorites();
        Log.d("Micro", "Favorites: newInstance " + fragment);
        return fragment;
    }

    // Create menu options
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.favorites_menu, menu);
    }

    // Prepare menu before showing it
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Full opacity for the refresh icon; it is replaced by the resource alpha wherever the
        // button ends up disabled.
        int visibility = 255;
        MenuItem refreshButton = menu.findItem(R.id.favorites_refresh_menu_button);
        MenuItem progressItem = menu.findItem(R.id.favorites_progress_menu_item);
        MenuItem refreshText = menu.findItem(R.id.favorites_refresh_menu_text);

        // Create new button tinting drawable
        Drawable wrappedDrawable = DrawableCompat.wrap(refreshButton.getIcon());
        DrawableCompat.setTint(wrappedDrawable, Color.WHITE);

        // Place 'Update' and 'Updating Now' menu options in the place they belong
        switch (state) {
            case IDLE:
                refreshText.setTitle(R.string.push_to_refresh);
                refreshText.setEnabled(true);
                refreshButton.setVisible(true);
                refreshButton.setEnabled(true);
                progressItem.setVisible(false);
                break;
            case IN_PROGRESS:
                refreshText.setTitle(R.string.updating_now);
                refreshText.setEnabled(false);

                // the refresh button is locked: don't show it
                refreshButton.setVisible(false);

                // the progress spinner is shown now
                progressItem.setVisible(true);
                break;
            case WAITING_TIMEOUT:
                // Builds the text as the wait string, the number of seconds from the last tick
                // (for example 40), then the to-refresh string.
                refreshText.setTitle(getResources().getString(R.string.wait) + " "
                                + secondsUntilRefresh + " "
                                + getResources().getString(R.string.to_refresh));
                refreshText.setEnabled(false);
                refreshButton.setVisible(true);
                refreshButton.setEnabled(false);

                visibility = getResources().getInteger(R.integer.disabled_button_alpha_value);

                // the progress spinner is not shown
                progressItem.setVisible(false);
                break;
        }

        // Disable the 'update' button when there are no saved stops, or when location
        // ordering is on and no stop is close.
        if (adapter.getQueryCount() == 0) {
            refreshText.setEnabled(false);
            refreshButton.setEnabled(false);
            visibility = getResources().getInteger(R.integer.disabled_button_alpha_value);
        }

        // Like the empty-list check above, this runs after the switch, so it disables the controls
        // whatever the current state is.
        if (useLocation && !adapter.isAnyClose()) {
            refreshText.setEnabled(false);
            refreshButton.setEnabled(false);
            visibility = getResources().getInteger(R.integer.disabled_button_alpha_value);
        }

        // mutate gives this icon its own drawable state, so the alpha change does not also fade
        // other drawables that share the same resource.
        Drawable drawable = refreshButton.getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setAlpha(visibility);
        }
    }

    // Respond to menu option item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The text item and the icon both trigger the same refresh.
        switch (item.getItemId()) {
            case R.id.favorites_refresh_menu_text:
            case R.id.favorites_refresh_menu_button:
                doRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Distance ordering uses the activity's last location; otherwise resetOrder restores the
     * adapter's plain order.
     */
    private void sort(boolean useLocation) {
        if (useLocation) {
            Location location = ((Micro) getActivity()).getLastLocation();
            adapter.sort(location, false);
        } else {
            adapter.resetOrder();
        }
    }

    private enum FavoritesState {IDLE, IN_PROGRESS, WAITING_TIMEOUT}

    /**
     * Returns early when the fragment is not attached, because getActivity would then have no
     * views to update. The menu is invalidated only while the favorites tab is the current one.
     */
    private void updateView() {
        Log.d("Micro", "Favorites: updateView, visible: " + isVisible() + ", added: " + isAdded());
        if (!isAdded())
            return;
        // show the instructions only when there are no saved bus stops
        if (adapter.getQueryCount() > 0) {
            getActivity().findViewById(R.id.instructions).setVisibility(View.GONE);
            getActivity().findViewById(R.id.favoritesUserQueryList).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.instructions).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.favoritesUserQueryList).setVisibility(View.GONE);
        }
        if (((Micro) getActivity()).getCurrentTab() == R.id.navigation_favorites)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Ends a refresh round. If the timer has already expired, the state goes straight to IDLE;
     * otherwise it becomes WAITING_TIMEOUT until the timer finishes. When every refreshed query
     * failed (this is also the case when refreshing is empty) and more than 5 s remain, for
     * example 40, the timer is replaced by a 5 s one so a retry is allowed sooner.
     */
    public synchronized void endProgress() {
        Log.i("Micro", "Favorites: endProgress");
        // check if all queries failed; if so, shorten the refresh interval
        boolean allFailed = true;
        for (UserQueryView uqv : refreshing) {
            if (!uqv.isFailed()) {
                allFailed = false;
                break;
            }
        }
        if (timer.isExpired()) {
            state = FavoritesState.IDLE;
        } else if (allFailed) {
            if (secondsUntilRefresh > 5) {
                timer.cancel();
                timer = new UpdateTimer(5 * 1000, 2500);
                timer.start();
            }
            state = FavoritesState.WAITING_TIMEOUT;
        } else {
            state = FavoritesState.WAITING_TIMEOUT;
        }
        updateView();
    }

    /**
     * Re-sorts only when the adapter exists and location ordering is on; otherwise the new
     * location is ignored.
     */
    public void newLocation(Location location) {
        if (adapter != null && useLocation) {
            adapter.sort(location, true);
            updateView();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("Micro", "Favorites: ActivityCreated " + this);
        super.onActivityCreated(savedInstanceState);
        ListView favoritesUserQueryList = (ListView) getActivity().findViewById(R.id.favoritesUserQueryList);
        // keep the list view from grabbing the focus
        favoritesUserQueryList.setItemsCanFocus(false);
        // remove the list view until we know there is some content
        favoritesUserQueryList.setVisibility(View.GONE);
        // The adapter was built in onCreate, which runs before this callback.
        favoritesUserQueryList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        Log.d("Micro", "Favorites: Attach " + this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Micro", "Favorites: Create " + this);
        super.onCreate(savedInstanceState);
        // Built before the adapter, which takes it as a constructor argument.
        adSourceManager = new AdSourceManager("favorites", getActivity());
        adapter = new UserQueryAdapter(getActivity(), Micro.QueryMode.FAVORITES, this,
                adSourceManager);
        // Populate favorites with current stops from the database
        UserQueryDataBase userQueryDataBase = new UserQueryDataBase(getActivity());
        List<UserQuery> savedQueries = userQueryDataBase.getAll();
        for (UserQuery uq : savedQueries) {
            adapter.addItem(uq);
        }
        adapter.updateNow();

        // Created here, so doRefresh and endProgress depend on onCreate having run.
        refreshing = new ArrayList<>();

        // declare the presence of the menus
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Micro", "Favorites: CreateView " + this);
        View fragmentView = inflater.inflate(R.layout.favorites, container, false);
        // hide both the instructions and the list until the content is known
        fragmentView.findViewById(R.id.instructions).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.favoritesUserQueryList).setVisibility(View.GONE);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        Log.d("Micro", "Favorites: Destroy " + this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("Micro", "Favorites: DestroyView " + this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("Micro", "Favorites: Detach " + this);
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d("Micro", "Favorites: HiddenChanged (" + hidden + ") " + this);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        Log.d("Micro", "Favorites: Pause " + this);
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered again in onResume, so preference changes are handled only while the fragment
        // is resumed.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        Log.d("Micro", "Favorites: Resume " + this);
        super.onResume();

        // A finished wait from before the pause is cleared here, so the menu comes back in IDLE.
        if (state == FavoritesState.WAITING_TIMEOUT && timer.isExpired()) {
            timer = null;
            state = FavoritesState.IDLE;
        }

        // Get updated list order preferences
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to location ordering when the preference has never been set.
        useLocation = sharedPreferences.getBoolean(Preferences.KEY_FAVORITES_ORDER_CHECKBOX_PREFERENCE, true);
        adapter.setDistanceThreshold(Preferences.getDistanceThreshold(sharedPreferences));
        sort(useLocation);

        // Define Preference change listener
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        updateView();
        if (pendingRefresh) {
            pendingRefresh = false;
            doRefresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("Micro", "Favorites: SaveInstanceState " + this);
        super.onSaveInstanceState(outState);
    }

    // Keep track of location order and distance threshold preference changes
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i("Micro", "Favorites: pref " + key + " changed");
        // Each key is checked on its own; any other key still leads to a re-sort and a redraw
        // below.
        if (key.equals(Preferences.KEY_FAVORITES_ORDER_CHECKBOX_PREFERENCE)) {
            useLocation = sharedPreferences.getBoolean(Preferences.KEY_FAVORITES_ORDER_CHECKBOX_PREFERENCE, true);
            Log.i("Micro", "Favorites: useLocation is now " + useLocation);
        }
        if (key.equals(Preferences.KEY_FAVORITES_DISTANCE_THRESHOLD)) {
            adapter.setDistanceThreshold(Preferences.getDistanceThreshold(sharedPreferences));
        }
        sort(useLocation);
        updateView();
    }

    @Override
    public void onStart() {
        Log.d("Micro", "Favorites: Start " + this);
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("Micro", "Favorites: Stop " + this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("Micro", "Favorites: ViewCreated " + this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setFavorite(UserQuery userQuery) {
        // Adds or re-flags the query when it is marked favorite, and removes it from the list
        // otherwise.
        if (userQuery.isFavorite()) {
            // If the stop already exists in the adapter, flag it as favorite again;
            // otherwise add a new favorite
            int j = adapter.searchItem(userQuery);
            if (j != -1) {
                Log.i("Micro", "Favorites: resetting" + j + " as favorite");
                adapter.getQueryItem(j).userQuery.setFavorite(true);
            } else {
                Log.i("Micro", "Favorites: new favorite: " + userQuery.getBusStop() + "," + userQuery.getService());
                // A new UserQuery in FAVORITES mode is stored instead of the given object,
                // carrying over its service, stop, nickname and location.
                UserQuery uq = new UserQuery(userQuery.getService(), userQuery.getBusStop(),
                        userQuery.getNickName(), Micro.QueryMode.FAVORITES, true);
                uq.setLocation(userQuery.getLocation());
                adapter.addItem(uq);
            }
        } else {
            // remove the favorite
            int k = adapter.searchItem(userQuery);
            Log.i("Micro", "Favorites: removing favorite in pos " + k);
            if (k != -1) {
                adapter.removeItem(k);
            }
            // Runs whether or not the query was found.
            adapter.updateNow();
        }
        // With no favorites left, any running wait is cancelled and the state goes back to IDLE,
        // so the controls are not left showing a countdown.
        if (adapter.getQueryCount() == 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            state = FavoritesState.IDLE;
        } else if (useLocation) {
            Location location = ((Micro) getActivity()).getLastLocation();
            adapter.sort(location, false);
        }
        updateView();
    }

    // Copies the custom data (nick name, distance threshold) of a favorite into the stored query.
    public void updateCustomData(UserQuery userQuery) {
        // Does nothing when the query is not in the list. A missing nickname on the new query
        // clears the stored one, so removing a nickname takes effect.
        int j = adapter.searchItem(userQuery);
        if (j != -1) {
            UserQuery old = adapter.getQueryItem(j).userQuery;
            if (userQuery.hasUserNickName()) {
                old.setUserNickName(userQuery.getNickName());
            } else {
                old.setUserNickName(null);
            }
            old.setDistanceThreshold(userQuery.getDistanceThreshold());
            sort(useLocation);
            updateView();
        }
    }

    // Counts down the time until the next refresh is allowed, updating the
    // remaining seconds shown in the menu.
    private class UpdateTimer extends CountDownTimer {
        /**
         * Set only by onFinish; CountDownTimer.cancel does not call onFinish, so a cancelled timer
         * never reports itself as expired.
         */
        private boolean expired = false;
        private int interval;

        /**
         * interval is the rounding step in seconds: 1 for ticks shorter than a second, otherwise
         * 5. Every constructor call here passes 2500 ms, which gives 5.
         */
        UpdateTimer(long millisUntilFinished, long msInterval) {
            super(millisUntilFinished, msInterval);
            if (msInterval < 1000) {
                interval = 1;
            } else {
                interval = 5;
            }
        }

        boolean isExpired() {
            return expired;
        }

        @Override
        public void onFinish() {
            // we are done waiting: enable the refresh button
            Log.i("Micro", "Favorites: Timer Finish");
            state = FavoritesState.IDLE;
            expired = true;
            updateView();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // round the remaining seconds up to a multiple of the interval
            secondsUntilRefresh = ((int) ((millisUntilFinished / 1000) / interval + 1)) * interval;
            updateView();
        }
    }
}
