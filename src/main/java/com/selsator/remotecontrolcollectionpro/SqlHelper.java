/*
 * Keeps two tables, servers and remotes, and maps their rows to Server and Remote objects and
 * back. Reads return whole lists. saveServers and saveRemotes replace a table's contents inside
 * one transaction, while insertServer and updateServer change single server rows. Dates are stored
 * as milliseconds and read back with new Date.
 */
package com.selsator.remotecontrolcollectionpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the servers and the remotes' usage. Each call opens the database through
 * getWritableDatabase, so a call after closeConnection opens it again.
 */
public class SqlHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "remotecontrol.db";
	private static final int DATABASE_VERSION = 1;

	public SqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters because the reads go by index: servers are 0 id, 1 ip, 2 name, 3
		// connections, 4 last_connection, and remotes are 0 name, 1 count, 2 last_used.
		db.execSQL("CREATE TABLE servers (id INTEGER PRIMARY KEY AUTOINCREMENT, ip TEXT, name TEXT, connections INTEGER, last_connection INTEGER)");
		db.execSQL("CREATE TABLE remotes (name TEXT, count INTEGER, last_used INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<Server> getServers() {
		ArrayList<Server> servers = new ArrayList<Server>();
		// Null columns select every column in table order, which the indexes below rely on; the
		// rows come sorted by id.
		Cursor cursor = getWritableDatabase().query("servers", null, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			Server server = new Server(cursor.getString(1), cursor.getString(2));
			server.id = cursor.getLong(0);
			server.connections = cursor.getInt(3);
			server.lastConnection = new Date(cursor.getLong(4));
			servers.add(server);
		}
		cursor.close();
		return servers;
	}

	public ArrayList<Remote> getRemotes() {
		ArrayList<Remote> remotes = new ArrayList<Remote>();
		// The remotes table has no id column, so the implicit rowid returns the rows in the order
		// saveRemotes inserted them.
		Cursor cursor = getWritableDatabase().query("remotes", null, null, null, null, null, "rowid");
		while (cursor.moveToNext()) {
			Remote remote = new Remote();
			remote.name = cursor.getString(0);
			remote.count = cursor.getInt(1);
			remote.lastUsed = new Date(cursor.getLong(2));
			remotes.add(remote);
		}
		cursor.close();
		return remotes;
	}

	// stores the eight remotes with count 0 in place of the stored ones
	public ArrayList<Remote> resetRemotes() {
		ArrayList<Remote> remotes = new ArrayList<Remote>();
		String[] names = { Remote.REMOTE_MOUSE, Remote.REMOTE_KEYBOARD, Remote.REMOTE_LIVE, Remote.REMOTE_SCROLLING,
				Remote.REMOTE_MEDIA, Remote.REMOTE_SLIDESHOW, Remote.REMOTE_SPEECH, Remote.REMOTE_SHORTCUTS };
		for (String name : names) {
			Remote remote = new Remote();
			remote.name = name;
			remotes.add(remote);
		}
		// The fresh list replaces every stored remote, and the same objects are returned, so
		// callers need not read them back.
		saveRemotes(remotes);
		return remotes;
	}

	// the stored list is replaced by the given one
	public void saveServers(List<Server> servers) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts share the transaction. If any step throws, endTransaction
			// runs without setTransactionSuccessful, everything rolls back and the old rows
			// remain.
			db.delete("servers", null, null);
			for (Server server : servers) {
				ContentValues values = serverValues(server);
				// A stored server keeps its id, and a server with id 0 gets a new AUTOINCREMENT id
				// larger than any used before. Example: ids 3 and 0 go in, and 3 and a fresh
				// higher id come out.
				if (server.id > 0) {
					values.put("id", server.id);
				}
				// insert returns the new row id, or -1 when the row was not written, and that
				// value becomes server.id.
				server.id = db.insert("servers", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void saveRemotes(List<Remote> remotes) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("remotes", null, null);
			for (Remote remote : remotes) {
				ContentValues values = new ContentValues();
				values.put("name", remote.name);
				values.put("count", remote.count);
				values.put("last_used", remote.lastUsed.getTime());
				db.insert("remotes", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public long insertServer(Server server) {
		// The returned row id is not written into server.id, so the caller has to keep it.
		return getWritableDatabase().insert("servers", null, serverValues(server));
	}

	public void updateServer(Server server) {
		// Rows are matched by id, so a server that was never stored (id 0) changes no row.
		getWritableDatabase().update("servers", serverValues(server), "id = ?", new String[] { String.valueOf(server.id) });
	}

	public void closeConnection() {
		close();
	}

	private ContentValues serverValues(Server server) {
		ContentValues values = new ContentValues();
		values.put("ip", server.ip);
		values.put("name", server.name);
		values.put("connections", server.connections);
		values.put("last_connection", server.lastConnection.getTime());
		return values;
	}
}
