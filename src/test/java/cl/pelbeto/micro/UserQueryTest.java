/*
 * Checks UserQuery's far rule case by case. With no own threshold, 1200 m is far against a setting
 * of 1000 but not against 1200. An own threshold overrides the setting both ways.
 */
package cl.pelbeto.micro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The far rule that orders favorites and keeps far ones out of refreshes and the monitor. */
public class UserQueryTest extends MicroTest {

    @Test
    public void ownThresholdWinsOverTheSettingAndUnmeasuredIsNeverFar() {
        UserQuery query = new UserQuery("506", "PA433", "", Micro.QueryMode.FAVORITES, true);
        query.setCurrentDistance(1200);
        query.calcIsFar(1000);
        assertTrue(query.isFar());
        query.calcIsFar(1200);
        assertFalse(query.isFar());
        query.setDistanceThreshold(1500);
        query.calcIsFar(100);
        assertFalse(query.isFar());
        query.setDistanceThreshold(1000);
        query.calcIsFar(5000);
        assertTrue(query.isFar());
        // A distance of -1 means nothing was measured; it must not count as far, even against a
        // setting of 0.
        query.setCurrentDistance(-1);
        query.calcIsFar(0);
        assertFalse(query.isFar());
    }
}
