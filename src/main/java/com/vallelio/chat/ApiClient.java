package com.vallelio.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Calls to the chat server. Each blocks, so callers run them off the main thread. The server's
 * address is the system property chat.server, by default this machine's port 8080.
 */
public class ApiClient {

    /** ok is the server's verdict; error is its message, or null. */
    public static class Result {
        public boolean ok;
        public JSONObject data;
        public String error;
    }

    private static String base() {
        return System.getProperty("chat.server", "http://localhost:8080");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of a 200 answer, or null for any other status. */
    private static byte[] fetch(String address, String token, String type, byte[] body, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(timeoutMs);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            if (c.getResponseCode() != 200) return null;
            return readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    private static Result call(String path, String token, byte[] body, String type) {
        Result r = new Result();
        try {
            byte[] b = fetch(base() + path, token, type, body, 15000);
            if (b == null) {
                r.error = "服务器错误";
                return r;
            }
            r.data = new JSONObject(new String(b, "UTF-8"));
            r.ok = r.data.optBoolean("ok");
            r.error = r.data.optString("error", null);
        } catch (Exception e) {
            r.error = "网络连接失败";
        }
        return r;
    }

    private static Result get(String path, String token) {
        return call(path, token, null, null);
    }

    private static Result post(String path, String token, JSONObject body) {
        return call(path, token, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Answers token, username, uid, vip, role and badge. */
    public static Result login(String username, String password) {
        return post("/api/login", null, json("username", username, "password", password));
    }

    /** Creates the account and logs it in, with the same answer as login. */
    public static Result register(String username, String password) {
        return post("/api/register", null, json("username", username, "password", password));
    }

    /** Room messages after lastId, and the number of users online. */
    public static Result getMessages(String token, int lastId) {
        return get("/api/messages?after=" + lastId, token);
    }

    /** Direct messages between this user and toUser after lastId. */
    public static Result getMessages(String token, int lastId, String toUser) {
        return get("/api/messages?after=" + lastId + "&with=" + enc(toUser), token);
    }

    public static Result send(String token, String content) {
        return post("/api/send", token, json("content", content));
    }

    public static Result send(String token, String content, String toUser) {
        return post("/api/send", token, json("content", content, "to", toUser));
    }

    /** Sends a room message whose fields are those of json. */
    public static Result sendRaw(String token, String json) {
        try {
            return post("/api/send", token, new JSONObject(json));
        } catch (Exception e) {
            Result r = new Result();
            r.error = "发送失败";
            return r;
        }
    }

    /** Where the calling thread is in its event stream; -1 until its first call. */
    private static final ThreadLocal<Long> streamSeq = new ThreadLocal<Long>() {
        @Override protected Long initialValue() { return -1L; }
    };

    /**
     * The next event of this user's stream as JSON text, or null when none came within timeoutMs.
     * Each thread keeps its own place in the stream, so two loops each get every event.
     */
    public static String streamNext(String token, int timeoutMs) {
        try {
            byte[] b = fetch(base() + "/api/events?after=" + streamSeq.get() + "&timeout=" + timeoutMs,
                    token, null, null, timeoutMs + 5000);
            if (b == null) return null;
            String text = new String(b, "UTF-8");
            JSONObject o = new JSONObject(text);
            streamSeq.set(o.getLong("seq"));
            // An answer with no type only moves the place on: nothing happened.
            return o.has("type") ? text : null;
        } catch (Exception e) {
            // Nothing came. Waiting a while, as an unanswered stream would, keeps a caller's loop
            // from spinning while the server can't be reached.
            try { Thread.sleep(Math.min(timeoutMs, 1000)); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            return null;
        }
    }

    public static Result markChatRead(String token, int lastId) {
        return post("/api/read_chat", token, json("last_id", lastId));
    }

    /** Marks toUser's messages to this user read, and tells toUser so. */
    public static Result markRead(String token, String toUser) {
        return post("/api/read", token, json("user", toUser));
    }

    public static Result getAnnouncement(String token) {
        return get("/api/announcement", token);
    }

    public static Result getOnline(String token) {
        return get("/api/online", token);
    }

    /** Users whose name or uid contains q. */
    public static Result searchUsers(String token, String q) {
        return get("/api/search?q=" + enc(q), token);
    }

    /** Uploads the recording at path; the answer's url names the clip. */
    public static Result uploadVoice(String token, String path, int durMs) {
        byte[] clip;
        try {
            clip = readAll(new FileInputStream(path));
        } catch (IOException e) {
            Result r = new Result();
            r.error = "录音文件读取失败";
            return r;
        }
        return call("/api/voice?duration=" + durMs, token, clip, "audio/mp4");
    }

    /** The address to fetch a clip named by uploadVoice's url. */
    public static String voiceUrl(String url) {
        return url.startsWith("http") ? url : base() + url;
    }

    /** The bytes at address, or null when they can't be had. */
    public static byte[] downloadBytes(String address) {
        try {
            return fetch(address, null, null, null, 15000);
        } catch (IOException e) {
            return null;
        }
    }

    public static String avatarUrl(String username) {
        return base() + "/avatar/" + enc(username);
    }

    /** The image at address, or null when there is none. */
    public static Bitmap downloadBitmap(String address) {
        byte[] b = downloadBytes(address);
        return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static Result uploadAvatar(String token, String base64Jpeg) {
        return post("/api/avatar", token, json("image", base64Jpeg));
    }

    public static Result setBadge(String token, int badge) {
        return post("/api/badge", token, json("badge", badge));
    }
}
