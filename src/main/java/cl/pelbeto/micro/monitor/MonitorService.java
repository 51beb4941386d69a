/*
 * Checks how far buses are from the user's saved stops and posts a notification about the closest
 * one within a configured distance range. Each run reads the saved queries and keeps those near
 * the last known location. It groups them by bus stop and starts one MonitorRequest per stop, with
 * all stops sharing one query id. Replies are counted off in pendingQueries, and when the last one
 * arrives the "refreshing" notification is cleared. A final notification is posted only if some
 * bus fell inside the range. The closest such bus is tracked in fields shared by every reply
 * handler within a run.
 */
package cl.pelbeto.micro.monitor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import cl.pelbeto.micro.Micro;
import cl.pelbeto.micro.Preferences;
import cl.pelbeto.micro.R;
import cl.pelbeto.micro.UserQuery;
import cl.pelbeto.micro.UserQueryDataBase;
import cl.pelbeto.micro.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MonitorService extends JobIntentService {
    public static final String NOTIFICATION_CHANNEL_ID = "monitor";
    /**
     * The ongoing "refreshing" notification and the final result use separate ids, so either can
     * be cancelled or replaced without touching the other.
     */
    public static final int ONGOING_NOTIFICATION_ID = 2;
    public static final int FINAL_NOTIFICATION_ID = 1;
    /**
     * Job-ID to use when we call {@link JobScheduler#enqueue(JobWorkItem)}.
     */
    final static int JOB_ID = 1000;
    /**
     * Queries still waiting for a reply. It is rebuilt on each run and emptied one query at a time
     * by the private setResult.
     */
    private HashSet<UserQuery> pendingQueries;
    /**
     * Becomes true once any reply has a distance strictly inside monitorDistanceRange. It decides
     * whether a final notification is posted.
     */
    private boolean doNotification;
    private int[] monitorDistanceRange;
    /**
     * Smallest in-range distance seen so far in this run, in meters. minTime and winner describe
     * the same bus.
     */
    private int minDist = Integer.MAX_VALUE;
    private String minTime;
    private UserQuery winner;
    private Intent intent;

    /**
     * Clears both the ongoing and the final monitor notification for the app.
     */
    public static void cancelAllNotifications(Context context) {
        cancelNotification(context, true);
        cancelNotification(context, false);
    }

    private static void cancelNotification(Context context, boolean ongoing) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(ongoing ? ONGOING_NOTIFICATION_ID : FINAL_NOTIFICATION_ID);

    }

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, MonitorService.class, JOB_ID, intent);
    }

    /**
     * Builds either the ongoing progress notification or the final result. Only the final one gets
     * a subtext and the default sound, vibration and lights.
     */
    private void sendNotification(boolean ongoing, String text, String subtext) {
        Log.d("Micro", "About to notify: " + text);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(MonitorService.this, Micro.class);
        notificationIntent.putExtra("cl.pelbeto.micro.FROM_MONITOR", true);

        // Tapping the notification opens Micro with FROM_MONITOR set. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing pending intent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(MonitorService.this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from Android O on. Re-creating a channel with the same id does not
        // reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Monitor";
            String description = "Monitor";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        // Add as notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MonitorService.this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(
                        ongoing ? R.string.monitor_ongoing_notification_title : R.string.monitor_final_notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setOngoing(ongoing);
        if (!ongoing) {
            mBuilder.setSubText(subtext).setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        mBuilder.setContentIntent(contentIntent);
        mNotifyMgr.notify(ongoing ? ONGOING_NOTIFICATION_ID : FINAL_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Marks one query as answered. The wrap-up runs only when the set becomes empty, so it happens
     * once per run.
     */
    private void setResult(UserQuery query) {
        pendingQueries.remove(query);
        Log.i("Micro", "received result for " + query + ", " + pendingQueries.size() + " to go");
        if (pendingQueries.size() == 0) {
            // We got an answer for all requests. If we have a result, notify.
            cancelNotification(MonitorService.this, true);
            // When a bus was found, the alarm is cancelled as well, which ends monitoring after a
            // successful result.
            if (doNotification) {
                sendNotification(false,
                        "Recorrido " + winner.getService() + " en paradero " + winner.getBusStop() + " a " + minDist + " mts.",
                        "Llega " + minTime.toLowerCase());
                new MonitorAlarmReceiver().cancelAlarm(MonitorService.this, false);
            }
        }

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.i("Micro", "MonitorService: onHandleWork");
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(this);
        monitorDistanceRange = Preferences.getMonitorDistanceRange(sharedPreferences);
        // the same service may handle one run after another: each starts with no winner
        doNotification = false;
        minDist = Integer.MAX_VALUE;

        Location lastLocation = null;
        boolean hasLocation = false;
        // Without a usable location, no query is filtered by distance and all of them are
        // requested.
        if (intent.hasExtra("cl.pelbeto.micro.LAST_LOCATION")) {
            lastLocation = intent.getParcelableExtra("cl.pelbeto.micro.LAST_LOCATION");
            hasLocation = lastLocation != null;
        }

        UserQueryDataBase db = new UserQueryDataBase(this);
        ArrayList<UserQuery> userQueries = db.getAll();
        HashMap<String, HashSet<UserQuery>> map = new HashMap<>();
        pendingQueries = new HashSet<>();
        // Organize the pairs by paradero, we only do 1 request per paradero.
        for (UserQuery q : userQueries) {
            if (hasLocation) {
                float[] results = new float[1];
                float[] loc = q.getLocation();
                // A query whose stop has no coordinates gets a distance of -1, and calcIsFar then
                // judges that value.
                if (loc == null) {
                    //failed.
                    q.setCurrentDistance(-1);
                } else {
                    // distanceBetween writes the distance in meters into results[0].
                    Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), loc[0], loc[1], results);
                    q.setCurrentDistance(results[0]);
                }
                // Remove if it is far.
                q.calcIsFar(Preferences.getDistanceThreshold(sharedPreferences));
            }

            // Example: near queries (stop A, service 1), (A, 2) and (B, 3) give map A→{1,2} and
            // B→{3}. That means two requests and three pending queries.
            if (!hasLocation || !q.isFar()) {
                HashSet<UserQuery> set;
                if (!map.containsKey(q.getBusStop())) {
                    set = new HashSet<>();
                    map.put(q.getBusStop(), set);
                } else {
                    set = map.get(q.getBusStop());
                }
                set.add(q);
                pendingQueries.add(q);
            }
        }

        // If nothing is left to ask about, the alarm is cancelled and no progress notification is
        // shown.
        if (pendingQueries.size() == 0) {
            // cancel alarm
            new MonitorAlarmReceiver().cancelAlarm(this, false);
            return;
        }

        sendNotification(true, "Refrescando", null);

        this.intent = intent;
        String queryId = Util.genQueryId();
        for (HashSet<UserQuery> q : map.values()) {
            MonitorRequest req = new MonitorRequest(q, this, queryId);
            req.start();
        }
    }

    /**
     * Looks at the reply's distances in order and counts only the first one inside the range. A
     * distance is in range when it is strictly between monitorDistanceRange[0] and [1]. With range
     * [100, 1500], "850 mts." parses to 850 and qualifies, while "2000 mts." and "80 mts." are
     * skipped.
     */
    public void setResult(UserQuery query, boolean no_more_buses, ArrayList<String> times, ArrayList<String> distanceArrayList) {
        if (!no_more_buses) {
            for (int i = 0; i < distanceArrayList.size(); i++) {
                int dist;
                try {
                    dist = Integer.parseInt(distanceArrayList.get(i).replace(" mts.", ""));
                    Log.d("Micro", query + ": " + dist + " mts.");
                } catch (NumberFormatException e) {
                    // Unparseable entries become Integer.MAX_VALUE. That is always greater than or
                    // equal to the upper bound, so they never qualify.
                    dist = Integer.MAX_VALUE;
                }
                if (!(dist <= monitorDistanceRange[0] || dist >= monitorDistanceRange[1])) {
                    doNotification = true;
                    // A bus in range from another query replaces the winner only if it is strictly
                    // closer, so ties keep the earlier reply.
                    if (dist < minDist) {
                        Log.d("Micro", query + " is new winner");
                        minDist = dist;
                        minTime = times.get(i);
                        winner = query;
                    }
                    break;
                }
            }
        }

        setResult(query);
    }

    /**
     * no_more_buses is ignored here, and the query is only marked as answered.
     */
    public void setResult(UserQuery query, boolean no_more_buses) {
        setResult(query);
    }
}
