/*
 * Runs the monitor end to end with two starred favorites and a fix near them. Starting it
 * schedules a repeating alarm. One pass finds 506 in range of PA435, posts the final notification
 * and cancels both the ongoing one and the alarm. Opening that notification returns to Favorites
 * and clears all notifications. Stop cancels a restarted alarm, and a later start puts the newer
 * fix in the alarm's intent.
 */
package cl.pelbeto.micro.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cl.pelbeto.micro.MicroTest;
import cl.pelbeto.micro.R;

/** The monitor queries the near favorites every minute and tells when a bus is in range. */
public class MonitorTest extends MicroTest {

    @Test
    public void monitorNotifiesABusInRangeThenEndsAndOpensMicro() {
        startMicro();
        tapStar(searchAndWait("PA435"), 0);
        tapStar(searchAndWait("PA433"), 0);
        sendFix(micro, -33.4330, -70.6220);
        tapMenu(R.id.menu_monitor_start);
        assertEquals("Monitor iniciado", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) micro.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 60000 ms is one pass a minute.
        assertEquals(60000L, alarm.interval);

        // the alarm goes off: its broadcast becomes the service's work
        Intent work = shadowOf(alarm.operation).getSavedIntent();
        // The receiver runs on the same intent the service then handles, so both halves of an
        // alarm firing are exercised in order.
        new MonitorAlarmReceiver().onReceive(micro, work);
        MonitorService service = Robolectric.setupService(MonitorService.class);
        service.onHandleWork(work);
        NotificationManager notifications = (NotificationManager) micro.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(MonitorService.FINAL_NOTIFICATION_ID) != null);
        Notification done = shadowOf(notifications).getNotification(MonitorService.FINAL_NOTIFICATION_ID);
        // 506 is about 1.5 km from PA435, inside the default range of 1000 to 2000 m
        assertTrue(shadowOf(done).getBigText().toString().startsWith("Recorrido 506 en paradero PA435 a 1499 mts."));
        assertNull(shadowOf(notifications).getNotification(MonitorService.ONGOING_NOTIFICATION_ID));
        // A found bus ends the monitor, so no alarm is left.
        assertNull(alarms.getNextScheduledAlarm());

        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        // Switching to Recent first makes the tab assertion meaningful: the notification's intent
        // must bring Favorites back.
        micro.findViewById(R.id.navigation_recent).performClick();
        controller.newIntent(open);
        idle();
        assertEquals(R.id.navigation_favorites, micro.getCurrentTab());
        assertEquals(0, shadowOf(notifications).size());

        tapMenu(R.id.menu_monitor_start);
        tapMenu(R.id.menu_monitor_stop);
        assertEquals("Monitor detenido", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());

        // started again elsewhere, the alarm carries the new fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        sendFix(micro, -33.4470, -70.6325);
        tapMenu(R.id.menu_monitor_start);
        Location carried = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()
                .getParcelableExtra("cl.pelbeto.micro.LAST_LOCATION");
        // A tolerance of 1e-9 separates the newer fix from the first one, -33.4330.
        assertEquals(-33.4470, carried.getLatitude(), 1e-9);
    }
}
