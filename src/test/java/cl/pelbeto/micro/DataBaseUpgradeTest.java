package cl.pelbeto.micro;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A version 1 database keeps its favorites through every upgrade step. */
public class DataBaseUpgradeTest extends MicroTest {

    @Test
    public void versionOneFavoritesSurviveWithTheNewColumnsAndTables() throws Exception {
        resetStatics();
        RuntimeEnvironment.getApplication().deleteDatabase("micro");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("micro"), null);
        old.execSQL("CREATE TABLE user_queries (service TEXT, busstop TEXT, nickname TEXT, PRIMARY KEY (service, busstop))");
        old.execSQL("INSERT INTO user_queries VALUES ('506', 'PA433', 'Providencia')");
        old.setVersion(1);
        old.close();

        UserQueryDataBase dataBase = new UserQueryDataBase(RuntimeEnvironment.getApplication());
        UserQuery favorite = dataBase.get("PA433", "506");
        assertEquals("Providencia", favorite.getNickName());
        assertEquals(-1, favorite.getDistanceThreshold());
        dataBase.addOrUpdate("PA433", "Providencia");
        dataBase.setBusStopLocation("PA433", new float[]{-33.4372f, -70.6343f});
        assertEquals(1, dataBase.getBusStopCount());
        assertEquals(-33.4372f, dataBase.getBusStopLocation("PA433")[0], 1e-4);
    }
}
