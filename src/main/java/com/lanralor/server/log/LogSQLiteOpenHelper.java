/*
 * Declares the gdlog_db database at version 1 with a single logInfo table that holds queued log
 * records.
 */
package com.lanralor.server.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogSQLiteOpenHelper extends SQLiteOpenHelper {

	/** 数据库名称 */
	public static final String DB_NAME = "gdlog_db";
	/** 表名称 */
	public static final String TABLE_NAME = "logInfo";
	/** 数据库版本号 */
	public static final int VERSION = 1;

	public LogSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order _id, guid, data is what the index reads in LogLocalDatabaseHelper rely
		// on, column 1 for guid and column 2 for data.
		db.execSQL("CREATE TABLE IF NOT EXISTS logInfo ( _id integer primary key autoincrement, guid varchar(255), data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading only creates the table if it is missing, so any existing rows are kept.
		db.execSQL("CREATE TABLE IF NOT EXISTS logInfo ( _id integer primary key autoincrement, guid varchar(255), data TEXT)");
	}
}
