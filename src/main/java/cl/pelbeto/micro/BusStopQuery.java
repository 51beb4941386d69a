/*
 * A fragment that takes a bus stop code from the action-bar search field, normalises it and starts
 * a JSONRequest that fills a UserQueryAdapter. Four int states drive both the layout and whether
 * searching is enabled. doRequest(String) clears results, locks searching, starts a 40-second
 * timer, rotates the ad source and then starts the request. Either the timer's finish unlocks
 * searching again, or setProgress(false) cancels the timer and goes idle. A static pending query
 * lets a search be scheduled before the fragment resumes. onCreate must run first, because it
 * builds the adapter, ad manager and database that every other method uses.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/***
 * A class that handles getting bus stop prediction data from the server
 *
 */
public class BusStopQuery
		extends Fragment
		implements Micro.FavoriteChangeListener
{

	/**
	 * Refreshes the view on each tick. When it finishes, it unlocks searching even though the
	 * request may still be running. expired only becomes true at that point.
	 */
	class SearchTimer
			extends CountDownTimer
	{
		private boolean expired=false;

		public SearchTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		public boolean isExpired()
		{
			return expired;
		}

		@Override
		public void onFinish()
		{
			Log
					.i("Micro", "BusStopQuery: Timer Finished");
			// doRequest(String) refuses only in the locked state, so after this the user can start
			// a new search.
			state=BUS_STOP_QUERY_IN_PROGRESS_UPDATE_ENABLED;
			expired=true;
			updateView();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			updateView();
		}
	}

	/**
	 * This is static, so it can be set before any instance exists. It is consumed by the next
	 * onResume and cleared by doRequest(String).
	 */
	private static String pendingRequest=null;

	public static void scheduleRequestOnCreate(String query)
	{
		pendingRequest=query;
	}

	/**
	 * EMPTY lasts until the first request. UPDATE_DISABLED means a request is running with search
	 * locked. UPDATE_ENABLED follows the timer's expiry, and IDLE follows setProgress(false).
	 */
	private static final int BUS_STOP_QUERY_EMPTY=0;
	private static final int BUS_STOP_QUERY_IDLE=1;
	private static final int BUS_STOP_QUERY_IN_PROGRESS_UPDATE_DISABLED=2;
	private static final int BUS_STOP_QUERY_IN_PROGRESS_UPDATE_ENABLED=3;

	private AdSourceManager adSourceManager;

	/**
	 * The last requested code, which onPrepareOptionsMenu writes back into the search field.
	 */
	private String overrideBusStopCode=null;
	UserQueryAdapter adapter;
	private String currentBusStopName;
	private UserQueryDataBase dataBase;
	private SearchTimer searchTimer=null;
	private ListView userQueryList;
	private JSONRequest request=null;

	int state=BUS_STOP_QUERY_EMPTY;

	private void doRequest(EditText edittext)
	{
		String text=edittext.getText().toString();
		// Word characters, spaces and hyphens are accepted. Underscores, spaces and hyphens are
		// then stripped and the rest upper-cased, so "pa-4_33" becomes "PA433".
		if(text.length()>0&&text.matches("^[\\w -]+$"))
		{
			((InputMethodManager)getActivity().getSystemService(Context
					.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edittext
					.getApplicationWindowToken(), 0);

			overrideBusStopCode=null;
			doRequest(text.replaceAll("[_ -]", "").toUpperCase(Locale.US));
		}
	}

	public static Fragment newInstance()
	{
		Fragment f=new BusStopQuery();
		Log.d("Micro", "BusStopQuery: newInstance "+f);
		return f;
	}

	private void updateView()
	{
		Log.d("Micro", "BusStopQuery: updateView, visible: "+isVisible()+", "+
				"added: "+isAdded());
		// When the fragment is not added, getActivity() returns null, so this guards calls such as
		// a timer tick after detaching.
		if(!isAdded())
			return;

		// The UPDATE_ENABLED case does not touch the progress indicator, so it stays visible from
		// the locked state.
		switch(state)
		{
			case BUS_STOP_QUERY_EMPTY:
				getActivity().findViewById(R.id.busstops_instructions)
						.setVisibility(View.VISIBLE);
				break;
			case BUS_STOP_QUERY_IDLE:
			{
				getActivity().findViewById(R.id.busstops_instructions)
						.setVisibility(View.GONE);

				getActivity().findViewById(R.id.progressIndicator).setVisibility(View.GONE);
			}
			break;
			case BUS_STOP_QUERY_IN_PROGRESS_UPDATE_DISABLED:
				getActivity().findViewById(R.id.busstops_instructions)
						.setVisibility(View.GONE);
				getActivity().findViewById(R.id.progressIndicator).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.busstops_instructions)
						.setVisibility(View.GONE);
				break;
			case BUS_STOP_QUERY_IN_PROGRESS_UPDATE_ENABLED:
			{
				getActivity().findViewById(R.id.busstops_instructions)
						.setVisibility(View.GONE);
				getActivity().findViewById(R.id.busstops_instructions)
						.setVisibility(View.GONE);
			}
			break;
		}

		TextView busStopTitle=getActivity().findViewById(R
				.id.busStopTitle);
		if(currentBusStopName!=null)
		{
			busStopTitle.setText(currentBusStopName);
			busStopTitle.setVisibility(View.VISIBLE);
		}
		else
			busStopTitle.setVisibility(View.GONE);

		// This makes onPrepareOptionsMenu run again, so the search item's enabled state and alpha
		// follow the new state.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.d("Micro", "BusStopQuery: ActivityCreated "+this);
		super.onActivityCreated(savedInstanceState);
		// set up the search results list
		userQueryList=getActivity().findViewById(R.id.busStopUserQueryList);
		// The adapter was built in onCreate, which runs before this callback, so it is non-null
		// here.
		userQueryList.setAdapter(adapter);
		getActivity().findViewById(R.id.progressIndicator).setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Context context)
	{
		Log.d("Micro", "BusStopQuery: Attach "+this);
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("Micro", "BusStopQuery: Create "+this);
		super.onCreate(savedInstanceState);
		// The "busStop" tab name gives this fragment its own rotation key in preferences.
		adSourceManager=new AdSourceManager("busStop", getActivity());
		adapter=new UserQueryAdapter(
				getActivity(),
				Micro.QueryMode.BUS_STOPS_1_ROW,
				this,
				adSourceManager);
		dataBase=new UserQueryDataBase(getActivity());
		// we want in on the options.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.bus_stop_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		Log.d("Micro", "BusStopQuery: CreateView "+this);

		View inflatedView=inflater.inflate(R.layout.bus_stop_results,
				container, false);
		inflatedView.findViewById(R.id.progressIndicator).setVisibility(View.GONE);
		inflatedView.findViewById(R.id.busStopTitle).setVisibility
				(View.GONE);

		return inflatedView;
	}

	@Override
	public void onDestroy()
	{
		Log.d("Micro", "BusStopQuery: Destroy "+this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		Log.d("Micro", "BusStopQuery: DestroyView "+this);
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		Log.d("Micro", "BusStopQuery: Detach "+this);
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		Log.d("Micro", "BusStopQuery: HiddenChanged ("+hidden+") "
				+this);
		super.onHiddenChanged(hidden);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.busstop_search_menu_item:
			{
				doRequest((EditText)getActivity().findViewById(R.id
						.bus_stop_search_view));
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		Log.d("Micro", "BusStopQuery: Pause "+this);
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem searchMenu=menu.findItem(R.id.busstop_search_menu_item);
		MenuItem searchViewMenu=menu.findItem(R.id.search_view);

		// tint the search icon white
		Drawable wrappedDrawable=DrawableCompat.wrap(searchMenu.getIcon());
		DrawableCompat.setTint(wrappedDrawable, Color.WHITE);

		int alpha=255;
		// Only the locked state disables the search items and dims the icon to the resource alpha.
		switch(state)
		{
			case BUS_STOP_QUERY_EMPTY:
			case BUS_STOP_QUERY_IDLE:
			{
				searchMenu.setEnabled(true);
				searchViewMenu.setEnabled(true);
			}
			break;
			case BUS_STOP_QUERY_IN_PROGRESS_UPDATE_DISABLED:
			{
				searchMenu.setEnabled(false);
				searchViewMenu.setEnabled(false);
				alpha=getResources().getInteger(R.integer.disabled_button_alpha_value);
			}
			break;
			case BUS_STOP_QUERY_IN_PROGRESS_UPDATE_ENABLED:
			{
				searchMenu.setEnabled(true);
				searchViewMenu.setEnabled(true);
			}
			break;
		}
		Drawable d=searchMenu.getIcon();
		if(d!=null)
		{
			// mutate() stops the alpha change from reaching other drawables that share the same
			// resource's state.
			d.mutate();
			d.setAlpha(alpha);
		}

		// restore current content
		if(overrideBusStopCode!=null)
			((EditText)MenuItemCompat.getActionView(searchViewMenu))
					.setText(overrideBusStopCode);

		((EditText)MenuItemCompat.getActionView(searchViewMenu))
				.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// The keyboard's search action takes the same validation path as the menu
						// button.
						if(actionId==EditorInfo.IME_ACTION_SEARCH)
						{
							doRequest((EditText)v);
							return true;
						}
						return false;
					}
				});
	}

	@Override
	public void onResume()
	{
		Log.d("Micro", "BusStopQuery: Resume "+this);
		super.onResume();
		// doRequest(String) clears pendingRequest, so a scheduled query runs only once.
		if(pendingRequest!=null)
		{
			Log.i("Micro", "BusStopQuery: triggering scheduled request");
			doRequest(pendingRequest);
		}
		updateView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Log.d("Micro", "BusStopQuery: SaveInstanceState "+this);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		Log.d("Micro", "BusStopQuery: Start "+this);
		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.d("Micro", "BusStopQuery: Stop "+this);
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.d("Micro", "BusStopQuery: ViewCreated "+this);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Sets the title that updateView shows, then stores the stop both in the local database and in
	 * the activity's recent list. The host activity must be a Micro.
	 */
	public void saveBusStopQuery(String busStopCode, String busStopName)
	{
		currentBusStopName=busStopName;
		dataBase.addOrUpdate(busStopCode, busStopName);
		((Micro)getActivity()).addOrUpdateRecentBusStop(busStopCode,
				busStopName);
	}

	@Override
	public void setFavorite(UserQuery userQuery)
	{
		// A favourite change can arrive before onCreate has built the adapter.
		if(adapter==null)
			return;
		int id=adapter.searchItem(userQuery);
		// -1 means the query is not among the current results, so there is nothing to update.
		if(id!=-1)
		{
			adapter.getQueryItem(id).userQuery.setFavorite(userQuery.isFavorite());
			adapter.updateNow();
		}
	}

	public void setProgress(boolean inProgress)
	{
		if(inProgress)
			state=BUS_STOP_QUERY_IN_PROGRESS_UPDATE_DISABLED;
		else
		{
			// searchTimer is created only in doRequest(String), so this branch expects a request
			// to have been started.
			searchTimer.cancel();
			state=BUS_STOP_QUERY_IDLE;
		}
		updateView();
	}

	public void doRequest(String code)
	{
		pendingRequest=null;
		// A request made while locked is dropped, and pendingRequest has already been cleared by
		// then.
		if(state==BUS_STOP_QUERY_IN_PROGRESS_UPDATE_DISABLED)
			return;
		adapter.clear();
		setProgress(true);
		currentBusStopName=null;
		overrideBusStopCode=code;
		String sessionId=Util.genQueryId();
		// A still-running earlier request is ended before it is replaced.
		if((request!=null)&&(request.isAlive()))
			request.end();
		request=new JSONRequest(
				code,
				adapter,
				getActivity(),
				sessionId);
		// 40000 ms in total with a tick every 2500 ms means updateView runs about 16 times before
		// onFinish.
		searchTimer=new SearchTimer(40000, 2500);
		searchTimer.start();
		// The ad source is rotated for each search, and the banner is cleared and the list redrawn
		// empty before the request starts.
		adSourceManager.changeAdSource();
		adapter.clearBanner();
		adapter.updateNow();
		request.start();
	}
}
