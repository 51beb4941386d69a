/*
 * Exercises the actions on the first row of a search for stop PA433. Tapping a plate opens a
 * confirmation; confirming sends a report whose count then shows beside that plate; a second tap
 * only says the plate was already reported. The share button starts a chooser whose text follows
 * the row's arrival time. Each test starts Micro and searches before touching the row. Views are
 * looked up again through row(list, 0) inside each wait rather than kept.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

/** A row's plate reports its bus; its share button shares the first arrival. */
public class RowActionsTest extends MicroTest {

    @Test
    public void reportingAPlateShowsTheServersCountOnce() {
        startMicro();
        ListView list = searchAndWait("PA433");
        // Plate container 1 holds the first arrival's plate, and its tap first asks for
        // confirmation.
        row(list, 0).findViewById(R.id.plate_container1).performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals("¿Reportar el recorrido 506 con patente BJFH-27 como fuera de servicio?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count is read only after the counter turns visible, so the assertion does not race
        // the report's answer.
        waitFor(() -> row(list, 0).findViewById(R.id.report_counter1).getVisibility() == android.view.View.VISIBLE);
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.report_counter1)).getText().toString());

        // The second tap on an already reported plate shows a notice instead of the confirmation.
        row(list, 0).findViewById(R.id.plate_container1).performClick();
        assertEquals("Ya reportaste el recorrido 506 con patente BJFH-27 como fuera de servicio.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void countGoesToTheReportedPlateWhenTheOtherIsTappedMeanwhile() {
        startMicro();
        ListView list = searchAndWait("PA433");
        // Visibility and text are captured together, so the final comparison also catches the
        // counter being shown or hidden, not only a changed number.
        java.util.function.Supplier<String> plate1Count = () -> {
            TextView counter = row(list, 0).findViewById(R.id.report_counter1);
            return counter.getVisibility() + " " + counter.getText();
        };
        String plate1Before = plate1Count.get();
        android.view.View row = row(list, 0);
        // The second plate's report is confirmed first; the first plate is tapped only after
        // idle(), while that report is still pending.
        row.findViewById(R.id.plate_container2).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // while the report of CJRT-55 is sent, the other plate is tapped, and its dialog closed
        row.findViewById(R.id.plate_container1).performClick();
        latestDialog().dismiss();
        waitFor(() -> row(list, 0).findViewById(R.id.report_counter2).getVisibility() == android.view.View.VISIBLE);
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.report_counter2)).getText().toString());
        // The first plate must look exactly as before: the count belongs to the plate that was
        // reported, not to the one whose dialog opened last.
        assertEquals(plate1Before, plate1Count.get());
    }

    @Test
    public void shareOpensTheChooserWithTheFirstArrival() {
        startMicro();
        ListView list = searchAndWait("PA433");
        row(list, 0).findViewById(R.id.share).performClick();
        // The share intent rides inside the chooser as EXTRA_INTENT.
        Intent chooser = shadowOf(micro).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The server's time() gives "Menos de 5 min." for 200 to 1499 m, since 1499 / 300 is about
        // 4.99 minutes, and the share text turns that into "En menos de 5 min.".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("En menos de 5 min. tomo la 506"));
    }

    @Test
    public void shareTextFollowsTheArrivalForm() {
        startMicro();
        ListView list = searchAndWait("PA433");
        // Overwriting time1 on the adapter's item changes what share reads, without a new search.
        UserQueryView arrival = ((UserQueryAdapter) list.getAdapter()).getQueryItem(0);
        // Each pair is an arrival text in the forms the server's time() builds, and the start
        // expected for the share text.
        String[][] texts = {{"Llegando.", "Tomo ahora la 506. Viene llegando! "}, {"Entre 5 Y 9 min.", "Tengo entre 5 y 9 min.de espera para la 506"},
                {"Mas de 30 min.", "En mas de 30 min. llega la 506. "}};
        for (String[] text : texts) {
            arrival.time1 = text[0];
            row(list, 0).findViewById(R.id.share).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass reads the
            // chooser its own click started.
            Intent share = shadowOf(micro).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(text[1]));
        }
    }
}
