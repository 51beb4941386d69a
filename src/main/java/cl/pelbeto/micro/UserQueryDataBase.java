/*
 * Stores the app's favorites and recently used bus stops in a local SQLite database named "micro",
 * through one static handle that the first constructor call opens and every instance then shares.
 * Favorites are keyed by service plus bus stop, and recent stops are keyed by code with a last-use
 * time and a use count. Coordinates sit in a separate table keyed by stop code; getBusStopLocation
 * attaches them whenever favorites or recent stops are read. A constructor must run before any
 * other method, because each method uses the static handle.
 */
package cl.pelbeto.micro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class UserQueryDataBase {

	static final int MAX_FAVORITES_OLD = 12;
	/**
	 * None of these limits is read inside this class; addOrReplace takes its limit as a parameter
	 * from the caller.
	 */
	static final int MAX_FAVORITES = 8;
	static final int MAX_FAVORITES_PRO = 20;

	/**
	 * Shared by all instances and opened once; nothing in this class closes it.
	 */
	private static SQLiteDatabase dataBase = null;
	private static final String DATABASE_NAME = "micro";
	private static final String FAVORITES_TABLE_V1 = "user_queries";
	private static final String FAVORITES_TABLE_V2 = "favorites";
	private static final String BUS_STOP_TABLE = "bus_stop";
	private static final String BUS_STOP_LOCATION_TABLE = "bus_stop_location";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, so a new schema
	 * step belongs both there and in onCreate.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Non-static inner class holding one bus_stop row plus its coordinates, which are null when no
	 * location row exists for the code.
	 */
	class RecentBusStopItem {
		private String code;
		private String name;
		private long lastDate;
		private int count;
		private float[] location;

		RecentBusStopItem(String code, String name, long lastDate, int count,
				float[] location) {
			this.code = code;
			this.name = name;
			this.lastDate = lastDate;
			this.count = count;
			this.location = location;
		}

		public String getCode() {
			return code;
		}

		int getCount() {
			return count;
		}

		long getLastDate() {
			return lastDate;
		}

		public float[] getLocation() {
			return location;
		}

		public String getName() {
			return name;
		}

		/**
		 * Changes only this in-memory copy; the stored count is raised by addOrUpdate.
		 */
		void increaseCount() {
			count++;
		}
	}

	private static class DataBaseHelper extends SQLiteOpenHelper {
		/**
		 * The composite key allows one row per service and stop pair, which is what lets INSERT OR
		 * REPLACE in addOrReplace overwrite an existing favorite.
		 */
		private static final String FAVORITES_TABLE_CREATE = ""
				+ "CREATE TABLE "
				+ FAVORITES_TABLE_V2
				+ "("
				+ "	service TEXT, "
				+ "	busstop TEXT,"
				+ "	nickname TEXT,"
				+ "	user_nickname TEXT,"
				+ "	distance_threshold INT DEFAULT -1,"
				+ "	PRIMARY KEY	("
				+ "		service,"
				+ "		busstop"
				+ "	)"
				+ ");";

		/**
		 * Recent stops are unique by code, so addOrUpdate finds at most one row to increment.
		 */
		private static final String BUS_STOP_TABLE_CREATE = ""
				+ "CREATE TABLE "
				+ BUS_STOP_TABLE
				+ "("
				+ "	code TEXT,"
				+ "	name TEXT,"
				+ "	lastdate INT,"
				+ "	count INT,"
				+ "	PRIMARY KEY	("
				+ "		code"
				+ "	)"
				+ ");";
		private static final String BUS_STOP_LOCATION_TABLE_CREATE = ""
				+ "CREATE TABLE " + BUS_STOP_LOCATION_TABLE + "("
				+ "	busstop TEXT,"
				+ "	latitude REAL,"
				+ "	longitude REAL,"
				+ "	PRIMARY KEY	("
				+ "		busstop"
				+ "	)"
				+ ");";

		DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(FAVORITES_TABLE_CREATE);
			db.execSQL(BUS_STOP_TABLE_CREATE);
			db.execSQL(BUS_STOP_LOCATION_TABLE_CREATE);
		}

		/**
		 * The checks are cumulative rather than exclusive, so an old install runs every later step
		 * in turn; from version 2, for example, it gets the location table, then user_nickname,
		 * then distance_threshold.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

			// Only a version 1 database still has the old favorites table name and lacks bus_stop.
			if (oldVersion == 1) {
				// porque se cambio el nombre de esta tabla en la version 2
				db.execSQL("ALTER TABLE " + FAVORITES_TABLE_V1 + " RENAME TO "
						+ FAVORITES_TABLE_V2);
				db.execSQL(BUS_STOP_TABLE_CREATE);
			}
			if (oldVersion <= 2) {
				db.execSQL(BUS_STOP_LOCATION_TABLE_CREATE);
			}
			if (oldVersion <= 3) {
				db.execSQL("ALTER TABLE " + FAVORITES_TABLE_V2 + " ADD COLUMN user_nickname TEXT");
			}
			if (oldVersion <= 4) {
				db.execSQL("ALTER TABLE " + FAVORITES_TABLE_V2 + " ADD COLUMN distance_threshold INT DEFAULT -1");
			}
		}
	}

	/**
	 * Only the first construction opens the database; later calls ignore their context. The log
	 * reports the file path and size on disk.
	 */
	public UserQueryDataBase(Context context) {
		if (dataBase == null) {

			DataBaseHelper dbHelper = new DataBaseHelper(context);
			dataBase = dbHelper.getWritableDatabase();
			
			File dbPath = context.getDatabasePath(DATABASE_NAME);
			Log.d("Micro", "UserQueryDataBase: got db file " + dbPath.getPath() + ", size: " +dbPath.length());
		}
	}


	/**
	 * The count covers every stored favorite, including one with the same key. With max 8 and 8
	 * rows stored, the call throws even when it would only replace an existing pair. A replace
	 * writes just three columns, so the new row falls back to a NULL user_nickname and a
	 * distance_threshold of -1.
	 */
	void addOrReplace(UserQuery query, int max) throws SQLiteFullException {

		String stmt = "INSERT OR REPLACE INTO " + FAVORITES_TABLE_V2
				+ " (service,busstop,nickname) VALUES (?,?,?)";
		Object[] stmtArgs = new Object[] { query.getService(),
				query.getBusStop(), query.getNickName() };

		SQLiteStatement sqLiteStatement = dataBase
				.compileStatement("SELECT COUNT(*) FROM " + FAVORITES_TABLE_V2);
		long count = sqLiteStatement.simpleQueryForLong();
		sqLiteStatement.close();

		if (count < max) {
			dataBase.execSQL(stmt, stmtArgs);
			return;
		}

		throw new SQLiteFullException("Demasiados favoritos: " + count);

	}

	/**
	 * Stamps the current time in milliseconds either way. A known code has its count raised and
	 * keeps its stored name, so a count of 3 becomes 4. An unknown code is inserted with count 1.
	 */
	void addOrUpdate(String busStopCode, String name) {

		ContentValues values = new ContentValues();
		long now = new Date().getTime();

		values.put("lastdate", now);

		String[] columns = new String[] { "count" };
		String[] args = new String[] { busStopCode };

		Cursor cursor = dataBase.query(BUS_STOP_TABLE, columns, "code=?", args,
				null, null, null);

		if (cursor.getCount() == 1) { // ya existe, actualizar count
			cursor.moveToFirst();
			int count = cursor.getInt(cursor.getColumnIndex("count"));
			values.put("count", (count + 1));
			dataBase.update(BUS_STOP_TABLE, values, "code=?", args);
		} else { // no existe, agregar nuevo
			values.put("code", busStopCode);
			values.put("name", name);
			values.put("count", 1);
			dataBase.insert(BUS_STOP_TABLE, null, values);
		}

		cursor.close();

	}

	/**
	 * Returns the number of rows removed, which the primary key limits to 0 or 1.
	 */
	int delete(UserQuery query) {
		String slct = "service=?" + " AND " + "busstop=?";
		String[] args = new String[] { query.getService(), query.getBusStop() };
		return dataBase.delete(FAVORITES_TABLE_V2, slct, args);
	}

	public void deleteAllBusStops() {
		dataBase.delete(BUS_STOP_TABLE, null, null);
	}

	/**
	 * True only when exactly one row matches; the primary key rules out more than one.
	 */
	boolean exists(UserQuery query) {

		String stmt = "select * from  "
				+ FAVORITES_TABLE_V2
				+ " where service=? AND busstop=?";

		String[] args = new String[] { query.getService(), query.getBusStop() };
		Cursor cursor = dataBase.rawQuery(stmt, args);

		boolean exists = cursor.getCount() == 1;

		cursor.close();

		return exists;
	}

	/**
	 * Parameters come as busstop then service, but the selection binds service first. Returns null
	 * when no favorite matches.
	 */
	public UserQuery get(String busstop, String service) {

		final String[] columns = new String[] { "service", "busstop",
				"nickname", "user_nickname", "distance_threshold" };

		String slct = "service=?" + " AND " + "busstop=?";
		String[] args = new String[] { service, busstop };

		Cursor cursor = dataBase.query(FAVORITES_TABLE_V2, columns, slct, args,
				null, null, null);

		UserQuery query = null;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			query = newQuery(cursor);
		}

		cursor.close();

		return query;
	}

	/**
	 * No ORDER BY is given, so the list follows the database's own row order. Each row also costs
	 * a location lookup in newQuery. An empty table leaves the cursor after last at once and
	 * yields an empty list.
	 */
	public ArrayList<UserQuery> getAll() {

		final String[] columns = new String[] { "service", "busstop",
				"nickname", "user_nickname", "distance_threshold" };

		ArrayList<UserQuery> list = new ArrayList<UserQuery>();

		Cursor cursor = dataBase.query(FAVORITES_TABLE_V2, columns, null, null,
				null, null, null);

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			list.add(newQuery(cursor));
			cursor.moveToNext();

		}

		cursor.close();

		return list;
	}

	/**
	 * Same loop as getAll. Each item gets its coordinates from a separate query, or null when none
	 * are stored.
	 */
	ArrayList<RecentBusStopItem> getAllBusStops() {

		final String[] columns = new String[] { "code", "name", "lastdate",
				"count" };

		ArrayList<RecentBusStopItem> list = new ArrayList<RecentBusStopItem>();

		Cursor cursor = dataBase.query(BUS_STOP_TABLE, columns, null, null,
				null, null, null);

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			String code = cursor.getString(cursor.getColumnIndex("code"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			long date = cursor.getLong(cursor.getColumnIndex("lastdate"));
			int count = cursor.getInt(cursor.getColumnIndex("count"));

			float[] location = getBusStopLocation(code);
			RecentBusStopItem item = new RecentBusStopItem(code, name, date,
					count, location);
			list.add(item);
			cursor.moveToNext();
		}

		cursor.close();

		return list;
	}
	/**
	 * Counts recent stops, not favorites.
	 */
	int getBusStopCount() {
		SQLiteStatement sqLiteStatement = dataBase
				.compileStatement("SELECT COUNT(*) FROM " + BUS_STOP_TABLE);
		long count = sqLiteStatement.simpleQueryForLong();
		sqLiteStatement.close();
		return (int) count;
	}

	/**
	 * Returns {latitude, longitude} for the code, or null when no row is stored.
	 */
	float[] getBusStopLocation(String busStopCode) {

		final String[] columns = new String[] { "latitude", "longitude" };

		String slct = "busstop=?";
		String[] args = new String[] { busStopCode };

		Cursor cursor = dataBase.query(BUS_STOP_LOCATION_TABLE, columns, slct,
				args, null, null, null);

		float[] location = null;

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			int latIndex = cursor.getColumnIndex("latitude");
			float lat = cursor.getFloat(latIndex);
			int lngIndex = cursor.getColumnIndex("longitude");
			float lng = cursor.getFloat(lngIndex);

			location = new float[] { lat, lng };
		}

		cursor.close();

		return location;
	}

	int getCount() {
		SQLiteStatement sqLiteStatement = dataBase
				.compileStatement("SELECT COUNT(*) FROM " + FAVORITES_TABLE_V2);
		long count = sqLiteStatement.simpleQueryForLong();
		sqLiteStatement.close();

		return (int) count;
	}

	/**
	 * Touches only the two user-set columns of an existing favorite; if no row matches the stop
	 * and service, nothing is written.
	 */
	void saveCustomData(UserQuery query) {
		ContentValues values = new ContentValues();

		// no nickname of the user's own is stored as NULL, not as the stop's name
		values.put("user_nickname", query.hasUserNickName() ? query.getNickName() : null);
		values.put("distance_threshold", query.getDistanceThreshold());

		String slct = "busstop=?" + " AND " + "service=?";
		String[] args = new String[] { query.getBusStop(), query.getService() };

		dataBase.update(FAVORITES_TABLE_V2, values, slct, args);
	}

	/**
	 * location must hold at least two elements, latitude first. Any earlier coordinates for the
	 * code are overwritten.
	 */
	void setBusStopLocation(String busStopCode, float[] location) {
		String stmt = "INSERT OR REPLACE INTO " + BUS_STOP_LOCATION_TABLE
				+ " (busstop,latitude,longitude) VALUES (?,?,?)";
		dataBase.execSQL(stmt, new Object[] { busStopCode, location[0],
				location[1] });

	}

	/**
	 * Rewrites the key columns and nickname of the row found by the old pair, so a favorite can
	 * move to another stop or service while keeping user_nickname and distance_threshold.
	 */
	public void update(UserQuery oldQuery, UserQuery newQuery) {
		ContentValues values = new ContentValues();

		values.put("service", newQuery.getService());
		values.put("busstop", newQuery.getBusStop());
		values.put("nickname", newQuery.getNickName());

		String slct = "service=?" + " AND " + "busstop=?";
		String[] args = new String[] { oldQuery.getService(), oldQuery.getBusStop() };

		dataBase.update(FAVORITES_TABLE_V2, values, slct, args);
	}

	/**
	 * Renames the stop in every favorite that uses it, whatever the service, and in its
	 * recent-stop row.
	 */
	void updateBusStopName(String busStopCode, String name) {

		ContentValues values = new ContentValues();
		values.put("nickname", name);
		String slct = "busstop=?";
		String[] args = new String[] { busStopCode };
		dataBase.update(FAVORITES_TABLE_V2, values, slct, args);

		values = new ContentValues();
		values.put("name", name);
		slct = "code=?";
		args = new String[] { busStopCode };
		dataBase.update(BUS_STOP_TABLE, values, slct, args);

	}


	/**
	 * Expects the cursor on a row that includes all five favorite columns. Each result is marked
	 * as a favorite and carries coordinates from the location table, or null when none are stored.
	 */
	private UserQuery newQuery(Cursor cursor) {

		String serviceName = cursor.getString(cursor.getColumnIndex("service"));
		String busStopCode = cursor.getString(cursor.getColumnIndex("busstop"));

		String queryName = cursor
				.getString(cursor.getColumnIndex("nickname"));

		String userNickName = cursor
				.getString(cursor.getColumnIndex("user_nickname"));

		int distanceThreshold = cursor.getInt(cursor
				.getColumnIndex("distance_threshold"));
		
		UserQuery query = new UserQuery(serviceName, busStopCode, queryName,
				Micro.QueryMode.FAVORITES, true);

		float[] location = getBusStopLocation(busStopCode);
		query.setLocation(location);

		query.setUserNickName(userNickName);
		query.setDistanceThreshold(distanceThreshold);
		
		return query;

	}
	/**
	 * Removes only the recent-stop row; favorites and stored coordinates for the code stay.
	 */
	void delete(String code) {
		String slct = "code=?";
		String[] args = new String[] { code };
		dataBase.delete(BUS_STOP_TABLE, slct, args);

	}

}
