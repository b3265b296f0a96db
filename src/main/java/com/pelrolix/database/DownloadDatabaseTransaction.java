/*
 * Records one finished download as a row in the history table through the shared database helper.
 * The id and time columns are left out, so SQLite fills them from their column defaults.
 */
package com.pelrolix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelrolix.database.DownloadTable.TableDownloadHistory;

public class DownloadDatabaseTransaction {
	public final static void insertDataInLoadHistory(Context context, String urlParams, String localDir, int contentType,
			String size, String description) {
		// The first call to getWritableDatabase creates the table through
		// DownloadDatabase.onCreate if the database file does not exist yet.
		SQLiteDatabase database = DownloadDatabase.getInstall(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TableDownloadHistory.URLPARAMS, urlParams);
		values.put(TableDownloadHistory.LOCAL_DIR, localDir);
		values.put(TableDownloadHistory.CONTENT_TYPE, contentType);
		values.put(TableDownloadHistory.DESCRIPTION, description);
		values.put(TableDownloadHistory.SIZE, size);
		database.insert(TableDownloadHistory.TABLE_NAME, null, values);
	}
}
