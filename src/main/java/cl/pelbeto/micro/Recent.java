/*
 * Lists recently queried bus stops with their query counts, loading them from UserQueryDataBase
 * and keeping them sorted. RecentBusStopAdapter holds the in-memory list, and
 * RecentBusStopItemComparator orders it as closest, most recent or most frequent. The order comes
 * from shared preferences; it is read in onCreate and onResume, and the preference change listener
 * re-sorts the list while the fragment is resumed. The list is also re-sorted when the host Micro
 * activity reports a new location and after items are added or removed. Tapping a row asks Micro
 * to query that stop, and the long-press menu deletes it from the database and the list.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Recent extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private RecentBusStopAdapter adapter;
	private UserQueryDataBase dataBase;
	/**
	 * Preference value for the ordering: "closest", "most_recent" or "most_frequent".
	 */
	private String sortOrder;

	public static Fragment newInstance() {
		Recent recent = new Recent();
		Log.d("Micro", "Recent: newInstance " + recent);
		return recent;
	}

	/**
	 * Updates only the list on screen; the database is not written here.
	 */
	public void addOrUpdateRecentBusStop(String busStop, String name) {
		adapter.addOrUpdate(busStop, name);
	}

	public void deleteRecentBusStop(int idx) {
		adapter.delete(idx);
	}

	/**
	 * Locations that arrive before onCreate has built the adapter are ignored.
	 */
	public void newLocation(Location location) {
		if (adapter == null)
			return;

		sort(sortOrder, location);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("Micro", "Recent: ActivityCreated " + this);
		super.onActivityCreated(savedInstanceState);

		// The adapter is built in onCreate, which runs before this, so the list gets the rows
		// loaded from the database.
		getListView().setAdapter(adapter);
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {
				UserQueryDataBase.RecentBusStopItem queryBusStop = (UserQueryDataBase.RecentBusStopItem) adapter.getItem(idx);
				((Micro) getActivity()).doBusStopQuery(queryBusStop.getCode());
			}
		});
	}

	public void onAttach(Context context) {
		Log.d("Micro", "Recent: Attach " + this);
		super.onAttach(context);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed position picks both the database row (by bus stop code) and the list
		// entry to remove.
		UserQueryDataBase.RecentBusStopItem queryBusStop = (UserQueryDataBase.RecentBusStopItem) adapter.getItem(menuInfo.position);
		String busStop = queryBusStop.getCode();

		switch (item.getItemId()) {
			case R.id.recent_delete:
				// Called when the user selects the Delete menu item
				dataBase.delete(busStop);
				deleteRecentBusStop(menuInfo.position);
				Toast.makeText(getActivity(), R.string.toast_deleted, Toast.LENGTH_LONG).show();
				return true;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.d("Micro", "Recent: Create " + this);
		super.onCreate(savedInstanceState);
		// The adapter reads every stored bus stop as it is built, so the database must exist
		// first.
		dataBase = new UserQueryDataBase(getActivity());
		adapter = new RecentBusStopAdapter(getActivity(), dataBase);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		sortOrder = preferences.getString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "closest");

		setHasOptionsMenu(true);
	}

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.recent_context, menu);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.recent_menu, menu);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("Micro", "Recent: CreateView " + this);
		return inflater.inflate(R.layout.recent, container, false);
	}

	public void onDestroy() {
		Log.d("Micro", "Recent: Destroy " + this);
		super.onDestroy();
	}

	public void onDestroyView() {
		Log.d("Micro", "Recent: DestroyView " + this);
		super.onDestroyView();
	}

	public void onDetach() {
		Log.d("Micro", "Recent: Detach " + this);
		super.onDetach();
	}

	public void onHiddenChanged(boolean hidden) {
		Log.d("Micro", "Recent: HiddenChanged (" + hidden + ") " + this);
		super.onHiddenChanged(hidden);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		Log.d("Micro", "Recent: Pause " + this);
		super.onPause();

		// Mirrors the registration in onResume, so sort-order changes are only handled while the
		// fragment is resumed.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	public void onResume() {
		Log.d("Micro", "Recent: Resume " + this);
		super.onResume();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Read again because the order may have changed in the settings screen while this fragment
		// was paused.
		sortOrder = preferences.getString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "closest");
		sort(sortOrder, ((Micro) getActivity()).getLastLocation());
		updateView();

		preferences.registerOnSharedPreferenceChangeListener(this);

	}

	public void onSaveInstanceState(Bundle outState) {
		Log.d("Micro", "Recent: SaveInstanceState " + this);
		super.onSaveInstanceState(outState);
	}

	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Log.i("Micro", "Recent: pref " + key + " changed");
        if(key.equals(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE)) {
            sortOrder = preferences.getString(Preferences.KEY_RECENTS_ORDER_LIST_PREFERENCE, "closest");
			sort(sortOrder, ((Micro) getActivity()).getLastLocation());
        }
	}

	public void onStart() {
		Log.d("Micro", "Recent: Start " + this);
		super.onStart();
	}

	public void onStop() {
		Log.d("Micro", "Recent: Stop " + this);
		super.onStop();
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d("Micro", "Recent: ViewCreated " + this);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Without a known location the closest order cannot be computed, so the list keeps its current
	 * order until a location arrives.
	 */
	public void sort(String order, Location location) {
		if(order.equals("closest")) {
			if(location == null)
				return;
			adapter.sort(order, location);
		} else
			adapter.sort(order, null);
	}

	public void updateView() { }

	private class RecentBusStopAdapter extends BaseAdapter {

		private UserQueryDataBase dataBase;
		/**
		 * In-memory copy of the stored stops; sorting, adds and deletes change it in place.
		 */
		private ArrayList<UserQueryDataBase.RecentBusStopItem> busStopQueries;
		private LayoutInflater inflater;

		RecentBusStopAdapter(Activity context, UserQueryDataBase dataBase) {
			this.dataBase = dataBase;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			busStopQueries = dataBase.getAllBusStops();
		}

		/**
		 * For a known code the count is raised and the list is neither resorted nor redrawn; a new
		 * code becomes an item with count 1, the current time and the stop's stored location.
		 */
		void addOrUpdate(String code, String name) {
			boolean found = false;

			for (UserQueryDataBase.RecentBusStopItem item : busStopQueries) {
				if (item.getCode().equals(code)) {
					found = true;
					item.increaseCount();
					break;
				}
			}

			if (!found) {
				final UserQueryDataBase.RecentBusStopItem item = dataBase.new RecentBusStopItem(code, name, (new Date()).getTime(),
						1, dataBase.getBusStopLocation(code));

				// The list change and redraw are posted to the UI thread; if the fragment is
				// detached, the new item is not added to the list.
				Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							busStopQueries.add(item);
							notifyDataSetChanged();
							Recent.this.sort(sortOrder, ((Micro) getActivity()).getLastLocation());
						}
					});
			}
		}

		/**
		 * Removes the entry at once; the redraw and re-sort are posted to the UI thread, and
		 * happen only while an activity is attached.
		 */
		void delete(int idx) {
			busStopQueries.remove(idx);
			Activity activity = Recent.this.getActivity();
			if (activity != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
						Recent.this.sort(sortOrder, ((Micro) getActivity()).getLastLocation());
					}
				});
		}

		public int getCount() {
			return busStopQueries.size();
		}

		public Object getItem(int idx) {
			return busStopQueries.get(idx);
		}

		/**
		 * The row position is used as the id, so ids shift after a delete or a sort.
		 */
		public long getItemId(int idx) {
			return idx;
		}

		public View getView(int idx, View view, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when the list passes none.
			if (view == null)
				view = inflater.inflate(R.layout.recent_element, null);

			UserQueryDataBase.RecentBusStopItem item = busStopQueries.get(idx);
			((TextView)view.findViewById(R.id.recent_busstop_code)).setText(item.getCode());
			((TextView)view.findViewById(R.id.recent_busstop_name)).setText(item.getName());
			((TextView)view.findViewById(R.id.recent_busstop_count)).setText(Integer.toString(item.getCount()));
			return view;
		}

		void sort(String sortOrder, Location location) {
			RecentBusStopItemComparator comparator = new RecentBusStopItemComparator(sortOrder, location);
			Collections.sort(busStopQueries, comparator);
			notifyDataSetChanged();
		}
	}

	private class RecentBusStopItemComparator implements Comparator<UserQueryDataBase.RecentBusStopItem> {
		private Location location;
		private String sortOrder;

		RecentBusStopItemComparator(String sortOrder, Location location) {
			this.sortOrder = sortOrder;
			this.location = location;
		}

		/**
		 * Measures each item's distance from the current location; an item without coordinates
		 * counts as Float.MAX_VALUE meters, so it sorts after any stop with a location.
		 */
		private int compareByClosest(UserQueryDataBase.RecentBusStopItem lhs, UserQueryDataBase.RecentBusStopItem rhs) {
			float[] results1 = new float[1];
			float[] results2 = new float[1];

			float[] coordinates = lhs.getLocation();
			if (coordinates == null)
				results1[0] = Float.MAX_VALUE;
			else
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), coordinates[0], coordinates[1], results1);

			coordinates = rhs.getLocation();
			if (coordinates == null)
				results2[0] = Float.MAX_VALUE;
			else
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), coordinates[0], coordinates[1], results2);

			return results1[0] == results2[0] ? 0 : results1[0] < results2[0] ? -1 : 1;
		}

		private int compareByMostFrequent(UserQueryDataBase.RecentBusStopItem lhs, UserQueryDataBase.RecentBusStopItem rhs) {
			// Descending, so the stop queried most often comes first, e.g. a count of 7 sorts
			// before a count of 3.
			return (lhs.getCount() == rhs.getCount()) ? 0 : (lhs.getCount() > rhs.getCount()) ? -1 : 1;
		}

		private int compareByMostRecent(UserQueryDataBase.RecentBusStopItem lhs, UserQueryDataBase.RecentBusStopItem rhs) {
			// Newest first, comparing the last-query timestamps.
			return (lhs.getLastDate() == rhs.getLastDate()) ? 0 : (lhs.getLastDate() > rhs.getLastDate()) ? -1 : 1;
		}

		public int compare(UserQueryDataBase.RecentBusStopItem lhs, UserQueryDataBase.RecentBusStopItem rhs) {
			switch (sortOrder) {
				case "closest":
					return compareByClosest(lhs, rhs);
				case "most_recent":
					return compareByMostRecent(lhs, rhs);
				case "most_frequent":
					return compareByMostFrequent(lhs, rhs);
				// An unknown order makes all items equal, and Collections.sort is stable, so the
				// list keeps its current order.
				default:
					return 0;
			}
		}
	}
}
