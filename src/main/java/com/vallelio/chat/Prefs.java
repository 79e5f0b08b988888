package com.vallelio.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The logged-in session (token, username, uid, vip, role, badge), kept in SharedPreferences.
 */
public class Prefs {

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** Stores the server's answer to a login or a registration. */
    public static void saveLogin(Context ctx, JSONObject d) {
        sp(ctx).edit()
            .putString("token", d.optString("token"))
            .putString("username", d.optString("username"))
            .putString("uid", d.optString("uid"))
            .putInt("vip", d.optInt("vip", 0))
            .putInt("role", d.optInt("role", 0))
            .putInt("badge", d.optInt("badge", 0))
            .apply();
    }

    /** null when nobody is logged in. */
    public static String getToken(Context ctx) { return sp(ctx).getString("token", null); }
    public static String getUsername(Context ctx) { return sp(ctx).getString("username", ""); }
    public static String getUid(Context ctx) { return sp(ctx).getString("uid", ""); }
    public static int getVip(Context ctx) { return sp(ctx).getInt("vip", 0); }
    /** Role 1 is an administrator. */
    public static boolean getRole(Context ctx) { return sp(ctx).getInt("role", 0) == 1; }
    public static int getBadge(Context ctx) { return sp(ctx).getInt("badge", 0); }
    public static void setBadge(Context ctx, int badge) { sp(ctx).edit().putInt("badge", badge).apply(); }

    public static void clear(Context ctx) { sp(ctx).edit().clear().apply(); }
}
