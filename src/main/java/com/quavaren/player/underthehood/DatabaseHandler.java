/*
 * Stores word positions from publication pages in a SQLite table, one row per word with its
 * edition, page and a four-number rectangle. SQLiteOpenHelper calls onCreate on first open and
 * onUpgrade when DATABASE_VERSION rises. Both paths rebuild the text table empty.
 */
package com.quavaren.player.underthehood;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;
	
	// Database Name
	private static final String DATABASE_NAME = Constants.PACKAGE_ID;	
	
	// Table Name
	public static final String TABLE_TEXT = "text";
	
	// Text table Columns names
	private static final String TEXT_EDITION_ID = "editionId";
	private static final String TEXT_PAGE = "page";
	private static final String TEXT_WORD = "word";
	private static final String TEXT_X1 = "x1";
	private static final String TEXT_Y1 = "y1";
	private static final String TEXT_X2 = "x2";
	private static final String TEXT_Y2 = "y2";
	
	public DatabaseHandler(Context context) {
		// The database file takes its name from Constants.PACKAGE_ID, so each package id gets its
		// own file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String CREATE_TEXT_TABLE = "CREATE TABLE " + TABLE_TEXT + "(" + TEXT_EDITION_ID + " INTEGER," + TEXT_PAGE + " INTEGER," + TEXT_WORD + " TEXT," + TEXT_X1 + " INTEGER," + TEXT_Y1 + " INTEGER," + TEXT_X2 + " INTEGER," + TEXT_Y2 + " INTEGER" + ")";
		db.execSQL(CREATE_TEXT_TABLE);
		// The table has no primary key, so the same word can be stored twice. The index covers
		// edition, then word, then page.
		db.execSQL("CREATE INDEX IF NOT EXISTS textIndex ON " + TABLE_TEXT + "(" + TEXT_EDITION_ID + ", " + TEXT_WORD + ", " + TEXT_PAGE + ")");
		Log.d("DEBUG", "DB Path = " + db.getPath());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Raising DATABASE_VERSION lands here and deletes every stored word.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEXT);
		onCreate(db);
	}
	
	/**
	 * rect must hold at least four ints, read as x1, y1, x2, y2; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addText(int editionId, int pageNumber, String word, int[] rect) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(TEXT_EDITION_ID, editionId);
		values.put(TEXT_PAGE, pageNumber);
		values.put(TEXT_WORD, word);
		values.put(TEXT_X1, rect[0]);
		values.put(TEXT_Y1, rect[1]);
		values.put(TEXT_X2, rect[2]);
		values.put(TEXT_Y2, rect[3]);
		
		// The row id returned by insert, -1 on failure, is ignored. The database is closed after
		// every row.
		db.insert(TABLE_TEXT, null, values);
		db.close();
	}
	
	public void recreate(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		// The name is joined into the SQL as is; onCreate then always builds the text table and
		// its index.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}
	
	
	public int getTextCount() {
		// Reads every row just to count them; an empty table gives 0.
		String countQuery = "SELECT  * FROM " + TABLE_TEXT;
	    SQLiteDatabase db = getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery, null);
	    int count = cursor.getCount();
	    cursor.close();
	    return count;
	}
}
