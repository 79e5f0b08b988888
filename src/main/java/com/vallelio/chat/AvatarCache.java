package com.vallelio.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/**
 * Avatars on disk, one PNG per username under files/avatars.
 */
public class AvatarCache {

    private static File file(Context ctx, String name) {
        File dir = new File(ctx.getFilesDir(), "avatars");
        dir.mkdirs();
        try {
            return new File(dir, URLEncoder.encode(name, "UTF-8") + ".png");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored avatar, or null when there is none. */
    public static Bitmap load(Context ctx, String name) {
        File f = file(ctx, name);
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /** Stores bmp as the user's avatar. A null bmp stores nothing. */
    public static void save(Context ctx, String name, Bitmap bmp) {
        if (bmp == null) return;
        try {
            FileOutputStream out = new FileOutputStream(file(ctx, name));
            // PNG is lossless, so the stored copy compares equal to the bitmap it was made from.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {}
    }

    /**
     * Fetches the server's current avatar in the background. Only when it differs from the stored
     * one is it stored and onChanged run on the main thread.
     */
    public static void checkAndRefresh(final Context ctx, final String name, final Runnable onChanged) {
        new Thread(new Runnable() {
            @Override public void run() {
                Bitmap fresh = ApiClient.downloadBitmap(ApiClient.avatarUrl(name));
                Bitmap stored = load(ctx, name);
                if (fresh == null || (stored != null && fresh.sameAs(stored))) return;
                save(ctx, name, fresh);
                new Handler(Looper.getMainLooper()).post(onChanged);
            }
        }).start();
    }
}
