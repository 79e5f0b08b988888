/*
 * Shows the online users, fetched once when the screen opens; tapping one opens a DMActivity chat
 * with that username. load runs ApiClient.getOnline on a new thread, builds a fresh list there and
 * posts it to the main thread, where users is replaced and the empty tip updated. The adapter owns
 * its own avatar memory cache and in-flight set. Each row shows a fixed-color initial until
 * tryLoad supplies a picture from disk or from a download.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class UserListActivity extends Activity {

    private ListView listView;
    private TextView emptyTip;
    private UserAdapter adapter;
    /**
     * Replaced only on the main thread, inside load's posted runnable; the adapter and the click
     * listener read it by position.
     */
    private List<OnlineUser> users = new ArrayList<>();
    private Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set false in onDestroy. load's thread checks it only once, before its request, so a request
     * already sent still posts its result.
     */
    private volatile boolean running = true;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_user_list);
        EdgeToEdge.apply(this);

        listView = findViewById(R.id.user_list);
        emptyTip = findViewById(R.id.empty_tip);

        findViewById(R.id.btn_back).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        adapter = new UserAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The clicked row's user is taken by position, and its username is passed as the
                // to_user extra.
                OnlineUser u = users.get(position);
                Intent dm = new Intent(UserListActivity.this, DMActivity.class);
                dm.putExtra("to_user", u.username);
                startActivity(dm);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        load();
    }

    private void load() {
        final String token = Prefs.getToken(this);
        new Thread(new Runnable() {
            public void run() {
                if (!running) return;
                ApiClient.Result res = ApiClient.getOnline(token);
                // On a failed call nothing is posted, so the list and the empty tip keep whatever
                // they showed before.
                if (res.ok && res.data != null) {
                    // Built on the worker thread and handed over whole, so users itself is touched
                    // only on the main thread.
                    final List<OnlineUser> list = new ArrayList<>();
                    JSONArray arr = res.data.optJSONArray("users");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) {
                                OnlineUser u = new OnlineUser();
                                u.username = o.optString("username");
                                u.uid = o.optString("uid");
                                list.add(u);
                            }
                        }
                    }
                    ui.post(new Runnable() {
                        public void run() {
                            users.clear();
                            users.addAll(list);
                            adapter.notifyDataSetChanged();
                            // The tip appears only when the server returned an empty list.
                            emptyTip.setVisibility(users.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
    }

    private static class OnlineUser {
        String uid;
        String username;
    }

    private class UserAdapter extends BaseAdapter {
        /**
         * Per-adapter memory cache of circular avatars, keyed by username; it lives as long as
         * this adapter does.
         */
        private final Map<String, Bitmap> avatarCache = Collections.synchronizedMap(new HashMap<>());
        /**
         * Usernames with a download in flight, locked on the set itself.
         */
        private final Set<String> avatarLoading = new HashSet<>();

        @Override public int getCount() { return users.size(); }
        @Override public Object getItem(int pos) { return users.get(pos); }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_online_user, parent, false);
            OnlineUser u = users.get(pos);
            ImageView avatar = convertView.findViewById(R.id.item_avatar);
            TextView tvName = convertView.findViewById(R.id.item_name);
            TextView tvUid = convertView.findViewById(R.id.item_uid);

            tvName.setText(u.username);
            // A missing or empty uid leaves the field blank instead of being formatted.
            tvUid.setText(u.uid != null && !u.uid.isEmpty() ? LKText.lk(u.uid) : "");

            Bitmap a = avatarCache.get(u.username);
            if (a != null) {
                avatar.setImageBitmap(a);
            } else {
                // 默认首字母头像
                avatar.setImageBitmap(makeInitial(u.username));
                // The row view is passed in so a disk hit can be shown at once, without a list
                // refresh.
                tryLoad(u.username, avatar);
            }
            return convertView;
        }

        /**
         * A 144 px circle, always in 0xFF3A3A3C, with the first character of name ("?" for an
         * empty name) in white at 60 px.
         */
        private Bitmap makeInitial(String name) {
            String init = name.isEmpty() ? "?" : name.substring(0, 1);
            int size = 144;
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xFF3A3A3C);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(60f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            textPaint.getTextBounds(init, 0, init.length(), bounds);
            // bounds.top is negative above the baseline, so subtracting the mean of top and bottom
            // moves the baseline down to center the glyph. With top -44 and bottom 0, it lands at
            // 72 + 22 = 94.
            canvas.drawText(init, size / 2f, size / 2f - (bounds.top + bounds.bottom) / 2, textPaint);
            return bmp;
        }

        private void tryLoad(final String name, final ImageView view) {
            // 先查本地缓存
            Bitmap cached = AvatarCache.load(UserListActivity.this, name);
            if (cached != null) {
                Bitmap circle = AvatarUtil.toCircle(cached);
                if (circle != null) {
                    avatarCache.put(name, circle);
                    // Setting the image directly is fine here because this runs synchronously
                    // inside getView, so view still belongs to this user's row.
                    view.setImageBitmap(circle);
                }
                // 检查是否需要刷新
                AvatarCache.checkAndRefresh(UserListActivity.this, name, new Runnable() {
                    public void run() {
                        // 头像更新了，重新加载显示
                        Bitmap fresh = AvatarCache.load(UserListActivity.this, name);
                        if (fresh != null) {
                            Bitmap c2 = AvatarUtil.toCircle(fresh);
                            if (c2 != null) {
                                avatarCache.put(name, c2);
                                // Posted through ui so notifyDataSetChanged runs on the main
                                // thread, whichever thread the callback came from.
                                ui.post(new Runnable() {
                                    public void run() {
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                });
                return;
            }
            // The check and the add happen under one lock, so only one download per name runs at a
            // time.
            synchronized (avatarLoading) {
                if (avatarLoading.contains(name)) return;
                avatarLoading.add(name);
            }
            new Thread(new Runnable() {
                public void run() {
                    String url = ApiClient.avatarUrl(name);
                    Bitmap orig = ApiClient.downloadBitmap(url);
                    // Released before the result is checked, so a failed download can be tried
                    // again on a later bind.
                    synchronized (avatarLoading) { avatarLoading.remove(name); }
                    if (orig != null) {
                        // The uncropped original goes to disk, and the circle is cut afresh from
                        // it.
                        AvatarCache.save(UserListActivity.this, name, orig);
                        // 转为圆形后刷新列表
                        Bitmap circleAvatar = AvatarUtil.toCircle(orig);
                        if (circleAvatar != null) {
                            avatarCache.put(name, circleAvatar);
                            // The bitmap is not set on view directly, because by now the row may
                            // have been recycled for another user; the list refresh makes getView
                            // read avatarCache instead.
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
    }
}
