/*
 * Looks up users by name or ID as the user types and lists the matches, and tapping a row opens a
 * DMActivity chat with that username. Text changes are debounced through the main-thread handler
 * ui. doSearch then runs ApiClient.searchUsers on a new thread and posts the parsed result back,
 * so users and the hint change only on the main thread. Each row shows a drawn initial until
 * tryLoadAvatar finds a picture on disk or downloads one, keeps a circular copy in avatarCache and
 * refreshes the list.
 */
package com.vallelio.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Activity {

    private EditText etSearch;
    private ListView listView;
    private TextView tvHint;
    private UserAdapter adapter;
    /**
     * Backing list for UserAdapter, which reads it by position; doSearch clears and refills it
     * only on the main thread.
     */
    private List<User> users = new ArrayList<>();
    /**
     * Main-thread handler used both for the typing debounce and for posting background results and
     * list refreshes back to the UI.
     */
    private Handler ui = new Handler(Looper.getMainLooper());

    // 头像缓存
    private final Map<String, Bitmap> avatarCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Usernames whose avatar download is in flight, guarded by synchronizing on the set itself, so
     * a row rebound during a download starts no second thread.
     */
    private final Set<String> avatarLoading = new HashSet<>();

    /**
     * Palette for initial avatars; colorFor picks one entry per username, so the same name always
     * gets the same color.
     */
    private final int[] AVATAR_COLORS = {
        0xFF3A3A3C, 0xFF639D66, 0xFF8E8E93, 0xFF5A5A5E,
        0xFFAEAEB2, 0xFF48484A
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        EdgeToEdge.apply(this);

        etSearch = findViewById(R.id.et_search);
        listView = findViewById(R.id.list);
        tvHint = findViewById(R.id.tv_hint);

        findViewById(R.id.btn_back).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        adapter = new UserAdapter();
        listView.setAdapter(adapter);

        // 输入监听 - 带防抖
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(final Editable s) {
                // Passing null clears every pending callback and message on ui. That drops the
                // previous debounce, and also any queued search result or list refresh that has
                // not run yet.
                ui.removeCallbacksAndMessages(null);
                // The search fires 400 ms after the last edit; each further edit pushes it back,
                // so a burst of typing sends only the final text.
                ui.postDelayed(new Runnable() {
                    public void run() {
                        doSearch(s.toString().trim());
                    }
                }, 400);
            }
        });

        // 搜索按钮
        findViewById(R.id.btn_search).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // The button searches at once without waiting for the debounce.
                doSearch(etSearch.getText().toString().trim());
            }
        });
    }

    private void doSearch(final String query) {
        // An empty or all-space query (callers trim) makes no request: it empties the list and
        // shows the instructions hint again.
        if (query.isEmpty()) {
            users.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            tvHint.setText("输入用户名或 ID 搜索好友，点击进入私聊");
            tvHint.setVisibility(android.view.View.VISIBLE);
            return;
        }

        // The token is read here on the main thread and captured for the worker thread.
        final String token = Prefs.getToken(this);
        new Thread(new Runnable() {
            public void run() {
                // Blocking network call, so it runs off the main thread; the JSON is parsed later,
                // inside the posted runnable.
                final ApiClient.Result result = ApiClient.searchUsers(token, query);
                ui.post(new Runnable() {
                    public void run() {
                        // An answer for a query that is no longer in the box is dropped.
                        if (!query.equals(etSearch.getText().toString().trim())) return;
                        // Cleared before parsing, so a failed or empty response leaves no stale
                        // rows.
                        users.clear();
                        if (result.ok && result.data != null) {
                            JSONArray arr = result.data.optJSONArray("users");
                            if (arr != null) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject u = arr.optJSONObject(i);
                                    // Entries that are not JSON objects are skipped; missing
                                    // fields fall back to optString's empty string and a vip of 0.
                                    if (u != null) {
                                        User user = new User();
                                        user.username = u.optString("username");
                                        user.uid = u.optString("uid");
                                        user.vip = u.optInt("vip", 0);
                                        users.add(user);
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();

                        if (users.isEmpty()) {
                            // With no rows, the hint explains why: after a successful call it says
                            // no match, otherwise it shows the server's error text, or a generic
                            // failure message when there is none.
                            tvHint.setText(result.ok ? "没有找到该用户" : (result.error != null ? result.error : "搜索失败"));
                            tvHint.setVisibility(android.view.View.VISIBLE);
                        } else {
                            tvHint.setVisibility(android.view.View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Maps a name to a stable palette color by its hash. For example, "a" hashes to 97, and 97 % 6
     * is 1, giving 0xFF639D66. A null name gets the first color.
     */
    private int colorFor(String s) {
        if (s == null) return AVATAR_COLORS[0];
        return AVATAR_COLORS[Math.abs(s.hashCode()) % AVATAR_COLORS.length];
    }

    /**
     * Draws a 144x144 circle in the given color, with the first character of name ("?" for an
     * empty name) centered in white at 60 px.
     */
    private Bitmap makeInitialAvatar(String name, int color) {
        String init = name.isEmpty() ? "?" : name.substring(0, 1);
        int size = 144;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(60f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        textPaint.getTextBounds(init, 0, init.length(), bounds);
        // bounds is measured from the baseline with a negative top, so the baseline moves down by
        // half the glyph height to center it. With top -44 and bottom 0, the baseline lands at 72
        // + 22 = 94.
        canvas.drawText(init, size / 2f, size / 2f - (bounds.top + bounds.bottom) / 2, textPaint);
        return bmp;
    }

    private void tryLoadAvatar(final String name) {
        // Disk cache first. A hit fills avatarCache at once, and AvatarCache.checkAndRefresh
        // decides whether a newer picture exists; if so, the callback reloads it from disk and
        // redraws the list.
        Bitmap cached = AvatarCache.load(this, name);
        if (cached != null) {
            Bitmap circle = AvatarUtil.toCircle(cached);
            if (circle != null) avatarCache.put(name, circle);
            AvatarCache.checkAndRefresh(this, name, new Runnable() {
                public void run() {
                    Bitmap fresh = AvatarCache.load(SearchActivity.this, name);
                    if (fresh != null) {
                        Bitmap c2 = AvatarUtil.toCircle(fresh);
                        if (c2 != null) {
                            avatarCache.put(name, c2);
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            // A disk hit never starts a download.
            return;
        }
        // The check and the add happen under one lock, so two rows for the same name cannot both
        // start a download.
        synchronized (avatarLoading) {
            if (avatarLoading.contains(name)) return;
            avatarLoading.add(name);
        }
        new Thread(new Runnable() {
            public void run() {
                String url = ApiClient.avatarUrl(name);
                Bitmap orig = ApiClient.downloadBitmap(url);
                // The name is released whether or not the download worked, so a failed fetch is
                // tried again the next time that row is bound.
                synchronized (avatarLoading) { avatarLoading.remove(name); }
                if (orig != null) {
                    // The original goes to disk, not the circular copy; the circle is cut again on
                    // every load.
                    AvatarCache.save(SearchActivity.this, name, orig);
                    Bitmap circle = AvatarUtil.toCircle(orig);
                    if (circle != null) {
                        avatarCache.put(name, circle);
                        // notifyDataSetChanged must run on the main thread, so it is posted
                        // through ui; getView then finds the new bitmap in avatarCache.
                        ui.post(new Runnable() {
                            public void run() {
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * One search hit, as parsed from the users array of the response.
     */
    private static class User {
        String uid;
        String username;
        int vip;
    }

    private class UserAdapter extends BaseAdapter {
        @Override public int getCount() { return users.size(); }
        @Override public Object getItem(int pos) { return users.get(pos); }
        /**
         * Row ids are just positions, since the list is replaced as a whole on every search.
         */
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is rebound on each call.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_search_user, parent, false);
            final User user = users.get(pos);
            ImageView avatar = convertView.findViewById(R.id.item_avatar);
            TextView tvName = convertView.findViewById(R.id.item_name);
            TextView tvUid = convertView.findViewById(R.id.item_uid);

            Bitmap cached = avatarCache.get(user.username);
            if (cached != null) {
                avatar.setImageBitmap(cached);
            } else {
                // Without a cached circle, the row shows a drawn initial in the name's color and
                // starts a load; the list refresh after the load brings this row back through
                // getView.
                avatar.setImageBitmap(AvatarUtil.toCircle(makeInitialAvatar(user.username, colorFor(user.username))));
                tryLoadAvatar(user.username);
            }

            tvName.setText(user.username);
            tvUid.setText(LKText.lk(user.uid));

            // The listener is set on every bind, so a recycled row opens the user it now shows.
            convertView.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    Intent dm = new Intent(SearchActivity.this, DMActivity.class);
                    dm.putExtra("to_user", user.username);
                    startActivity(dm);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            return convertView;
        }
    }
}
