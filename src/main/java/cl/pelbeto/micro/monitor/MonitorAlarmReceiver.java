/*
 * Schedules a repeating elapsed-time alarm that broadcasts to this receiver, and on each broadcast
 * hands the intent to MonitorService as queued work. setAlarm and cancelAlarm build their
 * PendingIntent with the same request code and component, which is how cancellation finds the
 * scheduled alarm.
 */
package cl.pelbeto.micro.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import cl.pelbeto.micro.R;

public class MonitorAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Micro", "MonitorAlarmReceiver: onReceive");
        new ComponentName(context.getPackageName(), MonitorService.class.getName());
        // The received intent is passed on as is, so the LAST_LOCATION extra put in by setAlarm
        // reaches the service.
        MonitorService.enqueueWork(context, intent);
    }


    public void setAlarm(Context context, Location lastLocation) {
        AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MonitorAlarmReceiver.class);
        // Without a location the extra is left out, and FLAG_UPDATE_CURRENT then replaces the
        // stored extras, dropping any earlier fix.
        if (lastLocation != null) {
            i.putExtra("cl.pelbeto.micro.LAST_LOCATION", lastLocation);
        }
        // Extras are not part of PendingIntent matching, so cancelAlarm's plain intent still finds
        // this alarm; FLAG_UPDATE_CURRENT makes each start carry the current fix.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Toast.makeText(context, R.string.monitor_start_toast, Toast.LENGTH_LONG).show();
        // repeats every minute without waking the device
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, 10000L, 60000L, pi);
    }

    public void cancelAlarm(Context context, boolean byUser) {
        Intent intent = new Intent(context, MonitorAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        // The toast is shown only when the user stopped monitoring; other callers cancel silently.
        if (byUser) {
            Toast.makeText(context, R.string.monitor_stop_toast, Toast.LENGTH_LONG).show();
        }
    }
}
