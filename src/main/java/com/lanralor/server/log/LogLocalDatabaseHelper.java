/*
 * Stores queued log records in the logInfo table as guid and data pairs: insert adds a row,
 * query() returns the data of the first row the cursor yields, query(data) maps a data string back
 * to its guid, and the two deletes remove one guid or every row. Each method opens and closes the
 * database itself; the write methods return 1, or 0 after an SQLException.
 */
package com.lanralor.server.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class LogLocalDatabaseHelper {
	public final static String DB_KEY_GUID = "guid";
	public final static String DB_KEY_DATA = "data";
	private LogSQLiteOpenHelper sqlite;

	public LogLocalDatabaseHelper(Context context) {
		sqlite = new LogSQLiteOpenHelper(context);
	}

	/*
	 * 插入数据
	 */
	public int insert(String guid, String data) {
		// Each write runs in its own transaction; endTransaction commits only if
		// setTransactionSuccessful was reached, and the finally block still runs when 0 is
		// returned.
		SQLiteDatabase db = sqlite.getReadableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(DB_KEY_GUID, guid);
			values.put(DB_KEY_DATA, data);
			db.insert(LogSQLiteOpenHelper.TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			db.endTransaction();
			db.close();
		}
		return 1;
	}

	/*
	 * 删除数据
	 */
	public int delete(String guid) {
		SQLiteDatabase db = sqlite.getReadableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from logInfo where guid = ?",
					new Object[] { guid });
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			db.endTransaction();
			db.close();
		}
		return 1;
	}

	// 全部删除
	public int delete() {
		SQLiteDatabase db = sqlite.getReadableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from logInfo");
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			db.endTransaction();
			db.close();
		}
		return 1;
	}

	/*
	 * 从数据库获取第一条日志数据
	 */
	public String query() {
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor c = db.rawQuery("select * from logInfo", null);
		// An empty table returns null, which GDLog treats as nothing left to send.
		if (c.getCount() == 0) {
			c.close();
			db.close();
			return null;
		}
		c.moveToFirst();
		// Column 2 is data, given the _id, guid, data layout.
		String str = c.getString(2);
		c.close();
		db.close();
		return str;
	}

	/*
	 * 根据data条件查询本地guid
	 */
	public String query(String data) {
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor c = db.rawQuery("select * from logInfo where data=?",
				new String[] { data });
		if (c.getCount() == 0) {
			c.close();
			db.close();
			return null;
		}
		c.moveToFirst();
		// Column 1 is guid.
		String str = c.getString(1);
		c.close();
		db.close();
		return str;
	}
}
