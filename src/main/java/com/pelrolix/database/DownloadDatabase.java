/*
 * Opens the one SQLite database that keeps the download history and builds its single history
 * table on first use. Every caller of getInstall shares the same helper instance. onCreate builds
 * the table, and onUpgrade does nothing while VERSION stays at 1.
 */
package com.pelrolix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelrolix.database.DownloadTable.TableDownloadHistory;

public class DownloadDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "download_database";
	private static DownloadDatabase instance;
	private static final int VERSION = 1;

	private DownloadDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Synchronized so two threads calling at once cannot build two helpers. The first Context
	 * passed in is the one kept for as long as the instance lives.
	 */
	public synchronized static DownloadDatabase getInstall(Context context) {
		if (instance == null) {
			instance = new DownloadDatabase(context, DB_NAME, null, VERSION);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		createVersion1DB(database);

	}

	private void createVersion1DB(SQLiteDatabase db) {
		// The time column defaults to the current local date and time as text, so an insert that
		// leaves it out gets its timestamp from SQLite itself.
		String sql = "create table " + TableDownloadHistory.TABLE_NAME + " ("
				+ TableDownloadHistory.ID + " integer primary key autoincrement," + TableDownloadHistory.URLPARAMS
				+ " text," + TableDownloadHistory.LOCAL_DIR + " text," + TableDownloadHistory.CONTENT_TYPE
				+ " integer," + TableDownloadHistory.LOAD_TIME
				+ " text null default (datetime(CURRENT_TIMESTAMP,'localtime'))," + TableDownloadHistory.SIZE
				+ " text ," + TableDownloadHistory.DESCRIPTION + " text" + ");";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}
}
