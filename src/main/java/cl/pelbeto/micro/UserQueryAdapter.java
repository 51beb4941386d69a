/*
 * Backs the query list on the favorites and bus-stop screens: each UserQuery is wrapped in a
 * UserQueryView, and one banner row may follow the last query. Rows are added directly or posted
 * to the UI thread. They are reordered favorites-first on insertion, or by distance in sort, and
 * most list changes end in notifyDataSetChanged through updateNow. The banner row appears once
 * setBanner has run and stays until clearBanner. updateLater reports progress and empty results
 * back to the owning fragment.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class UserQueryAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<UserQueryView> userQueryViews = new ArrayList<UserQueryView>();
	private Micro.QueryMode queryMode;
	private Fragment fragment;
	/**
	 * True while any favorite row is still loading; recomputed by updateLater and passed to the
	 * bus-stop fragment.
	 */
	private boolean isInProgress = false;
	private Activity activity;
	/**
	 * Elapsed-realtime timestamp of the last "sorted" toast, used to keep those toasts at least a
	 * minute apart.
	 */
	private long lastToastTime = 0;
	/**
	 * Row with no query, returned for the position just past the last query.
	 */
	private UserQueryView banner;
	/**
	 * Set once per banner cycle, so repeated setBanner calls start at most one download until
	 * clearBanner resets it.
	 */
	private boolean bannerUrlReceived = false;
	// What getCount reads: changed on the UI thread only, together with notifyDataSetChanged.
	private boolean bannerRowShown = false;
	/**
	 * Chooses which toast updateLater shows when a bus-stop lookup returns no rows; clear resets
	 * it.
	 */
	private boolean invalidBusStop = false;
	private AdSourceManager adSourceManager;
	/**
	 * Fallback distance for queries without their own threshold; sort passes it to calcIsFar.
	 */
	private int distanceThreshold = Preferences.PREF_DEFAULT_FAVORITES_DISTANCE_THRESHOLD;

	UserQueryAdapter(Activity activity, Micro.QueryMode queryMode,
			Fragment fragment, AdSourceManager adSourceManager) {
		this.activity = activity;
		this.queryMode = queryMode;
		this.fragment = fragment;
		this.adSourceManager = adSourceManager;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		banner = new UserQueryView(null, this, this.activity, true);
	}

	void addItem(UserQuery userQuery) {
		UserQueryView userQueryView = new UserQueryView(userQuery, this,
				activity, false);
		userQueryViews.add(userQueryView);
		updateNow();
	}

	/**
	 * The row is built on the calling thread but added on the UI thread, so the list only changes
	 * there, and the returned view is not yet in the list when this returns. Collections.sort is
	 * stable, so favorites move ahead while each group keeps its arrival order.
	 */
	UserQueryView addItemLater(final UserQuery userQuery) {
		final UserQueryView userQueryView = new UserQueryView(userQuery, this,
				activity, false);
		// The first result of a single-row bus-stop lookup is saved through the fragment. This
		// size check sees the list before the posted add has run.
		if ((userQuery.getQueryMode() == Micro.QueryMode.BUS_STOPS_1_ROW) && (userQueryViews.size() == 0)) {
			String busStop = userQuery.getBusStop();
			String nickName = userQuery.getNickName();
			((BusStopQuery) fragment).saveBusStopQuery(busStop, nickName);
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (queryMode == Micro.QueryMode.BUS_STOPS_1_ROW) {
					((BusStopQuery) fragment).setProgress(isInProgress);
				}
				userQueryViews.add(userQueryView);
				Collections.sort(userQueryViews,
						new UserQueryViewFavoritesFirstComparator());
			}
		});
		return userQueryView;
	}

	void clear() {
		userQueryViews.clear();
		invalidBusStop = false;
		updateNow();

	}

	void clearBanner() {
		bannerUrlReceived = false;
		bannerRowShown = false;
	}

	AdSourceManager getAdSourceManager() {
		return adSourceManager;
	}

	@Override
	public int getCount() {
		// When the banner row shows, its position equals the query count, which is the position
		// getItem and getView treat as the banner.
		if (bannerRowShown) {
			return userQueryViews.size() + 1;
		} else {
			return userQueryViews.size();
		}
	}

	@Override
	public UserQueryView getItem(int position) {
		if (position == userQueryViews.size()) {
			return banner;
		} else {
			return userQueryViews.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	int getQueryCount() {
		return userQueryViews.size();
	}

	UserQueryView getQueryItem(int position) {

		return userQueryViews.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Reuses the recycled row view when the list supplies one, and otherwise inflates a new
		// one.
		if (v == null) {
			v = inflater.inflate(R.layout.user_query_element, null);
		}
		if (position == userQueryViews.size()) {
			banner.updateView(v);
		} else {
			userQueryViews.get(position).updateView(v);
		}

		return v;
	}

	boolean isAnyClose() {
		for (UserQueryView userQueryView : userQueryViews) {
			if (!userQueryView.userQuery.isFar()) {
				return true;
			}
		}
		return false;
	}

	void removeItem(int index) {
		// An index at or past the end is ignored; a negative index is not checked.
		if (index >= userQueryViews.size()) {
			return;
		}
		userQueryViews.remove(index);
		updateNow();
	}

	public void replaceItem(int index, UserQuery userQuery) {
		UserQueryView userQueryView = new UserQueryView(userQuery, this,
				activity, false);
		userQueryViews.set(index, userQueryView);
		updateNow();

	}

	/**
	 * Sets every query back to unmeasured, near and without a separator, so no far section shows
	 * until sort runs again.
	 */
	void resetOrder() {
		for (UserQueryView userQueryView : userQueryViews) {
			userQueryView.userQuery.setFar(false);
			userQueryView.setShowFarBusStopSeparator(false);
			userQueryView.userQuery.setCurrentDistance(-1);
		}
		updateNow();
	}

	/**
	 * The static type UserQuery selects the equals(UserQuery) overload, so rows match by service
	 * and bus stop only. Returns -1 when no row matches.
	 */
	int searchItem(UserQuery userQuery) {
		for (int i = 0; i < userQueryViews.size(); i++) {
			if (userQueryViews.get(i).userQuery.equals(userQuery)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns at once for a null banner URL or when a banner was already received. Otherwise it
	 * starts the download for the current ad source and then shows the banner row on the UI
	 * thread. An external Pelbeto ad is fetched only when externalBanner is present and the
	 * manager allows external ads.
	 */
	synchronized void setBanner(URL bannerURL, URL externalBanner) {
		if (bannerURL == null) {
			return;
		}
		if (bannerUrlReceived) {
			return;
		}
		bannerUrlReceived = true;
		if (adSourceManager.getCurrentAdSource() == Micro.AdSourceEnum.IQ) {
			Log.i("Micro", "Getting IQ Ad");
			((Micro) activity).getIqBannerDownloader()
					.download(bannerURL, this);
		} else if (adSourceManager.getCurrentAdSource() == Micro.AdSourceEnum.PELBETO) {
			if ((externalBanner != null) && adSourceManager.useExternal()) {
				Log.i("Micro", "Getting Pelbeto external Ad");
				((Micro) activity).downloadExternalAd(bannerURL,
						externalBanner, adSourceManager);

			}

		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((Micro) activity).setAdSource(adSourceManager.useExternal());
				bannerRowShown = true;
				updateNow();
			}
		});

	}

	void setDistanceThreshold(int distanceThreshold) {
		this.distanceThreshold = distanceThreshold;
	}
	
		void setInvalidBusStop(boolean invalidBusStop) {
		this.invalidBusStop = invalidBusStop;
	}

	void setBannerReady() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				updateNow();
			}
		});
	}

	/**
	 * Measures each query's distance in meters from location and marks it far or near. It then
	 * orders near rows before far ones and nearer before farther, and puts the far-section
	 * separator on the first far row. A null location leaves everything unchanged.
	 */
	void sort(Location location, boolean wasHistory) {
		if (location == null) {
			return;
		}
		for (UserQueryView userQueryView : userQueryViews) {

			float[] results = new float[1];

			float[] locationQuery = userQueryView.userQuery.getLocation();

			// Without a stored position the distance becomes -1. calcIsFar treats that as near for
			// limits of -1 or more, and the comparator places such rows ahead of measured rows in
			// their group.
			if (locationQuery == null) {
				results[0] = Float.MAX_VALUE;
				userQueryView.userQuery.setCurrentDistance(-1);
				Log.i("Micro", userQueryView.userQuery.getBusStop() + ","
						+ userQueryView.userQuery.getService()
						+ ", No tiene posición definida");
			} else {

				Location.distanceBetween(location.getLatitude(),
						location.getLongitude(), locationQuery[0],
						locationQuery[1], results);

				userQueryView.userQuery
						.setCurrentDistance(results[0]);

				Log.i("Micro", userQueryView.userQuery + ", lat "
						+ locationQuery[0] + ", long " + locationQuery[1]
						+ ", dist " + results[0]);

			}

			userQueryView.userQuery.calcIsFar(distanceThreshold);

		}

		UserQueryViewComparator userQueryViewComparator = new UserQueryViewComparator();
		// Shallow copy of the order before sorting, compared afterwards to tell whether the order
		// changed.
		ArrayList<UserQueryView> copy = (ArrayList<UserQueryView>) userQueryViews
				.clone();
		Collections.sort(userQueryViews, userQueryViewComparator);
		int size = userQueryViews.size();
		int countFar = 0;
		for (UserQueryView userQueryView : userQueryViews) {
			if (userQueryView.userQuery.isFar()) {
				countFar++;
			}
		}

		Log.i("Micro", countFar + "/" + size + " queries are far");

		// The separator goes on the first far query
		for (int i = 0; i < size; i++) {
			UserQueryView userQueryView = userQueryViews.get(i);
			// Example: five queries with two far put the separator at index 3. With none far the
			// index equals size and no row gets it; with all far it lands on index 0.
			if (i == (size - countFar)) {
				userQueryView.setShowFarBusStopSeparator(true);
			} else {
				userQueryView.setShowFarBusStopSeparator(false);
			}
		}
		// The "sorted" toast shows only for history-triggered sorts that changed the order, and at
		// most once per 60000 ms of elapsed realtime.
		if (wasHistory && !copy.equals(userQueryViews)
				&& ((SystemClock.elapsedRealtime() - lastToastTime) > 60000)) {

			Toast.makeText(activity, R.string.favorites_sorted,
					Toast.LENGTH_LONG).show();
			lastToastTime = SystemClock.elapsedRealtime();
		}

		updateNow();

	}

	/**
	 * Runs after a query finishes. Progress is computed on the calling thread, and only favorites
	 * mode can report it, since other modes leave it false. On the UI thread, an empty single-row
	 * bus-stop result shows an invalid-stop or query-error toast, and favorites mode ends the
	 * fragment's progress once nothing is loading.
	 */
	void updateLater() {
		isInProgress = false;
		if (queryMode == Micro.QueryMode.FAVORITES) {
			for (UserQueryView userQueryView : userQueryViews) {
				if (userQueryView.isInProgress()) {
					isInProgress = true;
					break;
				}
			}
		}
		activity.runOnUiThread(new Runnable() {

			public void run() {
				if (queryMode == Micro.QueryMode.BUS_STOPS_1_ROW) {
					if (userQueryViews.size() == 0) {
						Toast toast;
						if (invalidBusStop) {
							toast = Toast.makeText(activity, R.string.invalid_bus_stop,
									Toast.LENGTH_LONG);
						} else {
							toast = Toast.makeText(activity, R.string.bus_stop_query_error,
									Toast.LENGTH_LONG);
						}
						toast.show();
					}
					((BusStopQuery) fragment).setProgress(isInProgress);
				}

				if ((queryMode == Micro.QueryMode.FAVORITES) && !isInProgress) {
					((Favorites) fragment).endProgress();
				}
				updateNow();

			}

		});
	}

	void updateNow() {
		notifyDataSetChanged();
	}

	/**
	 * Orders near rows first, then by ascending current distance. Rows with equal far flags and
	 * equal distances compare as 0, so the stable sort keeps their earlier order.
	 */
	private class UserQueryViewComparator implements Comparator<UserQueryView> {

		@Override
		public int compare(UserQueryView lhs, UserQueryView rhs) {
			int result;
			if (lhs.userQuery.isFar() && !rhs.userQuery.isFar()) {
				result = 1;
			} else if (!lhs.userQuery.isFar() && rhs.userQuery.isFar()) {
				result = -1;
			} else if (lhs.userQuery.getCurrentDistance() == rhs.userQuery
					.getCurrentDistance()) {
				result = 0;
			} else if (lhs.userQuery.getCurrentDistance() < rhs.userQuery
					.getCurrentDistance()) {
				result = -1;
			} else {
				result = 1;
			}

			Log.d("Micro", String
					.format("l %s d=%.1f,t=%d,f=%d r %s d=%.1f,t=%d,f=%d r=%d",
							lhs.userQuery, lhs.userQuery.getCurrentDistance(),
							lhs.userQuery.getDistanceThreshold(),
							lhs.userQuery.isFar() ? 1 : 0, rhs.userQuery,
							rhs.userQuery.getCurrentDistance(),
							rhs.userQuery.getDistanceThreshold(),
							rhs.userQuery.isFar() ? 1 : 0, result));
			return result;
		}

	}

	/**
	 * Puts favorites ahead of non-favorites and treats every other pair as equal.
	 */
	private class UserQueryViewFavoritesFirstComparator implements
			Comparator<UserQueryView> {

		@Override
		public int compare(UserQueryView lhs, UserQueryView rhs) {
			if (lhs.userQuery.isFavorite() && !rhs.userQuery.isFavorite()) {
				return -1;
			} else if (!lhs.userQuery.isFavorite() && rhs.userQuery.isFavorite()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

}
