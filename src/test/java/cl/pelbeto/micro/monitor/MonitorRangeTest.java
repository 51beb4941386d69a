/*
 * Sets the monitor's lower range bound to exactly the bus's distance and runs one pass. With no
 * final notification and the alarm still scheduled, a bus exactly at the bound is shown not to
 * count as in range.
 */
package cl.pelbeto.micro.monitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import cl.pelbeto.micro.MicroTest;
import cl.pelbeto.micro.Preferences;
import cl.pelbeto.micro.R;
import cl.pelbeto.micro.billing.IabHelper;

/** The monitor's range is exclusive at both ends. */
public class MonitorRangeTest extends MicroTest {

    @Test
    public void busExactlyAtTheRangesEndIsNotNotified() {
        // the range is a Pro setting
        IabHelper.paid = true;
        startMicro();
        // Starring the first result makes it a favorite for the monitor to query.
        tapStar(searchAndWait("PA435"), 0);
        sendFix(micro, -33.4330, -70.6220);
        // 506's next bus is 1499 m from PA435
        PreferenceManager.getDefaultSharedPreferences(micro).edit()
                .putInt(Preferences.KEY_MONITOR_DISTANCE_RANGE_MIN, 1499).commit();
        tapMenu(R.id.menu_monitor_start);
        AlarmManager alarmManager = (AlarmManager) micro.getSystemService(Context.ALARM_SERVICE);
        MonitorService service = Robolectric.setupService(MonitorService.class);
        // Rather than waiting for the alarm, the intent saved in its pending intent is handed
        // straight to the service's work method.
        service.onHandleWork(shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) micro.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification going away marks the end of the pass; only then does the
        // missing final notification prove anything.
        waitFor(() -> shadowOf(notifications).getNotification(MonitorService.ONGOING_NOTIFICATION_ID) == null);
        assertNull(shadowOf(notifications).getNotification(MonitorService.FINAL_NOTIFICATION_ID));
        // The alarm remaining means the monitor keeps running, unlike in MonitorTest, where a
        // found bus cancels it.
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }
}
