/*
 * Keeps the chat room's messages in a SQLite table, msgs, keyed by the server's id, so the room
 * can be drawn from disk and lastId gives the point to resume from. Each public method opens the
 * database, does one statement and closes it again, so no connection is held between calls and
 * each call pays for an open.
 */
package com.vallelio.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat room's messages on this device, in SQLite, keyed by the server's message id.
 */
public class MsgStore {

    /**
     * The CREATE TABLE IF NOT EXISTS runs on every open, so any method works on a first run. The
     * column order must match the SELECT in queryRecent, which reads its columns by position 0 to
     * 10.
     */
    private static SQLiteDatabase open(Context ctx) {
        SQLiteDatabase db = ctx.openOrCreateDatabase("msgs.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS msgs (id INTEGER PRIMARY KEY, username TEXT, content TEXT,"
                + " time INTEGER, uid TEXT, vip INTEGER, role INTEGER, badge INTEGER, mtype TEXT,"
                + " voice_url TEXT, duration INTEGER)");
        return db;
    }

    /** Stores m. A message whose id is stored already is kept once. */
    public static void insert(Context ctx, ChatActivity.Msg m) {
        ContentValues v = new ContentValues();
        v.put("id", m.id);
        v.put("username", m.username);
        v.put("content", m.content);
        v.put("time", m.time);
        v.put("uid", m.uid);
        v.put("vip", m.vip);
        v.put("role", m.role);
        v.put("badge", m.badge);
        v.put("mtype", m.mtype);
        v.put("voice_url", m.voiceUrl);
        v.put("duration", m.duration);
        SQLiteDatabase db = open(ctx);
        // With CONFLICT_IGNORE, a message that arrives twice keeps the fields of its first insert;
        // later copies change nothing.
        db.insertWithOnConflict("msgs", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
    }

    /** The n newest messages, oldest first. */
    public static List<ChatActivity.Msg> queryRecent(Context ctx, int n) {
        List<ChatActivity.Msg> out = new ArrayList<>();
        SQLiteDatabase db = open(ctx);
        Cursor c = db.rawQuery("SELECT id, username, content, time, uid, vip, role, badge, mtype, voice_url, duration"
                + " FROM msgs ORDER BY id DESC LIMIT ?", new String[]{String.valueOf(n)});
        while (c.moveToNext()) {
            ChatActivity.Msg m = new ChatActivity.Msg();
            m.id = c.getLong(0);
            m.username = c.getString(1);
            m.content = c.getString(2);
            m.time = c.getLong(3);
            m.uid = c.getString(4);
            m.vip = c.getInt(5);
            m.role = c.getInt(6);
            m.badge = c.getInt(7);
            m.mtype = c.getString(8);
            m.voiceUrl = c.getString(9);
            m.duration = c.getInt(10);
            out.add(m);
        }
        c.close();
        db.close();
        Collections.reverse(out);
        return out;
    }

    /** The highest stored id, 0 when the store is empty. */
    public static long lastId(Context ctx) {
        SQLiteDatabase db = open(ctx);
        Cursor c = db.rawQuery("SELECT MAX(id) FROM msgs", null);
        // On an empty table MAX still yields one row whose value is NULL, which getLong reads as
        // 0, so lastId is 0 then.
        long id = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        db.close();
        return id;
    }
}
