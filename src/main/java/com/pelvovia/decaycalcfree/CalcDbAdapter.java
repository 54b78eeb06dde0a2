package com.pelvovia.decaycalcfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the SQLite database that holds the isotope and log tables. mDb is set only in open(), so
 * open() must run before any query, insert, update or delete.
 */
public class CalcDbAdapter {

	// Define table names and columns for isotope and log tables
	private static final String ISOTOPE_TABLE = "isotope";
	private static final String LOG_TABLE = "log";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_element = "element";
	public static final String KEY_name = "name";
	public static final String KEY_halflife = "halflife";
	public static final String KEY_unit = "unit";
	public static final String KEY_weight = "weight";
	public static final String KEY_entry = "entry";
	public static final String KEY_entryDate = "entrydate";

	// Define database fields and version
	private static final String DATABASE_NAME = "Decaycalc";
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static CalcDbAdapter instance;
	
	/**
	 * Lazily builds one shared adapter on the context from DecaycalcFree.getContext(). It is
	 * synchronized so two first calls cannot create two instances. It does not open the database.
	 */
	public static synchronized CalcDbAdapter getInstance(){
		if(instance == null){
			instance = new CalcDbAdapter(DecaycalcFree.getContext());
		}
		return instance;
	}

	public CalcDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * getWritableDatabase runs DatabaseHelper.onCreate the first time the database file does not
	 * exist yet, which creates and seeds the tables.
	 */
	public CalcDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDb.close();
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, for example when a not-null column gets
	 * null.
	 */
	public long createIsotope(String weight, String element, String name,
			Double halflife, String unit) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_weight, weight);
		initialValues.put(KEY_element, element);
		initialValues.put(KEY_name, name);
		initialValues.put(KEY_halflife, halflife);
		initialValues.put(KEY_unit, unit);

		return mDb.insert(ISOTOPE_TABLE, null, initialValues);
	}

	/**
	 * Create a new isotope using the name, halflife and unit provided. If the
	 * isotope is successfully created return the new rowId for that isotope,
	 * otherwise return a -1 to indicate failure.
	 */
	private static long createIsotope(SQLiteDatabase db, String weight,
			String element, String name, Double halflife, String unit) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_weight, weight);
		initialValues.put(KEY_element, element);
		initialValues.put(KEY_name, name);
		initialValues.put(KEY_halflife, halflife);
		initialValues.put(KEY_unit, unit);

		return db.insert(ISOTOPE_TABLE, null, initialValues);
	}

	/**
	 * Delete the isotope with the given rowId
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteIsotope(long rowId) {
		// rowId is a long, so joining it into the where clause needs no quoting or binding.
		return mDb.delete(ISOTOPE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all isotopes in the database ordered_by
	 * set column
	 * 
	 * @return Cursor over all isotopes
	 */
	public Cursor fetchAllIsotopes(String orderBy) {

		// orderBy goes straight into ORDER BY, so it must be a column name such as KEY_name. Null
		// leaves the order to SQLite.
		return mDb.query(ISOTOPE_TABLE, new String[] { KEY_ROWID, KEY_weight,
				KEY_element, KEY_name, KEY_halflife, KEY_unit }, null, null, null,
				null, orderBy);
	}

	/**
	 * Return a Cursor positioned at the isotope that matches the given rowId
	 * 
	 * @param rowId
	 *            id of isotope to retrieve
	 * @return Cursor positioned to matching isotope, if found
	 * @throws SQLException
	 *             if isotope could not be found/retrieved
	 */
	public Cursor fetchIsotope(long rowId) throws SQLException {

		// If no row matches, the cursor is empty and moveToFirst returns false. Reading a column
		// then throws, and the getIsotope* helpers turn that into "" or -1.
		Cursor mCursor =

		mDb.query(true, ISOTOPE_TABLE, new String[] { KEY_ROWID, KEY_name,
				KEY_halflife, KEY_unit, KEY_weight, KEY_element }, KEY_ROWID + "="
				+ rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public Cursor fetchIsotope(String name) throws SQLException {

		Cursor mCursor =

		mDb.query(true, ISOTOPE_TABLE, new String[] { KEY_ROWID, KEY_weight,
				KEY_element, KEY_name, KEY_halflife, KEY_unit },
				KEY_name + "=?", name == null ? null : new String[] { name },
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	@Override
	protected void finalize() throws Throwable {
		this.mDb.close();
		super.finalize();
	}

	/**
	 * Update the isotope using the details provided. The isotope to be updated
	 * is specified using the rowId, and it is altered to use the values passed
	 * in
	 */
	public boolean updateIsotope(long rowId, String weight, String element,
			String name, Double halflife, String unit) {
		ContentValues args = new ContentValues();
		args.put(KEY_weight, weight);
		args.put(KEY_element, element);
		args.put(KEY_name, name);
		args.put(KEY_halflife, halflife);
		args.put(KEY_unit, unit);

		return mDb.update(ISOTOPE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Retrieves the name of the isotope selected
	 */
	public String getIsotopeName(long rowid) {
		// Stays "" when the row is missing or any read fails.
		String result = "";
		try (Cursor c = fetchIsotope(rowid)) {
			int colNo = c.getColumnIndexOrThrow(KEY_name);
			result = c.getString(colNo);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Retrieves the weight of the isotope selected
	 */
	public String getIsotopeWeight(long rowid) {
		String result = "";
		try (Cursor c = fetchIsotope(rowid)) {
			int colNo = c.getColumnIndexOrThrow(KEY_weight);
			result = c.getString(colNo);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Retrieves the element code for the isotope selected
	 */
	public String getIsotopeElement(long rowid) {
		String result = "";
		try (Cursor c = fetchIsotope(rowid)) {
			int colNo = c.getColumnIndexOrThrow(KEY_element);
			result = c.getString(colNo);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Retrieves the half_life in milliseconds of the isotope selected
	 */
	public long getHalfLife(long rowid) {
		// Stays -1 when the row is missing, the unit is empty, or any read throws.
		long result = -1;
		try (Cursor c = fetchIsotope(rowid)) {
			int colNo = c.getColumnIndexOrThrow(KEY_halflife);
			Double halflife = c.getDouble(colNo);
			colNo = c.getColumnIndexOrThrow(KEY_unit);
			char unit = c.getString(colNo).charAt(0);
			// Unit codes are matched case-sensitively. A code other than D, H, M, S or Y leaves
			// the stored value unchanged, so it is taken as milliseconds.
			switch (unit) {
			case 'D':
				// 24*60*60*1000 = 86,400,000 fits in an int. Example: 8.02 D becomes 692,928,000
				// ms.
				halflife *= 24 * 60 * 60 * 1000;
				break;
			case 'H':
				halflife *= 60 * 60 * 1000;
				break;
			case 'M':
				halflife *= 60 * 1000;
				break;
			case 'S':
				halflife *= 1000;
				break;
			case 'Y':
				// 365.25 days per year averages in leap days. Example: 30.17 Y is 30.17 *
				// 31,557,600,000, which gives 952,092,792,000 ms.
				halflife *= 365.25 * 24 * 60 * 60 * 1000;
				break;
			}
			// Rounds to the nearest whole millisecond.
			result = Math.round(halflife);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns a count of the number of isotopes in the database.
	 */
	public int IsotopeCount() {
		Cursor mCursor = mDb.query(ISOTOPE_TABLE, new String[] { KEY_ROWID }, null, null,
				null, null, null);
		int count = mCursor.getCount();
		mCursor.close();
		return count;
	}

	/**
	 * Returns true if there are no rows in the isotope table.
	 */
	public boolean IsotopeIsEmpty() {
		Cursor mCursor = mDb.query(ISOTOPE_TABLE, new String[] { KEY_ROWID }, null,
				null, null, null, null);
		boolean empty = mCursor.getCount() == 0;
		mCursor.close();
		return empty;
	}

	/**
	 * Create a new log using the entry and date_time provided. If the log is
	 * successfully created return the new rowId for that log, otherwise return
	 * a -1 to indicate failure.
	 */
	public long createLog(String entry, String entrydate) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_entry, entry);
		initialValues.put(KEY_entryDate, entrydate);

		return mDb.insert(LOG_TABLE, null, initialValues);
	}

	/**
	 * Delete the log with the given rowId
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteLog(long rowId) {
		return mDb.delete(LOG_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete all logs
	 * 
	 * @return number of rows deleted
	 */
	public int deleteAllLogs() {
		// A where clause of "1" matches every row, and it makes delete return the number of rows
		// removed.
		return mDb.delete(LOG_TABLE, "1", null);
	}

	/**
	 * Return a Cursor over the list of all logs in the database
	 * 
	 * @return Cursor over all logs
	 */
	public Cursor fetchAllLogs() {

		// Ordered by _id. Autoincrement ids only grow, so the oldest entry comes first.
		return mDb.query(LOG_TABLE, new String[] { KEY_ROWID, KEY_entry,
				KEY_entryDate }, null, null, null, null, KEY_ROWID);
	}

	/**
	 * Update the log using the details provided. The log to be updated is
	 * specified using the rowId, and it is altered to use the values passed in
	 */
	public boolean updateLog(long rowId, String entry, String entrydate) {
		ContentValues args = new ContentValues();
		args.put(KEY_entry, entry);
		args.put(KEY_entryDate, entrydate);

		return mDb.update(LOG_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Returns true if there are no rows in the log table.
	 */
	public boolean logIsEmpty() {
		Cursor mCursor = mDb.query(LOG_TABLE, new String[] { KEY_ROWID }, null, null,
				null, null, null);
		boolean empty = mCursor.getCount() == 0;
		mCursor.close();
		return empty;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION triggers onUpgrade below, which leaves existing tables as
			// they are.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// Database creation sql statement
		private static final String ISOTOPE_CREATE = "create table " + ISOTOPE_TABLE
				+ " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_weight
				+ " text not null, " + KEY_element + " text not null, " + KEY_name
				+ " text not null, " + KEY_halflife + " float not null, " + KEY_unit
				+ " text not null" + ");";

		private static final String LOG_CREATE = "create table " + LOG_TABLE + " ("
				+ KEY_ROWID + " integer primary key autoincrement, " + KEY_entry
				+ " text not null, " + KEY_entryDate + " text not null);";

		// Method is called during creation of the database
		@Override
		public void onCreate(SQLiteDatabase database) {
			// The isotope table must exist before the seed rows go in. onCreate runs only when the
			// database file is first created, so edits to this list reach new installs only.
			database.execSQL(ISOTOPE_CREATE);
			// Units are single letters read by getHalfLife: Y years, D days, H hours, M minutes, S
			// seconds.
			CalcDbAdapter.createIsotope(database, "137", "Cs", "Cesium 137", 30.17,
					"Y");
			CalcDbAdapter.createIsotope(database, "60", "Co", "Cobolt 60", 1925.1, "D");
			CalcDbAdapter.createIsotope(database, "18", "F", "Fluorine 18", 109.77, "M");
			CalcDbAdapter.createIsotope(database, "67", "Ga", "Gallium 67", 3.26, "D");
			CalcDbAdapter.createIsotope(database, "111", "In", "Indium 111", 2.8, "D");
			CalcDbAdapter.createIsotope(database, "123", "I", "Iodine 123", 13.3, "H");
			CalcDbAdapter.createIsotope(database, "131", "I", "Iodine 131", 8.02, "D");
			CalcDbAdapter.createIsotope(database, "81m", "Kr", "Krypton 81m", 13.1, "S");
			CalcDbAdapter.createIsotope(database, "99", "Mo", "Molybdenum 99", 2.75,
					"D");
			CalcDbAdapter.createIsotope(database, "82", "Rb", "Rubidium 82", 75.0, "S");
			CalcDbAdapter.createIsotope(database, "99m", "Tc", "Technetium 99m", 6.01,
					"H");
			CalcDbAdapter.createIsotope(database, "201", "Tl", "Thallium 201", 3.04,
					"D");
			CalcDbAdapter.createIsotope(database, "133", "Xe", "Xenon 133", 5.245, "D");
			CalcDbAdapter.createIsotope(database, "90", "Y", "Yttrium 90", 2.67, "D");
			database.execSQL(LOG_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Method is called during an upgrade of the database, e.g. if you
			// increase the database version
		}
	}

}
