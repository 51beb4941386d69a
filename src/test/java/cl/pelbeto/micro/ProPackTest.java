/*
 * Opens the Pro Pack offer from the toolbar menu and confirms it. Billing's unpaid answer must
 * leave MicroApp without the Pro Pack and at the free favourites limit.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

/** Asking for the Pro Pack goes through billing, which answers unpaid. */
public class ProPackTest extends MicroTest {

    @Test
    public void buyingTheProPackUnpaidKeepsProFeaturesLocked() {
        startMicro();
        tapMenu(R.id.menu_pro_pack);
        AlertDialog offer = (AlertDialog) latestDialog();
        assertEquals("Pro Pack", ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets whatever the button queued on the main looper run before the checks.
        idle();
        assertFalse(MicroApp.hasProPack());
        assertEquals(UserQueryDataBase.MAX_FAVORITES, MicroApp.getMaxFavorites());
    }
}
