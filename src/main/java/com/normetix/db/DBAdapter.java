/*
 * Stores SipProfile rows in one SQLite table whose columns mirror the profile's fields. A caller
 * builds the adapter, calls open before any query or save, and calls close afterwards. Every read
 * goes through query, which maps the columns by position into new profiles. saveAccount chooses
 * between insert and update from the profile's id, and writes a new row id back into the profile.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normetix.api.SipProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved accounts, in the app's SQLite database.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "com.normetix.db";
	private static final int DATABASE_VERSION = 1;
	private static final String ACCOUNTS_TABLE = "accounts";
	/**
	 * This order fixes the indexes that query reads, 0 for id through 9 for last_login, so the two
	 * must change together.
	 */
	private static final String[] ACCOUNT_COLUMNS = { "id", "display_name", "wizard", "acc_id",
			"username", "data", "auto_login", "save_pwd", "sip_encrypt", "last_login" };

	private final DatabaseHelper databaseHelper;
	/**
	 * Null until open; every read and write below uses it.
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " display_name TEXT, wizard TEXT, acc_id TEXT, username TEXT, data TEXT,"
					+ " auto_login INTEGER, save_pwd INTEGER, sip_encrypt INTEGER, last_login INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	public DBAdapter open() {
		db = databaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		databaseHelper.close();
	}

	public List<SipProfile> getAccountsOrderByLastLogin() {
		// Newest login comes first, and rows with the same last_login fall back to the higher id.
		// For example, two rows at last_login 0 with ids 3 and 5 give 5 before 3.
		return query(null, null, "last_login DESC, id DESC");
	}

	public SipProfile getAccount(long accountId) {
		List<SipProfile> accounts = query("id=?", new String[] { String.valueOf(accountId) }, null);
		return accounts.isEmpty() ? null : accounts.get(0);
	}

	public SipProfile getAccountByUsername(String username) {
		// Several rows may share a username; the most recent login among them wins, and the result
		// is null when none has that username.
		List<SipProfile> accounts = query("username=?", new String[] { username }, "last_login DESC");
		return accounts.isEmpty() ? null : accounts.get(0);
	}

	/**
	 * Inserts an unsaved account (id -1), giving it its new id, or updates a saved one.
	 */
	public long saveAccount(SipProfile account) {
		ContentValues values = new ContentValues();
		values.put("display_name", account.display_name);
		values.put("wizard", account.wizard);
		values.put("acc_id", account.acc_id);
		values.put("username", account.username);
		values.put("data", account.data);
		values.put("auto_login", account.auto_login);
		values.put("save_pwd", account.save_pwd);
		values.put("sip_encrypt", account.sip_encrypt);
		values.put("last_login", account.last_login);
		if (account.id == -1) {
			// SQLiteDatabase.insert gives -1 on failure, so the profile then stays unsaved and the
			// next save inserts again.
			account.id = db.insert(ACCOUNTS_TABLE, null, values);
		} else {
			// An id that matches no row updates nothing, and the id is still returned.
			db.update(ACCOUNTS_TABLE, values, "id=?", new String[] { String.valueOf(account.id) });
		}
		return account.id;
	}

	public boolean deleteAccount(long accountId) {
		// True only when a row with that id existed.
		return db.delete(ACCOUNTS_TABLE, "id=?", new String[] { String.valueOf(accountId) }) > 0;
	}

	private List<SipProfile> query(String selection, String[] args, String orderBy) {
		List<SipProfile> accounts = new ArrayList<SipProfile>();
		Cursor c = db.query(ACCOUNTS_TABLE, ACCOUNT_COLUMNS, selection, args, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				SipProfile account = new SipProfile();
				account.id = c.getLong(0);
				account.display_name = c.getString(1);
				account.wizard = c.getString(2);
				account.acc_id = c.getString(3);
				account.username = c.getString(4);
				account.data = c.getString(5);
				account.auto_login = c.getInt(6);
				account.save_pwd = c.getInt(7);
				account.sip_encrypt = c.getInt(8);
				account.last_login = c.getLong(9);
				accounts.add(account);
			}
		} finally {
			c.close();
		}
		return accounts;
	}
}
