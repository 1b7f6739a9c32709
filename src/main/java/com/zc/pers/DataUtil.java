/*
 * Stores personalization data in SQLite, one row per (tag, type), and stores the application-state
 * hex in the type-0 row. Callers must call open before any query or write, because db is only set
 * there. close releases the database through the helper. An insert replaces a row that has the
 * same key, while an update changes only a row that already exists.
 */
package com.zc.pers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 个人化数据表：每行为某应用类型（1~4）下一个 tag 的长度和值；应用状态保存在类型 0 的 default-app 行
 */
public class DataUtil {

	private static final String TABLE = "hce_data";
	private static final String DEFAULT_APP = "default-app";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DataUtil(Context context) {
		helper = new SQLiteOpenHelper(context, "hce.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// COLLATE NOCASE makes lookups for 5a and 5A hit the same row. The composite
				// primary key is what CONFLICT_REPLACE replaces on.
				db.execSQL("CREATE TABLE " + TABLE + " (tag TEXT COLLATE NOCASE, type INTEGER, length INTEGER,"
						+ " value TEXT, PRIMARY KEY (tag, type))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * @return {tag, length, value}，不存在时返回 null
	 */
	public Object[] get_value_by_tag(String tag, int type) {
		Cursor c = db.query(TABLE, new String[] { "tag", "length", "value" }, "tag = ? AND type = ?",
				new String[] { tag, String.valueOf(type) }, null, null, null);
		try {
			// The primary key allows at most one match. Length comes back as an Integer, so
			// callers cast res[1].
			return c.moveToFirst() ? new Object[] { c.getString(0), c.getInt(1), c.getString(2) } : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 插入一行，该类型下已有此 tag 时替换
	 */
	public void insert_table_by_type(String tag, int length, String value, int type) {
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("type", type);
		values.put("length", length);
		values.put("value", value);
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update_table_by_type(String tag, int length, String value, int type) {
		ContentValues values = new ContentValues();
		values.put("length", length);
		values.put("value", value);
		// A missing row stays missing, because db.update just changes zero rows.
		db.update(TABLE, values, "tag = ? AND type = ?", new String[] { tag, String.valueOf(type) });
	}

	/**
	 * append 为 true 时追加限制密钥记录及条数，否则替换原有记录
	 */
	public String update_limitKey_by_type(String tag, int count, String value, boolean append, int type) {
		Object[] old = get_value_by_tag(tag, type);
		if (append && old != null) {
			// For example, one stored record plus two appended ones gives a count of 3, with the
			// new records placed after the old text; DataManagerTest checks that 3 in the K001
			// row.
			count += (Integer) old[1];
			value = old[2] + value;
		}
		insert_table_by_type(tag, count, value, type);
		return "9000";
	}

	public void delete_table_by_type(int type) {
		db.delete(TABLE, "type = ?", new String[] { String.valueOf(type) });
	}

	/**
	 * @return 应用状态字节（十六进制），新库为 "00"
	 */
	public String get_default_app() {
		Object[] res = get_value_by_tag(DEFAULT_APP, 0);
		return (res == null) ? "00" : String.valueOf(res[2]);
	}

	public void update_default_app(String tag, int length, String value) {
		insert_table_by_type(tag, length, value, 0);
	}
}
