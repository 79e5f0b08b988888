/*
 * Shows a one-to-one chat with the user named by the "to_user" extra, keeping messages in an
 * in-memory list that an inner adapter renders. Messages arrive two ways: a loop that polls
 * ApiClient.getMessages every 3 seconds from lastId, and a loop that reads events from
 * ApiClient.streamNext. Both hand their results to the main thread. Sending shows a pending local
 * copy at once; that copy is removed on failure, and is replaced when the server's copy arrives by
 * either path. Both loops end once onDestroy clears the volatile running flag, and voice clips are
 * saved to app storage before one shared MediaPlayer plays them.
 */
package com.vallelio.chat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMActivity extends Activity {

    /**
     * One chat row. Positive ids come from the server and negative ids mark local placeholders.
     * pending stays true until the send call returns ok, read shows the peer has seen the message,
     * and mtype "voice" switches rendering to voiceUrl and duration.
     */
    private static class Msg {
        long id; String username; String content; long time; String uid; int vip; int role; int badge; boolean pending; String mtype, voiceUrl; int duration; boolean read;
    }

    private String toUser = "";
    private String me = "";
    /**
     * Every change to this list happens on the main thread, either directly or through
     * ui.post/runOnUiThread, so the adapter always reads it from the thread it changes on.
     */
    private List<Msg> msgs = new ArrayList<Msg>();
    /**
     * Highest server id seen so far; the poll asks only for messages after it, and both the poll
     * and the event stream raise it.
     */
    private int lastId = 0;
    private ListView listView; private EditText etInput; private MsgAdapter adapter;
    /**
     * Worker threads post here to touch views, msgs and the adapter on the main thread.
     */
    private Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one player; playLocalVoice replaces it and onDestroy releases it.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dm);
        EdgeToEdge.apply(this);
        // A missing extra becomes "", so toUser.equals(...) calls later never see null.
        toUser = getIntent().getStringExtra("to_user"); if (toUser == null) toUser = "";
        // Used by the "read" event handler to pick out this user's own messages.
        me = Prefs.getUsername(this);

        TextView title = findViewById(R.id.dm_title);
        title.setText("与 " + toUser + " 私聊");

        listView = findViewById(R.id.dm_list);
        etInput = findViewById(R.id.dm_input);
        ImageView btnSend = findViewById(R.id.dm_send);

        // The back button closes with a fade instead of the default slide.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } });
        btnSend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doSend(); } });
        BtnFx.press(btnSend);
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // The keyboard's Send action runs the same path as the button; returning true consumes
            // it, so no newline is typed.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { if (actionId == EditorInfo.IME_ACTION_SEND) { doSend(); return true; } return false; }
        });

        // The adapter is set before the loops start because the poll loop skips work while adapter
        // is null. The first poll with lastId 0 loads the history.
        adapter = new MsgAdapter();
        listView.setAdapter(adapter);
        startPoll();
        markRead();
        startSse();
    }

    private void doSend() {
        // Input is trimmed, so whitespace-only text sends nothing.
        final String content = etInput.getText().toString().trim();
        if (content.isEmpty()) return;
        final String token = Prefs.getToken(this);

        // 乐观显示
        final Msg local = new Msg();
        // Placeholder id from the clock: a millisecond count ending in 123456 gives -123457. The
        // range is -1 to -1000000, so it never equals a positive server id, and it passes the id <
        // 0 test used when the server copy replaces it.
        local.id = -(System.currentTimeMillis() % 1000000) - 1;
        local.username = Prefs.getUsername(this);
        local.content = content;
        // Seconds, the same unit the server's "time" field uses.
        local.time = System.currentTimeMillis() / 1000;
        local.uid = Prefs.getUid(this);
        local.vip = Prefs.getVip(this);
        // The boolean role flag is stored as 1 or 0, matching the int role the server sends.
        local.role = Prefs.getRole(this) ? 1 : 0;
        local.badge = Prefs.getBadge(this);
        // Pending rows are drawn faded with a "sending" suffix and a dim single check.
        local.pending = true;
        local.read = false;
        msgs.add(local);
        adapter.notifyDataSetChanged();
        // Scrolls to the new last row so the sender sees the message.
        listView.setSelection(msgs.size() - 1);
        etInput.setText("");
        hideKeyboard();

        // The network call runs off the main thread, and its result is posted back through ui.
        new Thread(new Runnable() { public void run() {
            final ApiClient.Result res = ApiClient.send(token, content, toUser);
            ui.post(new Runnable() { public void run() {
                // On success only the flag clears; the local copy stays until the poll or stream
                // delivers the server copy, which replaces it.
                if (res.ok) { local.pending = false; adapter.notifyDataSetChanged(); }
                else { msgs.remove(local); adapter.notifyDataSetChanged(); etInput.setText(content);
                    // On failure the placeholder is removed and the text goes back into the input.
                    // The toast shows a fixed message if the response data has "banned" set,
                    // otherwise the server error, otherwise a generic failure text.
                    String serverErr = res.error; if (res.data != null && res.data.optBoolean("banned")) serverErr = "\u8d26\u53f7\u5df2\u88ab\u5c01\u7981"; Toast.makeText(DMActivity.this, serverErr != null && !serverErr.isEmpty() ? serverErr : "发送失败", Toast.LENGTH_SHORT).show(); }
            } });
        } }).start();
    }

    // 进入私聊时把对方发来的消息标已读
    private void markRead() {
        // Fire-and-forget: the result of the mark-read call is ignored.
        final String token = Prefs.getToken(this);
        new Thread(new Runnable() { public void run() { ApiClient.markRead(token, toUser); } }).start();
    }

    // 实时事件：新消息即时显示；收到对方"已读"事件 → 把我自己发的消息标已读
    private void startSse() {
        final String token = Prefs.getToken(this);
        // Runs until running is false. It checks the flag only between streamNext calls, so it may
        // wait on one more call after the activity closes.
        Thread t = new Thread(new Runnable() { public void run() {
            while (running) {
                final String evt = ApiClient.streamNext(token, 10000);
                // A null or empty result is skipped and the loop asks again at once.
                if (evt == null || evt.isEmpty()) continue;
                try {
                    // Text that is not valid JSON throws, and the catch below drops that event
                    // without stopping the loop.
                    final JSONObject o = new JSONObject(evt);
                    final String type = o.optString("type");
                    // Both branches change msgs or the adapter, so the handling moves to the main
                    // thread.
                    runOnUiThread(new Runnable() { public void run() {
                        // A read event counts only when "by" is the peer of this chat. Only
                        // confirmed messages (not pending, positive id) sent by me become read.
                        if ("message".equals(type)) addRemoteMsg(o);
                        else if ("read".equals(type) && toUser.equals(o.optString("by"))) {
                            // 对方读了，我发的全部标已读
                            for (Msg m : msgs) if (!m.pending && m.id > 0 && m.username != null && m.username.equals(me)) m.read = true;
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    } });
                } catch (Exception ignored) {}
            }
        } });
        // Daemon, so this thread never keeps the process's VM from exiting.
        t.setDaemon(true);
        t.start();
    }

    // 收到这条私聊里的消息 → 即时显示
    private void addRemoteMsg(JSONObject o) {
        // optLong gives 0 when "id" is missing, so such events share id 0 and are deduplicated
        // against each other.
        long id = o.optLong("id");
        String from = o.optString("username");
        String to = o.optString("to");
        // The event belongs to this chat only if it is a direct message (it has a "to") that the
        // other user sent or received.
        if (to.isEmpty() || !(toUser.equals(from) || toUser.equals(to))) return;   // 不是这条私聊的
        // Any entry already holding this id, from the poll or an earlier event, is kept and the
        // event is dropped.
        for (Msg m : msgs) if (m.id == id) return;                 // 已存在
        Msg msg = new Msg();
        msg.id = id;
        msg.username = from;
        msg.content = o.optString("content");
        msg.time = o.optLong("time");
        msg.uid = o.optString("uid");
        msg.vip = o.optInt("vip", 0);
        msg.role = o.optInt("role", 0);
        msg.badge = o.optInt("badge", 0);
        msg.read = o.optInt("read", 0) == 1;
        msg.mtype = o.optString("mtype", o.optString("type", "text"));
        // Voice fields accept either key: "voice" or "voice_url" for the URL, and "dur" or
        // "duration" for the length.
        msg.voiceUrl = o.optString("voice", o.optString("voice_url"));
        msg.duration = o.optInt("dur", o.optInt("duration", 0));
        // Scans from the newest row back for one placeholder (pending or negative id) that this
        // server message confirms. Voice matches by URL; text matches by sender and exact content.
        // Only the first match is removed, so two pending "hi" rows need two server copies.
        for (int p = msgs.size() - 1; p >= 0; p--) {
            Msg pending = msgs.get(p);
            if (!(pending.pending || pending.id < 0)) continue;
            boolean same = ("voice".equals(msg.mtype) || "voice".equals(pending.mtype)) ? (pending.voiceUrl != null && pending.voiceUrl.equals(msg.voiceUrl)) : (pending.username != null && pending.username.equals(msg.username) && pending.content != null && pending.content.equals(msg.content));
            if (same) { msgs.remove(p); break; }
        }
        msgs.add(msg);
        // The id is cast to int, so lastId keeps only the low 32 bits of larger ids.
        lastId = (int) Math.max(lastId, id);
        // The list still grows if the adapter is null; it only skips the refresh and scroll.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setSelection(msgs.size() - 1);
        }
    }

    /**
     * Builds rows for msgs and keeps avatars in a per-username memory cache that worker threads
     * fill and the main thread reads.
     */
    private class MsgAdapter extends BaseAdapter {
        // 头像缓存：用户名 → 圆形头像 Bitmap
        private final int[] AVATAR_COLORS = { 0xFF3A3A3C, 0xFF636366, 0xFF8E8E93, 0xFF5A5A5E, 0xFFAEAEB2, 0xFF48484A };
        /**
         * Synchronized because download and refresh threads write here while getView reads.
         */
        private final Map<String, Bitmap> avatarCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        /**
         * Names with an avatar load in progress, guarded by synchronized blocks, so a name gets
         * one load at a time.
         */
        private final Set<String> avatarLoading = new HashSet<String>();

        /**
         * Picks a fixed color per name, for example a hashCode of -7 gives 7 % 6 = 1, the second
         * color; null uses the first.
         */
        private int colorFor(String name) {
            if (name == null) return AVATAR_COLORS[0];
            return AVATAR_COLORS[Math.abs(name.hashCode()) % AVATAR_COLORS.length];
        }

        /**
         * Draws a 144-pixel filled circle with the first character centered in white. The name
         * must not be empty or substring throws; getView passes "?" in that case.
         */
        private Bitmap makeInitialAvatar(String username, int color) {
            int size = 144;
            String initial = username.substring(0, 1);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            c.drawCircle(size / 2f, size / 2f, size / 2f, p);
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFFFFFFFF);
            tp.setTextSize(60f);
            tp.setTextAlign(Paint.Align.CENTER);
            Rect r = new Rect();
            tp.getTextBounds(initial, 0, initial.length(), r);
            // The baseline is moved by half the text bounds to center the glyph vertically: top
            // -44 and bottom 0 give 72 + 22 = 94.
            c.drawText(initial, size / 2f, size / 2 - (r.top + r.bottom) / 2, tp);
            return bmp;
        }

        private void tryLoadAvatar(final String username) {
            // If a load for this name is already running, a second request returns at once.
            synchronized (avatarLoading) { if (avatarLoading.contains(username)) return; avatarLoading.add(username); }
            // 1) 先看本地缓存（秒显，不联网）
            Bitmap cached = AvatarCache.load(DMActivity.this, username);
            // On a disk hit the avatar shows at once, and checkAndRefresh may later replace it
            // with a newer image.
            if (cached != null) {
                Bitmap cbmp = AvatarUtil.toCircle(cached);
                // The flag clears before the refresh check starts, so the loading set no longer
                // blocks this name.
                synchronized (avatarLoading) { avatarLoading.remove(username); }
                if (cbmp != null) { avatarCache.put(username, cbmp); ui.post(new Runnable() { public void run() { if (adapter != null) adapter.notifyDataSetChanged(); } }); }
                // 2) 后台校验是否有新头像，有则刷新
                AvatarCache.checkAndRefresh(DMActivity.this, username, new Runnable() { public void run() {
                    // Runs after the refresh and reloads the image from disk.
                    Bitmap nb = AvatarCache.load(DMActivity.this, username);
                    if (nb != null) { Bitmap nc = AvatarUtil.toCircle(nb); if (nc != null) { avatarCache.put(username, nc); ui.post(new Runnable() { public void run() { if (adapter != null) adapter.notifyDataSetChanged(); } }); } }
                } });
                // A disk hit never reaches the download below.
                return;
            }
            // 3) 没缓存才下载
            new Thread(new Runnable() { public void run() {
                // Only reached when the disk cache has no entry.
                Bitmap raw = ApiClient.downloadBitmap(ApiClient.avatarUrl(username));
                // Cleared whether or not the download worked. The letter placeholder is already in
                // avatarCache, so avatarFor will not ask again after a failure.
                synchronized (avatarLoading) { avatarLoading.remove(username); }
                if (raw != null) {
                    // The raw image is saved to disk, and only the in-memory copy is made
                    // circular.
                    AvatarCache.save(DMActivity.this, username, raw);
                    final Bitmap bmp = AvatarUtil.toCircle(raw);
                    if (bmp != null) { avatarCache.put(username, bmp); ui.post(new Runnable() { public void run() { if (adapter != null) adapter.notifyDataSetChanged(); } }); }
                }
            } }).start();
        }

        /**
         * Looks in memory, then on disk, then falls back to a letter placeholder and starts
         * tryLoadAvatar. A disk hit found here returns without the refresh check.
         */
        private Bitmap avatarFor(String username) { Bitmap b = avatarCache.get(username); if (b == null) { Bitmap cached = AvatarCache.load(DMActivity.this, username); if (cached != null) { Bitmap cb = AvatarUtil.toCircle(cached); if (cb != null) { avatarCache.put(username, cb); return cb; } } b = makeInitialAvatar(username, colorFor(username)); avatarCache.put(username, b); tryLoadAvatar(username); } return b; }
        private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.CHINA);
        /**
         * The adapter's own copy of the username, read once when the adapter is built.
         */
        private final String me = Prefs.getUsername(DMActivity.this);
        public int getCount() { return msgs.size(); }
        public Object getItem(int p) { return msgs.get(p); }
        /**
         * Placeholders return their negative ids.
         */
        public long getItemId(int p) { return msgs.get(p).id; }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep earlier state, so each branch below sets or resets every
            // property it touches.
            final View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_msg, parent, false);
            Msg m = msgs.get(position);
            final LinearLayout msgRow = v.findViewById(R.id.msg_row);
            final LinearLayout msgAvatarWrap = v.findViewById(R.id.msg_avatar_wrap);
            ImageView msgAvatar = v.findViewById(R.id.msg_avatar);
            TextView uidNum = v.findViewById(R.id.uid_num);
            ImageView uidIcon = v.findViewById(R.id.uid_icon);
            LinearLayout uidTag = v.findViewById(R.id.uid_tag);
            LinearLayout msgBody = v.findViewById(R.id.msg_body);
            ImageView msgStatus = v.findViewById(R.id.msg_status);
            TextView msgUser = v.findViewById(R.id.msg_user);
            TextView msgRoleLeft = v.findViewById(R.id.msg_role_left);
            TextView msgRoleRight = v.findViewById(R.id.msg_role_right);
            TextView msgBadge = v.findViewById(R.id.msg_badge);
            TextView msgContent = v.findViewById(R.id.msg_content);
            // 语音消息：内容显示 🔊 N″，点击播放
            final String voiceUrl = m.voiceUrl;
            // Voice rendering needs a non-empty URL; otherwise the row falls back to plain text
            // and drops the click handler.
            if ("voice".equals(m.mtype) && voiceUrl != null && !voiceUrl.isEmpty()) {
                msgContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_voice_play, 0, 0, 0);
                msgContent.setCompoundDrawablePadding(6);
                // The seconds suffix appears only when duration is positive.
                msgContent.setText("语音 " + (m.duration > 0 ? (m.duration + "\"") : ""));
                msgContent.setOnClickListener(new View.OnClickListener() { public void onClick(View v2) { playVoice(voiceUrl); } });
            } else { msgContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); msgContent.setOnClickListener(null); msgContent.setText(m.content); }


            boolean isMe = m.username != null && m.username.equals(me);
            // Empty or null names show "?", which also keeps makeInitialAvatar from getting an
            // empty string.
            String uname = (m.username != null && !m.username.isEmpty()) ? m.username : "?";

            // 头像：缓存的头像，没有则用彩色首字母头像
            msgAvatar.setImageBitmap(avatarFor(uname));

            // UID 标签（VIP 带 LK 图标）
            if (m.uid != null && !m.uid.isEmpty()) {
                // The shimmer animation a recycled view may hold in its tag is cancelled before
                // the tag is redrawn.
                uidNum.setVisibility(View.VISIBLE); uidTag.setVisibility(View.VISIBLE);
                // 停掉旧闪光动画
                Object old = v.getTag(); if (old instanceof ValueAnimator) ((ValueAnimator) old).cancel(); v.setTag(null);
                // vip 2 gets the rainbow tag, vip 1 the gold tag, and any other value the plain
                // grey tag.
                if (m.vip == 2) {
                    uidNum.setText(m.uid);
                    uidNum.setBackgroundResource(R.drawable.qq_tag_bg);
                    uidNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lk_rainbow, 0, 0, 0);
                    // The resize must follow setCompoundDrawablesWithIntrinsicBounds, because it
                    // resizes the left drawable set just above.
                    setLkIconSize(uidNum, 16);
                    // The shader is cleared because a recycled view may still carry a gradient.
                    uidNum.getPaint().setShader(null); uidNum.setTextColor(0xFFFFFFFF); uidNum.setTypeface(Typeface.DEFAULT_BOLD); uidNum.setTextSize(7); uidNum.setPadding(3, 1, 8, 1);
                } else if (m.vip == 1) {
                    uidNum.setText(m.uid);
                    uidNum.setBackgroundResource(R.drawable.qq_tag_gold);
                    uidNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lk_gold, 0, 0, 0);
                    setLkIconSize(uidNum, 16);
                    uidNum.getPaint().setShader(null); uidNum.setTextColor(0xFFFFFFFF); uidNum.setTypeface(Typeface.DEFAULT_BOLD); uidNum.setTextSize(7); uidNum.setPadding(3, 1, 8, 1);
                } else {
                    uidNum.setText(m.uid);
                    uidNum.setBackgroundResource(R.drawable.bg_uid);
                    uidIcon.setVisibility(View.GONE); uidNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    uidNum.setTextColor(0xFF8E8E93); uidNum.getPaint().setShader(null); uidNum.setTypeface(Typeface.DEFAULT); uidNum.setTextSize(8); uidNum.setPadding(6, 2, 6, 2);
                }
            } else { uidTag.setVisibility(View.GONE); }

            // 我的消息头像放在行尾、内容靠右；别人的头像放在行首、内容靠左
            msgRow.removeView(msgAvatarWrap);
            // The avatar is removed first because addView throws when the child already has a
            // parent. It then goes last for my rows and first for others.
            if (isMe) { msgRow.addView(msgAvatarWrap); msgBody.setGravity(Gravity.END); }
            else { msgRow.addView(msgAvatarWrap, 0); msgBody.setGravity(Gravity.START); }

            // 角色：我的靠左，别人靠右
            if (m.role == 1) {
                // Only role 1 shows a role label, on the side facing the bubble.
                if (isMe) { msgRoleLeft.setVisibility(View.VISIBLE); msgRoleRight.setVisibility(View.GONE); }
                else { msgRoleLeft.setVisibility(View.GONE); msgRoleRight.setVisibility(View.VISIBLE); }
            } else { msgRoleLeft.setVisibility(View.GONE); msgRoleRight.setVisibility(View.GONE); }

            // Pending rows overwrite this text below with a sending suffix.
            msgUser.setText(uname);
            // 发送状态：✓ 已发送 / ✓✓ 已读（对方读了）
            if (isMe && !m.pending) { msgStatus.setVisibility(View.VISIBLE); msgStatus.setAlpha(1f); msgStatus.setImageResource(m.read ? R.drawable.ic_check2 : R.drawable.ic_check); }
            else if (isMe && m.pending) { msgStatus.setVisibility(View.VISIBLE); msgStatus.setImageResource(R.drawable.ic_check); msgStatus.setAlpha(0.4f); }
            else { msgStatus.setVisibility(View.GONE); }

            // 徽章
            if (m.badge == 1) { msgBadge.setTextColor(0xFFD7A000); msgBadge.getPaint().setShader(null); msgBadge.setVisibility(View.VISIBLE); }
            else if (m.badge == 2) {
                // The gradient is built in post() because the badge has no width before layout;
                // Math.max(...,1) keeps it from spanning zero pixels.
                msgBadge.setTextColor(0xFFFFFFFF);
                msgBadge.post(new Runnable() { public void run() { LinearGradient lg = new LinearGradient(0f,0f, Math.max(msgBadge.getWidth(),1), 0f, new int[]{0xFFFF0000, 0xFFFF7F00, 0xFFFFFF00, 0xFF00FF00, 0xFF00BFFF, 0xFF0000FF, 0xFF8B00FF}, null, Shader.TileMode.CLAMP); msgBadge.getPaint().setShader(lg); msgBadge.invalidate(); } });
                msgBadge.setVisibility(View.VISIBLE);
            }
            else { msgBadge.getPaint().setShader(null); msgBadge.setVisibility(View.GONE); }

            // My bubbles use white text on the "me" background; others use dark text.
            if (isMe) { msgContent.setBackgroundResource(R.drawable.bg_bubble_me); msgContent.setTextColor(0xFFFFFFFF); }
            else { msgContent.setBackgroundResource(R.drawable.bg_bubble_other); msgContent.setTextColor(0xFF1A1A1A); }

            // The whole row fades while pending and resets to full opacity otherwise, because rows
            // are recycled.
            if (m.pending) { v.setAlpha(0.55f); msgUser.setText(uname + " · 发送中"); }
            else { v.setAlpha(1f); }
            return v;
        }
    }

    /**
     * Polls for new messages every 3 seconds until running is false.
     */
    private void startPoll() {
        final String token = Prefs.getToken(this);
        new Thread(new Runnable() { public void run() {
            while (running) {
                try {
                    // The fetch is skipped until the adapter exists.
                    if (adapter != null) {
                        // Asks only for messages after lastId, so each poll returns the new part.
                        ApiClient.Result r = ApiClient.getMessages(token, lastId, toUser);
                        if (r.ok && r.data != null) {
                            JSONArray arr = r.data.optJSONArray("messages");
                            if (arr != null && arr.length() > 0) {
                                // Parsing and merging run on the main thread because they change
                                // msgs.
                                ui.post(new Runnable() { public void run() {
                                    boolean added = false;
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject o = arr.optJSONObject(i);
                                        if (o == null) continue;
                                        Msg m = new Msg();
                                        // The poll reads "type", "voice_url" and "duration", not
                                        // the stream's alternate keys.
                                        m.id = o.optLong("id"); m.username = o.optString("username"); m.content = o.optString("content");
                                        m.time = o.optLong("time"); m.uid = o.optString("uid"); m.vip = o.optInt("vip", 0);
                                        m.role = o.optInt("role", 0); m.badge = o.optInt("badge", 0);
                                        m.mtype = o.optString("type", "text"); m.voiceUrl = o.optString("voice_url"); m.duration = o.optInt("duration", 0);
                                        m.read = o.optInt("read", 0) == 1;
                                        // 服务器回的真消息到了 → 移除对应的本地 pending
                                        for (int k = msgs.size() - 1; k >= 0; k--) { Msg pending = msgs.get(k); if (!(pending.pending || pending.id < 0)) continue; boolean match = ("voice".equals(m.mtype) || "voice".equals(pending.mtype)) ? (pending.voiceUrl != null && pending.voiceUrl.equals(m.voiceUrl)) : (pending.username != null && pending.username.equals(m.username) && pending.content != null && pending.content.equals(m.content)); if (match) { msgs.remove(k); break; } }
                                        // 去重
                                        boolean exists = false;
                                        // Deduplication by id keeps a message from showing twice
                                        // when the stream already added it.
                                        for (Msg ex : msgs) if (ex.id == m.id) { exists = true; break; }
                                        if (!exists) msgs.add(m);
                                        // lastId advances even for duplicates, so the next poll
                                        // starts past them.
                                        lastId = (int) Math.max(lastId, m.id);
                                        // Set for every parsed entry, duplicates included, so any
                                        // batch with an object refreshes and scrolls.
                                        added = true;
                                    }
                                    if (added) {
                                        adapter.notifyDataSetChanged();
                                        listView.setSelection(msgs.size() - 1);
                                    }
                                } });
                            }
                        }
                    }
                } catch (Exception e) { /* ignore */ }
                // An interrupt ends the loop; other exceptions above are ignored and polling goes
                // on.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) { break; }
            }
        } }).start();
    }

    /**
     * The gradient spans the measured text width. The white text color keeps the glyphs fully
     * opaque so the shader's colors show unchanged. Any exception is swallowed.
     */
    private void setGradientText(TextView tv, int... colors) {
        try {
            LinearGradient lg = new LinearGradient(0f, 0f, tv.getPaint().measureText(tv.getText().toString()), 0f, colors, null, Shader.TileMode.CLAMP);
            tv.getPaint().setShader(lg);
            tv.setTextColor(0xFFFFFFFF);
            tv.invalidate();
        } catch (Exception e) {}
    }

    // LK 图标尺寸（dp）
    private void setLkIconSize(TextView tv, int dp) {
        try {
            // Only the left drawable is resized: 16 dp at density 2.75 gives 44 px. The other
            // sides are set to null.
            Drawable[] d = tv.getCompoundDrawables();
            if (d[0] != null) {
                int px = Math.round(dp * getResources().getDisplayMetrics().density);
                d[0].setBounds(0, 0, px, px);
                tv.setCompoundDrawables(d[0], null, null, null);
            }
        } catch (Exception e) {}
    }

    /**
     * Clips are cached in files/voice under a name built from the URL with unsafe characters
     * replaced, so "a/b c.amr" becomes "a_b_c.amr".
     */
    private void playVoice(final String url) {
        if (url == null || url.isEmpty()) return;
        final File dir = new File(getFilesDir(), "voice");
        if (!dir.exists()) dir.mkdirs();
        final File f = new File(dir, url.replaceAll("[^a-zA-Z0-9_.-]", "_"));
        // A non-empty file already on disk plays without downloading; an empty one is fetched
        // again.
        if (f.exists() && f.length() > 0) { playLocalVoice(f); return; }
        new Thread(new Runnable() { public void run() {
            try {
                byte[] b = ApiClient.downloadBytes(ApiClient.voiceUrl(url));
                // The file is fully written and closed before playback starts.
                if (b != null && b.length > 0) { try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(b); } playLocalVoice(f); }
                else { runOnUiThread(new Runnable() { public void run() { Toast.makeText(DMActivity.this, "语音下载失败", Toast.LENGTH_SHORT).show(); } }); }
            } catch (Exception e) { f.delete(); runOnUiThread(new Runnable() { public void run() { Toast.makeText(DMActivity.this, "播放失败", Toast.LENGTH_SHORT).show(); } }); }
        } }).start();
    }

    private void playLocalVoice(final File f) {
        runOnUiThread(new Runnable() { public void run() {
            try {
                // The previous player is stopped and released first, so only one clip plays at a
                // time.
                // stop() throws while that one is still preparing, and release() is valid in any
                // state.
                if (player != null) { try { player.stop(); } catch (Exception e) {} player.release(); player = null; }
                // A new player is built for each clip. Because it is created on the main thread,
                // its callbacks run there too.
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(f.getAbsolutePath());
                player.prepareAsync();
                // Playback starts only once asynchronous preparation finishes, which is when the
                // "playing" toast appears.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer mp) { mp.start(); Toast.makeText(DMActivity.this, "播放中…", Toast.LENGTH_SHORT).show(); } });
            } catch (Exception e) { Toast.makeText(DMActivity.this, "播放失败", Toast.LENGTH_SHORT).show(); }
        } });
    }

    /**
     * Turns a time in seconds into "today HH:mm", "yesterday HH:mm", or "MM-dd HH:mm", in the
     * device's time zone. Yesterday is found by going back 24 hours from now.
     */
    private String fmtTime(long t) {
        Date d = new Date(t * 1000);
        Date now = new Date();
        SimpleDateFormat f1 = new SimpleDateFormat("HH:mm", Locale.CHINA);
        SimpleDateFormat f2 = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        if (d.getYear() == now.getYear() && d.getMonth() == now.getMonth() && d.getDate() == now.getDate()) return "今天 " + f1.format(d);
        Date y = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        if (d.getYear() == y.getYear() && d.getMonth() == y.getMonth() && d.getDate() == y.getDate()) return "昨天 " + f1.format(d);
        return f2.format(d);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the input field's window token; a null service is tolerated.
        if (imm != null) imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
    }

    /**
     * Volatile so both worker loops see the false written by onDestroy.
     */
    private volatile boolean running = true;
    /**
     * Clearing running lets both loops end at their next check; then the player is released.
     */
    @Override
    protected void onDestroy() { super.onDestroy(); running = false; try { if (player != null) player.release(); } catch (Exception e) {} }
}
