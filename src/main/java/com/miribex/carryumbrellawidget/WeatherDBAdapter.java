/*
 * Stores forecast values in one SQLite table, one row per forecast date, forecast time, category
 * and grid point, and reads them back for display. A caller builds the adapter, calls open()
 * before any other method and close() when done. insertReplaceWeather upserts rows,
 * updateMinMaxTemp spreads two fixed-time values over a day, removeItem prunes older dates, and
 * the query methods return a cursor already on its first row or null when nothing matches. Dates
 * and times are text, so every range test is a string comparison.
 */
package com.miribex.carryumbrellawidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WeatherDBAdapter {
	public static final String KEY_ID = "_id";
	public static final String KEY_BASEDATE = "basedate";
	public static final String KEY_BASETIME = "basetime";
	public static final String KEY_FCSTDATE = "fcstdate";
	public static final String KEY_FCSTTIME = "fcsttime";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_FCSTVALUE = "fcstvalue";
	public static final String KEY_XPOS = "xpos";
	public static final String KEY_YPOS = "ypos";
	
	/**
	 * These indices follow the projection order of getFCSTItems(String, String, int, int); the
	 * other queries list columns in different orders, so the constants fit only that cursor.
	 */
	public static final int COL_BASEDATE = 0;
	public static final int COL_BASETIME = 1;
	public static final int COL_FCSTDATE = 2;
	public static final int COL_FCSTTIME = 3;
	public static final int COL_CATEGORY = 4;
	public static final int COL_FCSTVALUE = 5;
	public static final int COL_XPOS = 6;
	public static final int COL_YPOS = 7;
	
	private static final String DATABASE_NAME = "carryUmbrella.db";
	private static final String DATABASE_TABLE = "weatherItems";
	
	/**
	 * Raising this number makes onUpgrade drop the table, so every stored row is lost on that
	 * upgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private final Context context;
	private weatherDBOpenHelper dbHelper;
	private SQLiteDatabase db;
	
	public static class weatherDBOpenHelper extends SQLiteOpenHelper {
		/**
		 * fcstvalue is the only column that may be null; _id is assigned by SQLite and is the key
		 * INSERT OR REPLACE conflicts on.
		 */
		private static final String DATABASE_CREATE =
				"create table " + DATABASE_TABLE + " ( "
				+ KEY_ID + " integer primary key autoincrement, "
				+ KEY_BASEDATE + " text not null, "
				+ KEY_BASETIME + " text not null, "
				+ KEY_FCSTDATE + " text not null, "
				+ KEY_FCSTTIME + " text not null, "
				+ KEY_CATEGORY + " text not null, "
				+ KEY_FCSTVALUE + " real, "
				+ KEY_XPOS + " integer not null, "
				+ KEY_YPOS + " integer not null);";
		
		public weatherDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 기존 테이블은 삭제 후 새로 다시 만든다.
			Log.w("WeatherDBAdpater", "Upgrading from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data.");
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
			onCreate(db);	
		}
		
	}
	
	public WeatherDBAdapter(Context context) {
		this.context = context;
		dbHelper = new weatherDBOpenHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * db is set only by open(), so this must come after it.
	 */
	public void close() {
		db.close();
	}
	/**
	 * If the writable handle cannot be had, a read-only one is kept, and then only the query
	 * methods can succeed.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}
	
	/**
	 * Walks the array in order and stops at its end or at the first null element, returning how
	 * many items were written: five slots with a null at index 3 give 3. When no row matches, the
	 * subquery yields null and SQLite picks a new _id, so the same statement both inserts and
	 * replaces.
	 */
	public int insertReplaceWeather(WeatherItem []items) {
		int i = 0;
		String sqlStr = "";
		for(i=0 ; i < items.length && items[i] != null; i++) {
			// 같은 예보일시, 항목, 좌표의 행이 있으면 그 행의 _id 값을 그대로 넣어 교체한다.
			sqlStr = "INSERT OR REPLACE INTO " + DATABASE_TABLE +   
					" VALUES ( " +
					"(SELECT " + KEY_ID + " FROM " +  DATABASE_TABLE + 
							" WHERE " + KEY_FCSTDATE + " = ?" + 
							" AND " + KEY_FCSTTIME + " = ?" +
							" AND " + KEY_CATEGORY + "= ?" +  
							" AND " + KEY_XPOS + "=" + items[i].getNX() +
							" AND " + KEY_YPOS + "=" + items[i].getNY() + "), " +
					"?, ?, ?, ?, ?, " + items[i].getObsrValue() + ", " + items[i].getNX() + ", " + items[i].getNY() +
			" );";
			String fcstDate = String.valueOf(items[i].getFCSTDate());
			String fcstTime = String.valueOf(items[i].getFCSTTime());
			String category = String.valueOf(items[i].getCategory());
			// The bind values follow the placeholders: the first three feed the subquery, the next
			// five fill basedate, basetime, fcstdate, fcsttime and category; value and coordinates
			// are already in the text.
			db.execSQL(sqlStr, new Object[]{fcstDate, fcstTime, category,
					String.valueOf(items[i].getbaseDate()), String.valueOf(items[i].getbaseTime()),
					fcstDate, fcstTime, category});
		}
		return i;
	}
	
	/**
	 * For the given date and grid point, sets every TMN row to the value of the TMN row at '0600'
	 * and every TMX row to the TMX row at '1500'; if that source row is absent the subquery gives
	 * null and the rows become null. Returns false as soon as one update fails, and then the TMX
	 * update is not attempted.
	 */
	public boolean updateMinMaxTemp(String fcstDate, int x, int y) {
		String sqlStr = "UPDATE " + DATABASE_TABLE +
				" SET " + KEY_FCSTVALUE + " = (SELECT "+ KEY_FCSTVALUE + " FROM " + DATABASE_TABLE +
				" WHERE " + KEY_CATEGORY + " = 'TMN' AND " + KEY_FCSTDATE + " = '" + fcstDate + "' AND " + KEY_FCSTTIME + " = '0600'" +
				" AND " + KEY_XPOS + " = " + x + " AND " + KEY_YPOS + " = " + y + ")" +
				" WHERE " + KEY_CATEGORY + " = 'TMN' AND " + KEY_FCSTDATE + " = '" + fcstDate + "' AND " + KEY_XPOS + " = " + x + " AND " + KEY_YPOS + " = " + y;
		try {
			db.execSQL(sqlStr);
		} catch (SQLiteException e) {
			Log.d("DB", "UPDATE \ufffd\ufffd\ufffd\ufffd:"+sqlStr);
			return false;
		}
		sqlStr = "UPDATE " + DATABASE_TABLE +
		" SET " + KEY_FCSTVALUE + " = (SELECT "+ KEY_FCSTVALUE + " FROM " + DATABASE_TABLE +
		" WHERE " + KEY_CATEGORY + " = 'TMX' AND " + KEY_FCSTDATE + " = '" + fcstDate + "' AND " + KEY_FCSTTIME + " = '1500'" +
		" AND " + KEY_XPOS + " = " + x + " AND " + KEY_YPOS + " = " + y + ")" +
		" WHERE " + KEY_CATEGORY + " = 'TMX' AND " + KEY_FCSTDATE + " = '" + fcstDate + "' AND " + KEY_XPOS + " = " + x + " AND " + KEY_YPOS + " = " + y;
		try {
			db.execSQL(sqlStr);
		} catch (SQLiteException e) {
			Log.d("DB", "UPDATE \ufffd\ufffd\ufffd\ufffd:"+sqlStr);
			return false;
		}
		return true;
	}
	
	
	
	public boolean removeItem(String fcstDate, String fcstTime) {
		// Deletes every row whose fcstdate sorts before the given string, whatever its time; true
		// only if at least one row went. String order matches date order only for fixed-width
		// dates.
		return db.delete(DATABASE_TABLE, KEY_FCSTDATE+ "< '" + fcstDate + "'", null) > 0;
	}
	/**
	 * Returns null instead of an empty cursor.
	 */
	public Cursor getFCSTItems(String fcstDate, String fcstTime, int x, int y) {
		// Distinct rows of all categories for one exact date, time and grid point; the caller owns
		// the returned cursor and must close it.
		Cursor c = db.query(true, DATABASE_TABLE, new String[]{KEY_BASEDATE, KEY_BASETIME, KEY_FCSTDATE, KEY_FCSTTIME,
				KEY_CATEGORY, KEY_FCSTVALUE, KEY_XPOS, KEY_YPOS}, 
				KEY_FCSTDATE + " = '"+fcstDate + "' AND " +
				KEY_FCSTTIME + " = '"+fcstTime + "' AND " +
				KEY_XPOS + " = "+x + " AND " +
				KEY_YPOS + " = "+y, null, 
				null, null, null, null);
		// The count test short-circuits, so moveToFirst runs only on a non-empty cursor.
		if ((c.getCount() == 0) || !c.moveToFirst()) {
			Log.d("WeatherDBA", fcstDate+fcstTime +"[" + x + "," + y + "] : \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0378\ufffd \u00e3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
			c.close();
			return null;
		}
		return c;
	}
	
	/*
	 * 입력 일시 이후의 POP, PTY, T3H, SKY 예보 값을 일시, 항목 순으로 가져온다.
	 */
	public Cursor getFCSTPop(String fcstDate, String fcstTime, int x, int y) {
		// || binds tighter than >= and AND, so date and time are joined on both sides and compared
		// date first: with the same date, a row at '1200' passes for input time '0900'. Sorting by
		// date, time, category puts each slot's categories together as POP, PTY, SKY, T3H.
		Cursor c = db.query(true, DATABASE_TABLE, new String[]{KEY_FCSTDATE, KEY_FCSTTIME, KEY_CATEGORY, KEY_FCSTVALUE},
				KEY_FCSTDATE + " || " + KEY_FCSTTIME + " >= " + "'"+fcstDate + "'" + " || " + "'" + fcstTime + "' AND " +
				KEY_CATEGORY + " IN ('POP', 'PTY', 'T3H', 'SKY') "+ " AND " +
				KEY_XPOS + " = "+x + " AND " +
				KEY_YPOS + " = "+y, null, 
				null, null, KEY_FCSTDATE+","+KEY_FCSTTIME+","+KEY_CATEGORY, null);
		if ((c.getCount() == 0) || !c.moveToFirst()) {
			Log.d("WeatherDBA", fcstDate+fcstTime +"[" + x + "," + y + "] : \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \u022e\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0378\ufffd \u00e3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
			c.close();
			return null;
		}
		return c;
	}
	
	public Cursor getWeatherItems(String fcstDate, String fcstTime, int x, int y) {
		// Same date-and-time filter as getFCSTPop but for every category, ordered by date and time
		// only, with xpos and ypos as the first two columns.
		Cursor c = db.query(true, DATABASE_TABLE, new String[]{KEY_XPOS, KEY_YPOS, KEY_FCSTDATE, KEY_FCSTTIME, KEY_BASEDATE, KEY_BASETIME,
				KEY_CATEGORY, KEY_FCSTVALUE}, 
				KEY_FCSTDATE + " || " + KEY_FCSTTIME + " >= " + "'"+fcstDate + "'" + " || " + "'" + fcstTime + "' AND " +
				KEY_XPOS + " = "+x + " AND " +
				KEY_YPOS + " = "+y, null, 
				null, null, KEY_FCSTDATE+","+KEY_FCSTTIME, null);
		if ((c.getCount() == 0) || !c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}
	
	public Cursor getFCSTItems() {
		// Reads the whole table with no filter, sorted by grid point, then date, time and
		// category.
		Cursor c = db.query(true, DATABASE_TABLE, new String[]{KEY_XPOS, KEY_YPOS, KEY_FCSTDATE, KEY_FCSTTIME,
				KEY_CATEGORY, KEY_FCSTVALUE, KEY_BASEDATE, KEY_BASETIME}, 
				null, null, 
				null, null, KEY_XPOS+","+KEY_YPOS+","+KEY_FCSTDATE+","+KEY_FCSTTIME+","+KEY_CATEGORY, null);
		if ((c.getCount() == 0) || !c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}
	
     public Cursor getMinMax(String fcstDate, int x, int y) {
		// Gives one row per forecast date from the given date on, with columns fcstdate, min and
		// max of the T3H values at indices 0, 1 and 2. Only the date is compared, so all of the
		// given day is included; SQLite matches table names ignoring case, so weatheritems finds
		// weatherItems.
		String query = "SELECT fcstdate, min(fcstvalue), max(fcstvalue) from weatheritems where category = 'T3H' and fcstdate >= '" + fcstDate +
				"' and xpos = " + x + " and ypos = " + y + " group by fcstdate";
		Log.d("QUERY", query);
		Cursor c = db.rawQuery(query, null);
		if ((c.getCount() == 0) || !c.moveToFirst()) {
			Log.d("WeatherDBA", fcstDate+"[" + x + "," + y + "] : \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0378\ufffd \u00e3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
			c.close();
			return null;
		}
		return c;
	}
	
	public Cursor getMinMaxWithPTY(String fcstDate, int x, int y) {
		// A CASE without ELSE gives null for the other category and MIN/MAX skip nulls, so one
		// pass yields both results: T3H values 12, 18, 15 with PTY values 0 and 1 give minT 12,
		// maxT 18, maxPTY 1. A date with no PTY rows gets a null maxPTY.
		String query = "SELECT fcstdate, MIN(CASE WHEN category = 'T3H' THEN fcstvalue END) minT, MAX(CASE WHEN category = 'T3H' THEN fcstvalue END) maxT, " +
				"MAX(CASE WHEN category = 'PTY' THEN fcstvalue END) maxPTY from weatheritems where category in ('T3H', 'PTY') and fcstdate >= '" + fcstDate +
				"' and xpos = " + x + " and ypos = " + y + " group by fcstdate";
		Log.d("QUERY", query);
		Cursor c = db.rawQuery(query, null);
		if ((c.getCount() == 0) || !c.moveToFirst()) {
			Log.d("WeatherDBA", fcstDate+"[" + x + "," + y + "] : \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0378\ufffd \u00e3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
			c.close();
			return null;
		}
		return c;
	}
}
