/*
 * Runs one background request to the web service for either a whole bus stop or one or more
 * favorite queries, reads the JSON answer, checks that it matches what was asked, and feeds
 * arrival data into query views or new adapter rows. The constructor picks the mode: a favorites
 * set with more than one view becomes a grouped query on one view's bus stop, a single view asks
 * for its own stop and service, and the string constructor asks for a whole bus stop. For
 * favorites, run() marks every view as updating and registers the thread in a shared static set.
 * Its finally block ends any view still left without a result, or asks the adapter to refresh.
 * cancelPendingRequests() flags the registered threads that are still alive so their results are
 * dropped.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Encapsulates the task of downloading a JSON object Micro web service resource
class JSONRequest extends Thread {
	/**
	 * Set once by a constructor; it decides which parameters go into the URL and which checks the
	 * response must pass.
	 */
	private Micro.QueryMode queryMode;
	private String busStopQuery;
	/**
	 * Only the favorites constructor sets this, so it stays null in bus stop mode and is read only
	 * on favorites paths.
	 */
	private HashSet<UserQueryView> queryViewSet;
	private UserQueryAdapter userQueryAdapter;
	private String queryId;
	private String netInfo;
	private UserQueryDataBase dataBase;
	private final Context context;
	/**
	 * Volatile because end() is called from another thread while run() is working.
	 */
	private volatile boolean isCanceled = false;
	/**
	 * Created lazily and filled only by favorites requests; entries are never removed one by one,
	 * only cleared all at once by cancelPendingRequests().
	 */
	private static Set<JSONRequest> pendingRequests;
	
	/**
	 * Three views give FAVORITES_GROUPED and one view gives FAVORITES. Network info is captured
	 * here, at construction, not when the request is sent.
	 */
	JSONRequest(HashSet<UserQueryView> queryViewSet, UserQueryAdapter userQueryAdapter, Context context, String queryId) {
		if (queryViewSet.size() > 1)
			queryMode = Micro.QueryMode.FAVORITES_GROUPED;
		else
			queryMode = Micro.QueryMode.FAVORITES;
		
		this.queryViewSet = queryViewSet;
		this.userQueryAdapter = userQueryAdapter;
		
		dataBase = new UserQueryDataBase(context);
		
		this.queryId = queryId;
		netInfo = Util.getNetworkInfo(context);
		this.context = context;		
	}
	
	/**
	 * Synchronized on the class so two threads cannot both see null and each create their own set.
	 */
	private static synchronized void addPendingRequest(JSONRequest thread) {
		if (pendingRequests == null)
			pendingRequests = Collections.synchronizedSet(new HashSet<JSONRequest>());
		pendingRequests.add(thread);
	}

	/**
	 * Only threads still alive are flagged; finished ones are simply dropped when the set is
	 * cleared.
	 */
	static synchronized void cancelPendingRequests() {
		if (pendingRequests == null) 
			return;
		for (JSONRequest t : pendingRequests) {
			if (t != null && t.isAlive()) {
				t.end();	
			} 
		}
		pendingRequests.clear();		
	}
	
	/**
	 * Leaves queryViewSet null, which is why every use of it in run() sits behind a favorites mode
	 * check.
	 */
	JSONRequest(String busStopQuery, UserQueryAdapter userQueryAdapter, Context context, String queryId) {
		super();
		this.queryMode = Micro.QueryMode.BUS_STOPS_1_ROW;
		this.busStopQuery = busStopQuery;		
		this.userQueryAdapter = userQueryAdapter;
		this.queryId = queryId;
		dataBase = new UserQueryDataBase(context);
		netInfo = Util.getNetworkInfo(context);
		this.context = context;
	}
	
	/**
	 * Thrown when a parsed answer does not match the request (wrong type, stop, service or service
	 * count); the generic catch maps it to error code 6.
	 */
	private class InvalidDataException extends Exception {
		
	}
	
	/**
	 * The first service row of a stop gets BUS_STOPS_1_ROW and every later row gets
	 * BUS_STOPS_NO_1_ROW; the favorite flag comes from a database lookup of the same query.
	 */
	private UserQuery newUserQuery(String service, String busStop, String busStopName, boolean isFirstRow) {
		UserQuery q = new UserQuery(service, busStop, busStopName,
				isFirstRow ? Micro.QueryMode.BUS_STOPS_1_ROW : Micro.QueryMode.BUS_STOPS_NO_1_ROW,
						false);
		q.setFavorite(dataBase.exists(q));
		return q;
	}
	
	/**
	 * Only sets a flag and does not interrupt network I/O; run() notices it after the status code
	 * arrives and again in its finally block.
	 */
	public void end() {
		isCanceled = true;
	}
	
	public void run() {
		URL targetUrl;
		int responseCode;
		StringBuilder builder = new StringBuilder();
		// set once a favorites response has passed its checks; until then a failure ends the views' update with an error
		boolean queryOk = false;
		// The grouped request is built from this one view's bus stop, and a single favorite uses
		// its stop and service.
		UserQueryView sampleQueryView = null;
		// Stays -1 when nothing failed, so a view left unanswered by an otherwise good grouped
		// reply is ended with -1.
		int serverError = -1;
		
		if (queryMode == Micro.QueryMode.FAVORITES || queryMode == Micro.QueryMode.FAVORITES_GROUPED) {
			sampleQueryView = queryViewSet.iterator().next();
			
			// FAVORITES and FAVORITES_GROUPED queries
			addPendingRequest(this);
			for (UserQueryView queryView : queryViewSet) {
				// Views are put in progress before sending so the finally block can use
				// isInProgress() to find those the answer never reached.
				queryView.startUpdate();
			}
			
			if (queryMode == Micro.QueryMode.FAVORITES_GROUPED) {
				busStopQuery = sampleQueryView.userQuery.getBusStop();
				Log.i("Micro", "doRequest (favorites grouped query): busStop=" + busStopQuery);
			} else {
				Log.i("Micro", "doRequest (favorites single query): service=" + sampleQueryView.userQuery.getService() + ", busStop=" + sampleQueryView.userQuery.getBusStop());
			}
		} else {
			// BUS_STOPS_1_ROW query
		
			Log.i("Micro", "doRequest (busStop query): busStop=" + busStopQuery);
		}

		Uri.Builder uriBuilder = new Uri.Builder().scheme("https").authority("api.busapp.example").path("micro_ws_latest.php");

		// A single favorite sends both stop and service; grouped and bus stop queries send the
		// stop with an empty service so all of the stop's services are requested.
		switch (queryMode) {
			case FAVORITES:
				uriBuilder.appendQueryParameter("busStop", sampleQueryView.userQuery.getBusStop());
				uriBuilder.appendQueryParameter("service", sampleQueryView.userQuery.getService());
				break;
			case FAVORITES_GROUPED:
			case BUS_STOPS_1_ROW:
				uriBuilder.appendQueryParameter("busStop", busStopQuery);
				uriBuilder.appendQueryParameter("service", "");
				break;
		}

		uriBuilder.appendQueryParameter("ins", MicroApp.getInstallation().getId(context));
		uriBuilder.appendQueryParameter("ver", Micro.version);
		uriBuilder.appendQueryParameter("queryId", queryId);
		uriBuilder.appendQueryParameter("bannerSource", userQueryAdapter.getAdSourceManager().getCurrentAdSource().toString());
		uriBuilder.appendQueryParameter("android", String.valueOf(Build.VERSION.SDK_INT));
		uriBuilder.appendQueryParameter("dev", Build.MODEL);
		uriBuilder.appendQueryParameter("net", netInfo);
		uriBuilder.appendQueryParameter("pro", MicroApp.hasProPack() ? "1" : "0");

		String url = uriBuilder.build().toString();
		
		Log.i("Micro", "doRequest url params: " + url);

		// Single favorite requests wait a random 0–499 ms, spreading out many that start together;
		// an interrupt is only logged and the request goes on.
		if (queryMode == Micro.QueryMode.FAVORITES) {
			try {
				final int jitter = 500;
				Thread.sleep((new Random()).nextInt(jitter));					
			} catch (InterruptedException e) {
				Log.e("Micro", "interrupted", e);
			}
		}
		
		InputStream in = null;
		
		try {
			targetUrl = new URL(url);
			
			HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();
			conn.setReadTimeout(180000); // 180 secs = 3 minutes
			conn.setConnectTimeout(15000); // 15 secs
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			conn.connect();
			
			responseCode = conn.getResponseCode();
			
			Log.i("Micro", "response: " + responseCode);
			
			// Any status other than 200 is stored as the error code, so a 500 ends every favorite
			// view with 500.
			switch (responseCode) {
				case HttpURLConnection.HTTP_OK:	{
					in = conn.getInputStream();	
					
					// Checked before the body is read. Returning here still runs finally, which
					// closes the stream but skips all view updates because isCanceled is true.
					// Grouped favorites have no such check and go on processing.
					if (queryMode == Micro.QueryMode.FAVORITES && isCanceled) {
						// was finished while our single query was waiting its turn to the server
						Log.i("Micro", "FAVORITES thread was canceled while waiting for server response");

						return;
					}
					
					if (queryMode == Micro.QueryMode.BUS_STOPS_1_ROW && isCanceled) {
						// was finished while our single query was waiting its turn to the server
						Log.i("Micro", "BUS_STOPS_1_ROW thread was canceled while waiting for server response");
						
						return;
					}
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	
					// Reads in 1024-char chunks until end of stream so the whole body is in the
					// builder before parsing.
					char[] buf = new char[1024];
					int len;
					while ((len = reader.read(buf, 0, buf.length)) != -1) {
						builder.append(buf, 0, len);
					}
										
					Log.i("Micro", "received " + builder.length() + " bytes: " + builder.toString());				
					
					// A top-level value that is not an object throws ClassCastException, which
					// matches none of the typed cases below, so the error code stays -1.
					JSONObject json = (JSONObject)new JSONTokener(builder.toString()).nextValue();
					String queryType = json.getString("queryType");
					JSONObject busStop = json.getJSONObject("busStop");
					Boolean externalAds = json.getBoolean("externalAds");
					URL bannerUrl = null;
					// A malformed banner URL is ignored and left null, but a missing key throws
					// JSONException from getString and fails the whole response with code 0.
					try {
						bannerUrl = new URL(json.getString("bannerUrl"));						
					} catch (MalformedURLException e) {
						
					}
					URL bannerLink = null;
					try {
						bannerLink = new URL(json.getString("bannerLink"));
					} catch (MalformedURLException e) {
						
					}
					
					userQueryAdapter.getAdSourceManager().setUseExternal(externalAds);
					userQueryAdapter.setBanner(bannerUrl, bannerLink);
					
					float[] location = {(float)busStop.getDouble("latitude"), (float)busStop.getDouble("longitude")};
					// A zero in either coordinate is treated as no location, so it is neither
					// stored in the database nor set on any query.
					if (location[0] != 0 && location[1] != 0) {
						dataBase.setBusStopLocation(busStop.getString("code"), location);
					} else {
						Log.i("Micro", "discarding wrong location");
					}
					
					// The service returns the text "null" as the name of an unknown stop, so the
					// stored name is not overwritten with it.
					if (!busStop.getString("name").equals("null")) {
						dataBase.updateBusStopName(busStop.getString("code"), busStop.getString("name"));
					}
					
					JSONArray services = json.getJSONArray("service");
					
					switch (queryMode) {
						// queryOk is set only after all four checks pass; a failed check leaves it
						// false, so finally ends every view with code 6.
						case FAVORITES: {
							if (!queryType.equals("single"))
								throw new InvalidDataException();

							if (!busStop.getString("code").equals(sampleQueryView.userQuery.getBusStop()))
								throw new InvalidDataException();

							if (services.length() != 1)
								throw new InvalidDataException();

							JSONObject service = services.getJSONObject(0);

							if (!service.getString("code").equals(sampleQueryView.userQuery.getService()))
								throw new InvalidDataException();
							queryOk = true;

							if (location[0] != 0 && location[1] != 0) {									
								sampleQueryView.userQuery.setLocation(location);
							}
							sampleQueryView.userQuery.setNickName(busStop.getString("name"));
							
							// update query
							if (service.getBoolean("isAvailable")) {
								JSONArray nextBus = service.getJSONArray("nextBus");
								
								ArrayList<String> timeStrings = new ArrayList<String>();
								ArrayList<String> distanceStrings = new ArrayList<String>();
								ArrayList<String> plateString = new ArrayList<String>();
								ArrayList<Integer> reports = new ArrayList<Integer>();									
								ArrayList<Integer> users = new ArrayList<Integer>();
								
								// The five lists stay index-aligned, one entry per bus. A missing
								// field here throws JSONException after queryOk is set, so the
								// still-running view is ended with code 0.
								for (int idx2 = 0; idx2 < nextBus.length(); idx2++) {									
									JSONObject jo = nextBus.getJSONObject(idx2);
									timeStrings.add(jo.getString("time"));
									distanceStrings.add(jo.getString("distance"));
									plateString.add(jo.getString("plate"));
									reports.add(jo.getInt("reports"));
									users.add(jo.getInt("userReported"));
								}
								
								sampleQueryView.endUpdate(timeStrings, distanceStrings, plateString, reports, users);

							} else {
								// nextBus Not available case
								sampleQueryView.endUpdate(true, service.getString("reason"), -1);
							}
						}
							break;
						// queryOk is not used in this mode, because finally only asks the adapter
						// to refresh.
						case BUS_STOPS_1_ROW:
							if (!queryType.equals("busStop")) 
								throw new InvalidDataException();
	
							if (!busStop.getString("code").equals(busStopQuery))
								throw new InvalidDataException();				
	
							for (int idx = 0; idx < services.length(); idx++) {
								JSONObject service = services.getJSONObject(idx);
								
								UserQuery query = newUserQuery(service.getString("code"), 
										busStop.getString("code"), busStop.getString("name"), idx == 0);
	
								// A "null" name marks the stop invalid and adds no rows. The test
								// is repeated for each service, so every service is skipped.
								boolean doUpdate = true;
								if (busStop.getString("name").equals("null")) {
									// invalid bus stop code
									userQueryAdapter.setInvalidBusStop(true);
									doUpdate = false;
								}
								
								if (doUpdate) {
									if (location[0] != 0 && location[1] != 0) {									
										query.setLocation(location);
									}
									
									// add query to the adapter 
									UserQueryView queryView = userQueryAdapter.addItemLater(query);
									
									// update query
									if (service.getBoolean("isAvailable")) {
										JSONArray nextBus = service.getJSONArray("nextBus");
										
										ArrayList<String> timeStrings = new ArrayList<String>();
										ArrayList<String> distanceStrings = new ArrayList<String>();
										ArrayList<String> plateString = new ArrayList<String>();
										ArrayList<Integer> reports = new ArrayList<Integer>();									
										ArrayList<Integer> users = new ArrayList<Integer>();
										
										for (int idx2 = 0; idx2 < nextBus.length(); idx2++) {									
											JSONObject jo = nextBus.getJSONObject(idx2);
											timeStrings.add(jo.getString("time"));
											distanceStrings.add(jo.getString("distance"));
											plateString.add(jo.getString("plate"));
											reports.add(jo.getInt("reports"));
											users.add(jo.getInt("userReported"));
										}
										
										queryView.endUpdate(timeStrings, distanceStrings, plateString, reports, users);
		
									} else {
										// nextBus Not available case
										queryView.endUpdate(true, service.getString("reason"), -1);
									}
								}
							}
							break;
						// Services are matched to views by service code. A view whose service is
						// missing from the answer stays in progress and is ended by finally with
						// serverError, which is -1 when nothing failed.
						case FAVORITES_GROUPED:
							if (!queryType.equals("busStop")) 
								throw new InvalidDataException();
	
							if (!busStop.getString("code").equals(busStopQuery)) 
								throw new InvalidDataException();
							queryOk = true;
							
							for (int idx = 0; idx < services.length(); idx++) {
								JSONObject service = services.getJSONObject(idx);
								
								// Each view in the set is compared, so every view with a matching
								// service code gets the same data.
								for (UserQueryView queryView : queryViewSet) {
									if (queryView.userQuery.getService().equals(service.getString("code"))) {
										if (location[0] != 0 && location[1] != 0) {									
											queryView.userQuery.setLocation(location);
										}
										queryView.userQuery.setNickName(busStop.getString("name"));
										
										if (service.getBoolean("isAvailable")) {
											JSONArray nextBus = service.getJSONArray("nextBus");
											
											ArrayList<String> timeStrings = new ArrayList<String>();
											ArrayList<String> distanceStrings = new ArrayList<String>();
											ArrayList<String> plateString = new ArrayList<String>();
											ArrayList<Integer> reports = new ArrayList<Integer>();									
											ArrayList<Integer> users = new ArrayList<Integer>();
											
											
											for (int idx2 = 0; idx2 < nextBus.length(); idx2++) {									
												JSONObject jo = nextBus.getJSONObject(idx2);
												timeStrings.add(jo.getString("time"));
												distanceStrings.add(jo.getString("distance"));
												plateString.add(jo.getString("plate"));
												reports.add(jo.getInt("reports"));
												users.add(jo.getInt("userReported"));
											}
											
											queryView.endUpdate(timeStrings, distanceStrings, plateString, reports, users);
			
										} else {
											// nextBus Not available case
											queryView.endUpdate(true, service.getString("reason"), -1);
										}	
									}
								}
							}
							break;
					}
				}
				break;
				default: {
					serverError = responseCode;
				}
			}
		} catch (JSONException je) {
			Log.e("Micro", "argg", je);
			Log.e("Micro", "received (" + builder.length() + ":) _" + builder + "_");
			// Any JSON parsing or missing-field failure is reported as code 0.
			serverError = 0;
		} catch (Exception e) {
			Log.e("Micro", "argg", e);				
			
			// Order matters: SocketTimeoutException is a subclass of InterruptedIOException, so it
			// has to be tested first or code 14 could never be set. Types not listed leave the
			// code at -1.
			if (e instanceof EOFException) {
				serverError = 3;
			} else if (e instanceof HttpRetryException) {
				serverError = 4;
			} else if (e instanceof ConnectException) {
				serverError = 7;
			} else if (e instanceof NoRouteToHostException) {
				serverError = 12;
			} else if (e instanceof SocketTimeoutException) {
				serverError = 14;
			} else if (e instanceof UnknownHostException) {
				serverError = 15;
			} else if (e instanceof InterruptedIOException) {
				serverError = 5;
			} else if (e instanceof InvalidDataException) {
				serverError = 6;
			}
		} finally {
			try {
				// When canceled, no view or adapter is touched; otherwise this runs on every path,
				// including exceptions, so no view stays stuck in progress.
				if (!isCanceled) {
					if (queryMode == Micro.QueryMode.FAVORITES || queryMode == Micro.QueryMode.FAVORITES_GROUPED) {
						// views that the answer left without a result (a missing field or service)
						// end with the error too
						for (UserQueryView queryView : queryViewSet) {
							// If the reply failed its checks, every view ends with the error; if
							// it passed, only those it did not reach are ended.
							if (!queryOk || queryView.isInProgress())
								queryView.endUpdate(true, null, serverError); 
						}
					} else {
						// In bus stop mode the adapter refreshes whether or not the request
						// succeeded, showing any rows added above.
						userQueryAdapter.updateLater();
					}
				}
				
				// The stream is closed even after an early return for cancellation.
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Log.e("Micro", "argg", e);
			}
		}	
	}
}
