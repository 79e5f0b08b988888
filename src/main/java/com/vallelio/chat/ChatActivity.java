/*
 * Chat room screen: if no token is stored it opens the login screen and finishes; otherwise it
 * fills the list from MsgStore and keeps the list current from two background sources. One source
 * is a loop that polls the server every three seconds. The other is a stream reader that hands
 * each room message to addRemoteMsg on the UI thread. Both paths merge results into the shared
 * msgs list on the main thread: each drops a matching local pending entry, skips ids already
 * present, stores new messages and raises lastId. Text and voice sends show a pending entry at
 * once, then confirm it or roll it back when the server replies. MsgAdapter draws rows with
 * avatars held in memory and loaded in the background, and the running flag ends both loops.
 */
package com.vallelio.chat;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity {

    private ListView listView;
    private EditText etInput;

    /**
     * Backs MsgAdapter. In the shown code it is only changed on the main thread (click handlers,
     * runnables posted to ui, runOnUiThread). It keeps arrival order, not id order.
     */
    private List<Msg> msgs = new ArrayList<>();
    private MsgAdapter adapter;
    
    /**
     * Works with newMsgArrived: getView fades in rows at positions at or past this count, then
     * resets the count when it binds the last row.
     */
    private int lastCount = 0;               // 上次消息总数
    private boolean newMsgArrived = false;   // 是否有新消息到来
    /**
     * Kept current by the scroll listener. Poll and addRemoteMsg jump to the newest row only while
     * this is true, so a user reading older messages is not pulled down.
     */
    private boolean atBottom = true;         // 列表是否停在底部
    /**
     * Highest message id seen. It is passed to ApiClient.getMessages on each poll and raised with
     * Math.max by both merge paths, so after onCreate seeds it from MsgStore it never goes down.
     */
    private int lastId = 0;
    private static final long POLL_INTERVAL = 3000; // 轮询间隔毫秒
    /**
     * Written on the main thread (logout, onDestroy) and read by the poll and stream threads.
     * Because it is volatile, each loop sees the change at its next check.
     */
    private volatile boolean running = true;
    /**
     * The poll thread cannot touch views, so it posts its results through this main-looper
     * handler.
     */
    private Handler ui = new Handler(Looper.getMainLooper());
    private TextView tvOnline;

    // 音频录制
    private MediaRecorder recorder;
    /**
     * Set by startRecord. stopRecordAndSend reads it to find the file to upload.
     */
    private String recordPath;
    /**
     * Wall-clock start of the current recording, used to work out its length in milliseconds.
     */
    private long recordStart;
    /**
     * At most one player is held. playLocalVoice replaces it and onDestroy releases it.
     */
    private MediaPlayer player;
    private boolean voiceMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.apply(this);
        setContentView(R.layout.activity_chat);

        // Without a token, nothing below runs: no adapter, no listeners and no threads. The return
        // also keeps the rest of setup from running on a finishing activity.
        if (Prefs.getToken(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            return;
        }

        listView = findViewById(R.id.list);
        etInput  = findViewById(R.id.et_input);
        tvOnline = findViewById(R.id.tv_online);

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doSend(); }
        });

        BtnFx.press(findViewById(R.id.btn_send));
        BtnFx.press(findViewById(R.id.btn_voice_toggle));

        setupVoice();

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ChatActivity.this, SearchActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        tvOnline.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ChatActivity.this, UserListActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // 先载入本地缓存消息
        lastId = (int) MsgStore.lastId(this);
        // Up to 100 recent cached messages. The adapter is created here only when the cache is
        // non-empty; otherwise the first successful poll, or the first send, creates it.
        List<Msg> cached = MsgStore.queryRecent(this, 100);
        if (!cached.isEmpty()) {
            msgs.addAll(cached);
            if (adapter == null) {
                adapter = new MsgAdapter();
                listView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
            // Posted so the jump to the last row happens after the list has taken in the new
            // adapter data.
            listView.post(new Runnable() {
                @Override public void run() {
                    listView.setSelection(msgs.size() - 1);
                }
            });
        }

        loadAnnouncement();
        clearChatUnread();
        // loadAnnouncement, clearChatUnread and startSse each start their own background thread,
        // so onCreate returns without waiting on the network.
        startSse();

        findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ChatActivity.this, ProfileActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
            @Override public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // One row of slack counts as the bottom. Example: 20 rows, first visible 10, 9
                // visible gives 19 >= 19, so true; with 8 visible, 18 >= 19 is false.
                atBottom = (firstVisible + visibleCount >= totalCount - 1);
            }
        });

        // 长按在线人数 → 退出登录
        findViewById(R.id.tv_online).setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { confirmLogout(); return true; }
        });

        // Polling thread. poll() runs its network call on this thread and then sleeps 3000 ms.
        // running is checked only at the top of the loop, so one more poll can follow logout; an
        // interrupt ends the loop at once.
        new Thread(new Runnable() {
            @Override public void run() {
                while (running) {
                    poll();
                    try { Thread.sleep(POLL_INTERVAL); } catch (InterruptedException e) { break; }
                }
            }
        }).start();
    }

   
    private void poll() {
        final String token = Prefs.getToken(this);
        // A failed call or missing data skips this round silently; the next try comes after the
        // sleep.
        ApiClient.Result r = ApiClient.getMessages(token, lastId);
        if (!r.ok || r.data == null) return;
        // All merging happens in this main-thread runnable, so msgs is never changed by two
        // threads at once.
        ui.post(new Runnable() {
            @Override public void run() {
                try {
                    // Missing fields fall back to empty strings, 0, or "text" for the type.
                    JSONArray arr = r.data.optJSONArray("messages");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            Msg m = new Msg();
                            m.id = o.optLong("id");
                            m.username = o.optString("username");
                            m.content  = o.optString("content");
                            m.time     = o.optLong("time");
                            m.uid      = o.optString("uid");
                            m.vip      = o.optInt("vip", 0);
                            m.role     = o.optInt("role", 0);
                            m.badge    = o.optInt("badge", 0);
                            m.mtype    = o.optString("type", "text");
                            m.voiceUrl = o.optString("voice_url");
                            m.duration = o.optInt("duration", 0);
                            // 替换本机已落本地的临时消息
                            for (int j = msgs.size() - 1; j >= 0; j--) {
                                Msg pending = msgs.get(j);
                                if ((pending.pending || pending.id < 0)
                                        && (("voice".equals(m.mtype) || "voice".equals(pending.mtype))
                                        ? (pending.voiceUrl != null && pending.voiceUrl.equals(m.voiceUrl))
                                        : (pending.username != null && pending.username.equals(m.username)
                                           && pending.content != null && pending.content.equals(m.content)))) {
                                    msgs.remove(j);
                                    break;
                                }
                            }
                            // 去重（按 id）
                            boolean exists = false;
                            // The stream path may already have added the same id, so only new ids
                            // are appended and written to MsgStore.
                            for (Msg e : msgs) if (e.id == m.id) { exists = true; break; }
                            if (!exists) { msgs.add(m); MsgStore.insert(ChatActivity.this, m); }
                            // Raised per item, so if a later item fails to parse, the ids merged
                            // before it still count.
                            lastId = (int) Math.max(lastId, m.id);
                        }
                    }
                    // Prefers "online", which defaults to -1 when absent. A negative value falls
                    // back to "users", which defaults to 0.
                    int users = r.data.optInt("online", -1);
                    if (users >= 0) tvOnline.setText("在线 " + users);
                    else tvOnline.setText("在线 " + r.data.optInt("users", 0));

                    // The first successful poll creates the adapter with lastCount 0. Later polls
                    // set newMsgArrived only when the list has grown past lastCount, which
                    // triggers the fade in getView.
                    if (adapter == null) {
                        lastCount = 0;
                        adapter = new MsgAdapter();
                        listView.setAdapter(adapter);
                    } else {
                        if (msgs.size() > lastCount) newMsgArrived = true;
                        adapter.notifyDataSetChanged();
                    }

                    // 仅当用户在底部时追加跳到底部
                    if (atBottom && adapter != null && adapter.getCount() > 0) {
                        listView.setSelection(adapter.getCount() - 1);
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Turns epoch seconds into a label. Same calendar day as now gives a today prefix with HH:mm.
     * Same calendar day as exactly 24 hours ago gives a yesterday prefix. Anything else gives
     * MM-dd HH:mm. Example: a message from 23:10 the previous day, read at 08:00, gives the
     * yesterday label with 23:10.
     */
    private String fmtTime(long sec) {
        Date d = new Date(sec * 1000L);
        Date now = new Date();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
        SimpleDateFormat md = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        if (d.getYear()==now.getYear() && d.getMonth()==now.getMonth() && d.getDate()==now.getDate())
            return "今天 "+hm.format(d);
        Date yest = new Date(System.currentTimeMillis() - 86400000L);
        if (d.getYear()==yest.getYear() && d.getMonth()==yest.getMonth() && d.getDate()==yest.getDate())
            return "昨天 "+hm.format(d);
        return md.format(d);
    }

    /**
     * Fetches messages from id 0 on a background thread and reports the id of the last array
     * element to markChatRead. Nothing is sent if the fetch fails, the array is empty or that id
     * is 0.
     */
    private void clearChatUnread() {
        final String token = Prefs.getToken(this);
        new Thread(new Runnable() {
            @Override public void run() {
                // A local that shadows the field; the field lastId is not changed here.
                int lastId = 0;
                try {
                    ApiClient.Result r = ApiClient.getMessages(token, 0);
                    if (r.ok && r.data != null) {
                        JSONArray arr = r.data.optJSONArray("messages");
                        if (arr != null && arr.length() > 0) {
                            JSONObject last = arr.optJSONObject(arr.length() - 1);
                            lastId = last.optInt("id", 0);
                        }
                    }
                } catch (Exception e) {}
                if (lastId > 0) ApiClient.markChatRead(token, lastId);
            }
        }).start();
    }

    /**
     * Stream reader thread. It is a daemon, so it does not keep the process alive. Null or empty
     * results from streamNext loop straight back. A line that is not JSON throws and is skipped.
     */
    private void startSse() {
        final String token = Prefs.getToken(this);
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (running) {
                    String line = ApiClient.streamNext(token, 10000);
                    if (line == null || line.isEmpty()) continue;
                    try {
                        final JSONObject o = new JSONObject(line);
                        // Only room messages reach the list: events of another type, and direct
                        // messages (those with a "to"), are dropped.
                        if (!"message".equals(o.optString("type")) || o.has("to")) continue;
                        runOnUiThread(new Runnable() {
                            // Hops to the main thread because addRemoteMsg changes msgs and the
                            // adapter.
                            @Override public void run() { addRemoteMsg(o); }
                        });
                    } catch (Exception e) {}
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // SSE 新消息
    private void addRemoteMsg(JSONObject o) {
        // Unlike poll, this checks for a known id first and returns before touching any pending
        // entry.
        long id = o.optLong("id");
        for (Msg e : msgs) if (e.id == id) return;
        Msg m = new Msg();
        m.id       = id;
        m.username = o.optString("username");
        m.content  = o.optString("content");
        m.time     = o.optLong("time");
        m.uid      = o.optString("uid");
        m.vip      = o.optInt("vip", 0);
        m.role     = o.optInt("role", 0);
        m.badge    = o.optInt("badge", 0);
        // Falls back to the event's "type". startSse forwards only events whose type is "message",
        // so without "mtype" this becomes "message", which the voice checks treat as text.
        m.mtype    = o.optString("mtype", o.optString("type", "text"));
        // Accepts the short keys "voice" and "dur" first, then the keys poll uses.
        m.voiceUrl = o.optString("voice", o.optString("voice_url"));
        m.duration = o.optInt("dur", o.optInt("duration", 0));
        // 替换本机已显示/已落本地的临时消息，避免重复
        for (int j = msgs.size() - 1; j >= 0; j--) {
            Msg pending = msgs.get(j);
            if ((pending.pending || pending.id < 0)
                    && (("voice".equals(m.mtype) || "voice".equals(pending.mtype))
                    ? (pending.voiceUrl != null && pending.voiceUrl.equals(m.voiceUrl))
                    : (pending.username != null && pending.username.equals(m.username)
                       && pending.content != null && pending.content.equals(m.content)))) {
                msgs.remove(j);
                break;
            }
        }
        // Appended at the end whatever its id, so list order is arrival order.
        msgs.add(m);
        // Messages are written to MsgStore on this stream path and in poll().
        MsgStore.insert(this, m);
        lastId = (int) Math.max(lastId, id);
        // If no adapter exists yet, the message waits in msgs and shows up once an adapter is set.
        // newMsgArrived is not set on this path, so these rows do not fade in.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (atBottom) listView.setSelection(msgs.size() - 1);
        }
    }

    /**
     * Fetches the announcement on a background thread. Non-empty content shows the bar with that
     * text and empty content hides it. A failed fetch leaves the bar as the layout defines it.
     */
    private void loadAnnouncement() {
        final String token = Prefs.getToken(this);
        new Thread(new Runnable() {
            @Override public void run() {
                ApiClient.Result r = ApiClient.getAnnouncement(token);
                if (!r.ok || r.data == null) return;
                final String content = r.data.optString("content", "");
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        View bar = findViewById(R.id.ann_bar);
                        TextView tv = findViewById(R.id.ann_text);
                        if (bar != null) {
                            if (!content.isEmpty()) {
                                tv.setText(content);
                                bar.setVisibility(View.VISIBLE);
                            } else {
                                bar.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Profile popup for a message's sender. It has a transparent window background, so the
     * layout's own shape shows. Its width is 300 dp in pixels; at density 2.75 that is 825 px.
     */
    private void showUserDialog(Msg m) {
        android.app.Dialog dlg = new android.app.Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_user);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = (int)(300 * getResources().getDisplayMetrics().density);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
            w.setWindowAnimations(R.style.DialogAnim);
        }
        dlg.setCanceledOnTouchOutside(true);

        String name = (m.username != null && !m.username.isEmpty()) ? m.username : "?";
        ((TextView) dlg.findViewById(R.id.dlg_name)).setText(name);
        // Role 1 is the only role that shows the role label.
        dlg.findViewById(R.id.dlg_role).setVisibility(m.role == 1 ? View.VISIBLE : View.GONE);

        ImageView iv = dlg.findViewById(R.id.dlg_avatar);
        // Uses the adapter's in-memory avatar if present. Otherwise it shows an initial avatar and
        // starts a load. When that load finishes it refreshes the list only, so this dialog keeps
        // the initial image.
        android.graphics.Bitmap cached = adapter != null ? adapter.avatarCache.get(name) : null;
        if (cached != null) {
            iv.setImageBitmap(cached);
        } else {
            android.graphics.Bitmap initial = adapter.makeInitialAvatar(name,
                    adapter != null ? adapter.colorFor(name) : 0xFF3A3A3C);
            iv.setImageBitmap(AvatarUtil.toCircle(initial));
            if (adapter != null) adapter.tryLoadAvatar(name);
        }

        TextView uidv = dlg.findViewById(R.id.dlg_uid);
        if (m.uid != null && !m.uid.isEmpty()) {
            uidv.setText(m.uid);
            // vip 1 and vip 2 hand the label to UidAnim; any other value gets the plain grey
            // style. With no uid, the label keeps its layout defaults.
            if (m.vip == 1) UidAnim.gold(uidv);
            else if (m.vip == 2) UidAnim.rainbow(uidv);
            else {
                uidv.setBackgroundResource(R.drawable.bg_uid);
                uidv.setTextColor(0xFF8E8E93);
            }
        }

        dlg.show();
    }

    // 语音：语音模式开关 + 按住说话
    private void setupVoice() {
        final ImageView toggle = findViewById(R.id.btn_voice_toggle);
        final EditText input = findViewById(R.id.et_input);
        final ImageView send = findViewById(R.id.btn_send);
        final TextView hold = findViewById(R.id.btn_hold_talk);

        // Switches between text entry and hold-to-talk. In voice mode the input and send button
        // are hidden and the keyboard is closed.
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                voiceMode = !voiceMode;
                if (voiceMode) {
                    toggle.setImageResource(R.drawable.ic_keyboard);
                    input.setVisibility(View.GONE);
                    send.setVisibility(View.GONE);
                    hold.setVisibility(View.VISIBLE);
                    hideKeyboard();
                } else {
                    toggle.setImageResource(R.drawable.ic_mic);
                    input.setVisibility(View.VISIBLE);
                    send.setVisibility(View.VISIBLE);
                    hold.setVisibility(View.GONE);
                }
            }
        });

        // Returning true on ACTION_DOWN is what lets this view receive the later UP or CANCEL for
        // the same gesture. UP sends the clip and CANCEL discards it; other actions return false.
        hold.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        hold.setText("松开 发送");
                        hold.setTextColor(0xFF0099CC);
                        return true;
                    case MotionEvent.ACTION_UP:
                        hold.setText("按住 说话");
                        hold.setTextColor(0xFF8E8E93);
                        stopRecordAndSend();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        hold.setText("按住 说话");
                        hold.setTextColor(0xFF8E8E93);
                        cancelRecord();
                        return true;
                }
                return false;
            }
        });
    }

    private void hideKeyboard() {
        android.view.inputmethod.InputMethodManager imm =
            (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only if some view has focus, since the window token comes from that
        // view.
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void startRecord() {
        // On API 23 and up without permission, it requests RECORD_AUDIO (request code 100) and
        // returns with recorder still null. The following UP then returns at stopRecordAndSend's
        // null check, so the user has to press again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 100);
                return;
            }
        }
        try {
            // A new file in the cache dir per recording, named by the current millisecond time. It
            // is MPEG-4 with AAC at 44.1 kHz and 64 kbps.
            recordPath = getCacheDir() + "/voice_" + System.currentTimeMillis() + ".m4a";
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            // Taken after start() succeeds, so the measured length leaves out setup time.
            recordStart = System.currentTimeMillis();
            Toast.makeText(this, "录音中…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "录音失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecordAndSend() {
        // Null when recording never started (permission missing or setup failed), so a release
        // without a recording does nothing.
        if (recorder == null) return;
        try {
            // MediaRecorder.stop() throws when no valid audio was captured; the catch below
            // handles that.
            recorder.stop();
            recorder.release();
            recorder = null;
            int durMs = (int)(System.currentTimeMillis() - recordStart);
            // Clips under 500 ms are dropped. Example: 3400 ms is uploaded as 3400 and sent as 3
            // seconds, because durMs / 1000 is integer division.
            if (durMs < 500) { Toast.makeText(this, "说话时间太短", Toast.LENGTH_SHORT).show(); return; }
            final String path = recordPath;
            final String token = Prefs.getToken(this);
            Toast.makeText(this, "发送中…", Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() {
                @Override public void run() {
                    // Upload runs off the main thread. Its result goes back through runOnUiThread
                    // because sendVoiceMessage changes msgs and views.
                    final ApiClient.Result r = ApiClient.uploadVoice(token, path, durMs);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (r.ok && r.data != null) {
                                String url = r.data.optString("url");
                                sendVoiceMessage(url, durMs / 1000);
                            } else {
                                Toast.makeText(ChatActivity.this,
                                    r.error != null ? r.error : "发送失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            // recorder may already be null at this point; the inner try keeps that from throwing
            // out of the handler.
            try { recorder.release(); } catch (Exception ex) {}
            recorder = null;
            Toast.makeText(this, "录音异常", Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelRecord() {
        if (recorder == null) return;
        // stop() throws if nothing was recorded. release() still runs, so the microphone is freed
        // either way.
        try { recorder.stop(); } catch (Exception e) {}
        recorder.release();
        recorder = null;
    }

    // 发送语音消息
    private void sendVoiceMessage(String url, int seconds) {
        final String token = Prefs.getToken(this);
        // Display text for the row: a play mark, a label, then the whole seconds.
        final String content = "▶ 语音 " + seconds + "\"";
        final Msg m = new Msg();
        m.id = -1;
        m.username = Prefs.getUsername(this);
        m.content = content;
        m.time = System.currentTimeMillis() / 1000;
        m.uid = Prefs.getUid(this);
        m.vip = Prefs.getVip(this);
        m.role = Prefs.getRole(this) ? 1 : 0;
        m.badge = Prefs.getBadge(this);
        m.mtype = "voice";
        m.voiceUrl = url;
        m.duration = seconds;
        m.pending = true;
        msgs.add(m);
        if (adapter != null) adapter.notifyDataSetChanged();
        final int pos = msgs.size() - 1;
        // Posted so the jump to the new row happens after the data change is applied.
        listView.post(new Runnable() { @Override public void run() { listView.setSelection(pos); } });

        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject ext = new JSONObject();
                try { ext.put("type", "voice"); ext.put("voice_url", url); ext.put("duration", seconds); }
                catch (Exception e) {}
                final ApiClient.Result r = ApiClient.sendRaw(token, ext.toString());
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (r.ok) m.pending = false;
                        else {
                            msgs.remove(m);
                            if (adapter != null) adapter.notifyDataSetChanged();
                            Toast.makeText(ChatActivity.this,
                                r.error != null ? r.error : "发送失败", Toast.LENGTH_SHORT).show();
                        }
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    // 播放语音消息（自动缓存到 filesDir/voice/，重名复用）
    private void playVoice(final String url) {
        if (url == null || url.isEmpty()) return;
        final File dir = new File(getFilesDir(), "voice");
        if (!dir.exists()) dir.mkdirs();
        final File cached = new File(dir, url.replaceAll("[^a-zA-Z0-9_.-]", "_"));
        if (cached.exists() && cached.length() > 0) {
            playLocalVoice(cached);
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    byte[] data = ApiClient.downloadBytes(ApiClient.voiceUrl(url));
                    if (data != null && data.length > 0) {
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(cached)) { fos.write(data); }
                        // Called from this worker thread; playLocalVoice moves itself onto the UI
                        // thread.
                        playLocalVoice(cached);
                    } else {
                        runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(ChatActivity.this, "语音下载失败", Toast.LENGTH_SHORT).show(); } });
                    }
                } catch (Exception e) {
                    // A partly written clip would pass as cached.
                    cached.delete();
                    runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(ChatActivity.this, "播放失败", Toast.LENGTH_SHORT).show(); } });
                }
            }
        }).start();
    }

    /**
     * Paints the text with a horizontal gradient as wide as the text measures now; if the text
     * changes, the gradient is not measured again. Opaque white keeps the shaded text at full
     * alpha, since a shader takes only the paint's alpha.
     */
    private void setGradientText(TextView tv, int... colors) {
        try {
            android.graphics.Shader shader = new android.graphics.LinearGradient(
                    0, 0, tv.getPaint().measureText(tv.getText().toString()), 0,
                    colors, null, android.graphics.Shader.TileMode.CLAMP);
            tv.getPaint().setShader(shader);
            tv.setTextColor(0xFFFFFFFF);
            tv.invalidate();
        } catch (Exception e) {}
    }

    /**
     * Resizes the left compound drawable to a square of dp converted to pixels (14 dp at density 3
     * is 42 px). Top, right and bottom drawables are cleared.
     */
    private void setLkIconSize(TextView tv, int dp) {
        try {
            android.graphics.drawable.Drawable[] ds = tv.getCompoundDrawables();
            if (ds[0] != null) {
                int px = Math.round(dp * getResources().getDisplayMetrics().density);
                ds[0].setBounds(0, 0, px, px);
                tv.setCompoundDrawables(ds[0], null, null, null);
            }
        } catch (Exception e) {}
    }

    private void playLocalVoice(final File f) {
        // Runs on the main thread whoever calls it, so player is only touched there.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Only one player exists at a time. Starting a clip stops and releases the
                    // previous one.
                    // stop() throws while that one is still preparing, and release() is valid in
                    // any state.
                    if (player != null) { try { player.stop(); } catch (Exception e) {} player.release(); player = null; }
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(f.getAbsolutePath());
                    // The listener is set after prepareAsync, but this code runs on the main
                    // thread, so the prepared callback cannot be handled until this runnable
                    // returns.
                    player.prepareAsync();
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override public void onPrepared(MediaPlayer mp) { mp.start(); Toast.makeText(ChatActivity.this, "播放中…", Toast.LENGTH_SHORT).show(); }
                    });
                } catch (Exception e) { Toast.makeText(ChatActivity.this, "播放失败", Toast.LENGTH_SHORT).show(); }
            }
        });
    }

    /**
     * Whitespace-only input is ignored. The local entry has id -1 and only name, text and time, so
     * its row has no uid tag and zero vip, role and badge until a server copy with the same name
     * and text replaces it.
     */
    private void doSend() {
        final String content = etInput.getText().toString().trim();
        if (content.isEmpty()) return;

        // 消息立刻上屏（带 pending 状态）
        final Msg local = new Msg();
        local.id = -1;
        local.username = Prefs.getUsername(this);
        local.content = content;
        local.time = System.currentTimeMillis() / 1000;
        local.pending = true;
        msgs.add(local);
        // The first message can arrive here before any poll, so the adapter may still need
        // creating.
        if (adapter == null) {
            adapter = new MsgAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        final int pos = msgs.size() - 1;
        listView.post(new Runnable() {
            @Override public void run() { listView.setSelection(pos); }
        });

        // 先清空输入框
        etInput.setText("");

        // 后台发送
        new Thread(new Runnable() {
            @Override public void run() {
                // The token is read on the worker thread at send time, not captured earlier.
                final ApiClient.Result r = ApiClient.send(Prefs.getToken(ChatActivity.this), content);
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (r.ok) {
                            // 发送成功，移除 pending 状态
                            local.pending = false;
                        } else {
                            // 失败：撤销局部消息，恢复输入框内容
                            msgs.remove(local);
                            if (adapter != null) adapter.notifyDataSetChanged();
                            // On failure the text goes back into the box with the cursor at its
                            // end, so the user can retry.
                            etInput.setText(content);
                            etInput.setSelection(content.length());
                            String err = r.error == null || r.error.isEmpty() ? "发送失败" : r.error;
                            Toast.makeText(ChatActivity.this, err, Toast.LENGTH_SHORT).show();
                        }
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * On confirm, clearing running lets both loops exit. Prefs are cleared so that onCreate of a
     * later chat screen finds no token, and then the login screen opens.
     */
    private void confirmLogout() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("确定退出当前账号？")
            .setPositiveButton("退出", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    running = false;
                    Prefs.clear(ChatActivity.this);
                    startActivity(new Intent(ChatActivity.this, LoginActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both loops. The stream thread may still be blocked inside streamNext until that
        // call returns.
        running = false;
        try { if (recorder != null) recorder.release(); } catch (Exception e) {}
        try { if (player != null) player.release(); } catch (Exception e) {}
        // shutdown() takes no new avatar downloads; tasks already queued still run.
        if (adapter != null) adapter.avatarExecutor.shutdown();
    }

    /**
     * Plain row data. time is in epoch seconds, and id -1 marks a locally added, unconfirmed
     * entry.
     */
    static class Msg {
        long id;
        String username;
        String content;
        long time;
        String uid;
        int vip;
        int role;
        int badge;
        boolean pending;  // 已乐观上屏，等待服务器
        String mtype;     // "text" 或 "voice"
        String voiceUrl;
        int duration;
    }

    /** 列表适配器 */
    private class MsgAdapter extends BaseAdapter {
        private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.CHINA);
        /**
         * Read once when the adapter is built. A row counts as the user's own when its username
         * equals this value.
         */
        private final String me = Prefs.getUsername(ChatActivity.this);
        /**
         * Six greys; colorFor picks one per name.
         */
        private final int[] AVATAR_COLORS = {0xFF3A3A3C, 0xFF636366, 0xFF8E8E93, 0xFF5A5A5E, 0xFFAEAEB2, 0xFF48484A};
        // 头像缓存（内存）
        private final Map<String, android.graphics.Bitmap> avatarCache = java.util.Collections.synchronizedMap(new HashMap<>());
        /**
         * Names with a load in progress, guarded by synchronizing on the set itself, so a name
         * never has two loads at once.
         */
        private final Set<String> avatarLoading = new HashSet<>();
        /**
         * Three threads for avatar downloads, shut down in onDestroy.
         */
        private final java.util.concurrent.ExecutorService avatarExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);

        /**
         * Index is abs(hashCode) % 6. Example: "a" hashes to 97, 97 % 6 = 1, so it gets the second
         * grey. A null name gets the first grey.
         */
        private int colorFor(String name) {
            if (name == null) return AVATAR_COLORS[0];
            int i = Math.abs(name.hashCode()) % AVATAR_COLORS.length;
            return AVATAR_COLORS[i];
        }

        /** 生成首字母头像 bitmap（144px） */
        private android.graphics.Bitmap makeInitialAvatar(String name, int color) {
            // Draws a 144 px circle in the given color with the name's first char in white at 60
            // px. Callers pass "?" for empty names, because substring(0, 1) needs at least one
            // char.
            int size = 48 * 3; // 144px
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(bmp);
            // 背景圆
            android.graphics.Paint bg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            bg.setColor(color);
            c.drawCircle(size / 2f, size / 2f, size / 2f, bg);
            // 首字母
            String initial = name.substring(0, 1);
            android.graphics.Paint tp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFFFFFFFF);
            tp.setTextSize(60f);
            tp.setTextAlign(android.graphics.Paint.Align.CENTER);
            android.graphics.Rect bounds = new android.graphics.Rect();
            tp.getTextBounds(initial, 0, initial.length(), bounds);
            // Centers the glyph vertically by moving the baseline down by the midpoint of its
            // bounds. Example: top -44 and bottom 0 give -22, so the baseline is at 72 + 22 = 94.
            c.drawText(initial, size / 2f, size / 2f - (bounds.top + bounds.bottom) / 2, tp);
            return bmp;
        }

        /** 异步加载头像（线程池 + 缓存） */
        private void tryLoadAvatar(String username) {
            // Marked as loading first, so repeated getView calls for the same name start only one
            // load. Both paths clear the mark before applying the result.
            synchronized (avatarLoading) {
                if (avatarLoading.contains(username)) return;
                avatarLoading.add(username);
            }
            // 1) 尝试从本地缓存加载
            android.graphics.Bitmap cached = AvatarCache.load(ChatActivity.this, username);
            if (cached != null) {
                android.graphics.Bitmap circle = AvatarUtil.toCircle(cached);
                synchronized (avatarLoading) { avatarLoading.remove(username); }
                if (circle != null) {
                    avatarCache.put(username, circle);
                    // Posted to the list so the refresh runs on the main thread.
                    listView.post(new Runnable() { @Override public void run() { if (adapter != null) adapter.notifyDataSetChanged(); } });
                }
                // 异步后台检查更新
                AvatarCache.checkAndRefresh(ChatActivity.this, username, new Runnable() {
                    @Override public void run() {
                        android.graphics.Bitmap fresh = AvatarCache.load(ChatActivity.this, username);
                        if (fresh != null) {
                            android.graphics.Bitmap fc = AvatarUtil.toCircle(fresh);
                            if (fc != null) {
                                avatarCache.put(username, fc);
                                listView.post(new Runnable() { @Override public void run() { if (adapter != null) adapter.notifyDataSetChanged(); } });
                            }
                        }
                    }
                });
                return;
            }
            // 2) 无缓存 → 直接下载
            avatarExecutor.execute(new Runnable() {
                @Override public void run() {
                    android.graphics.Bitmap bmp = ApiClient.downloadBitmap(ApiClient.avatarUrl(username));
                    synchronized (avatarLoading) { avatarLoading.remove(username); }
                    if (bmp != null) {
                        AvatarCache.save(ChatActivity.this, username, bmp);
                        android.graphics.Bitmap circle = AvatarUtil.toCircle(bmp);
                        if (circle != null) {
                            avatarCache.put(username, circle);
                            listView.post(new Runnable() { @Override public void run() { if (adapter != null) adapter.notifyDataSetChanged(); } });
                        }
                    }
                }
            });
        }

        /** 同步获取头像 bitmap（已缓存则返回，否则返回首字母头像并触发异步加载） */
        private android.graphics.Bitmap avatarFor(String username) {
            // Tries memory first, then disk, then falls back to an initial avatar.
            android.graphics.Bitmap b = avatarCache.get(username);
            if (b != null) return b;
            // 先尝试同步读本地磁盘缓存
            android.graphics.Bitmap local = AvatarCache.load(ChatActivity.this, username);
            if (local != null) {
                android.graphics.Bitmap circle = AvatarUtil.toCircle(local);
                if (circle != null) { avatarCache.put(username, circle); return circle; }
            }
            // 显示首字母头像 + 触发异步加载
            int color = colorFor(username);
            b = makeInitialAvatar(username, color);
            // The initial avatar is stored right away, so later binds skip the disk read and do
            // not start another load. A loaded avatar overwrites it.
            avatarCache.put(username, b);
            tryLoadAvatar(username);
            return b;
        }

        @Override public int getCount() { return msgs.size(); }
        @Override public Object getItem(int position) { return msgs.get(position); }
        /**
         * Every local pending entry reports -1 here.
         */
        @Override public long getItemId(int position) { return msgs.get(position).id; }

        @Override
        public android.view.View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every setting made in one branch below is undone in the other
            // (drawables, listener, shader, visibility, alpha), so a row does not keep the
            // previous message's look.
            android.view.View v = convertView;
            if (v == null) v = getLayoutInflater().inflate(R.layout.item_msg, parent, false);
            final Msg fm = msgs.get(position);

            LinearLayout msgRow = v.findViewById(R.id.msg_row);
            LinearLayout avatarWrap = v.findViewById(R.id.msg_avatar_wrap);
            ImageView avatar = v.findViewById(R.id.msg_avatar);
            TextView uidNum = v.findViewById(R.id.uid_num);
            ImageView uidIcon = v.findViewById(R.id.uid_icon);
            LinearLayout uidTag = v.findViewById(R.id.uid_tag);
            LinearLayout bodyWrap = v.findViewById(R.id.msg_body);
            TextView user = v.findViewById(R.id.msg_user);
            TextView roleLeft = v.findViewById(R.id.msg_role_left);
            TextView roleRight = v.findViewById(R.id.msg_role_right);
            TextView badgeTag = v.findViewById(R.id.msg_badge);
            TextView content = v.findViewById(R.id.msg_content);

            final String voiceUrl = fm.voiceUrl;
            // Only voice rows with a non-empty URL get the play icon and a click that plays the
            // clip.
            if ("voice".equals(fm.mtype) && voiceUrl != null && !voiceUrl.isEmpty()) {
                content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_voice_play, 0, 0, 0);
                content.setCompoundDrawablePadding(6);
                content.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { playVoice(voiceUrl); }
                });
            } else {
                content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                content.setOnClickListener(null);
            }

            boolean isMe = fm.username != null && fm.username.equals(me);
            final String name = (fm.username != null && !fm.username.isEmpty()) ? fm.username : "?";
            android.graphics.Bitmap ava = avatarFor(name);
            avatar.setImageBitmap(ava);

            // 头像可点击查看用户信息
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showUserDialog(fm);
                }
            });

            // UID 标签
            if (fm.uid != null && !fm.uid.isEmpty()) {
                uidTag.setVisibility(View.VISIBLE);
                uidNum.setText(fm.uid);
                // UID icon: vip=2 彩虹, vip=1 金色, else 不显示图标
                if (fm.vip == 2) {
                    uidIcon.setVisibility(View.VISIBLE);
                    uidIcon.setImageResource(R.drawable.ic_lk_rainbow);
                    uidNum.setBackgroundResource(R.drawable.qq_tag_bg);
                    uidNum.getPaint().setShader(null);
                    uidNum.setTextColor(0xFFFFFFFF);
                    uidNum.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                    uidNum.setTextSize(7);
                    uidNum.setPadding(3, 1, 8, 1);
                } else if (fm.vip == 1) {
                    uidIcon.setVisibility(View.VISIBLE);
                    uidIcon.setImageResource(R.drawable.ic_lk_gold);
                    uidNum.setBackgroundResource(R.drawable.qq_tag_gold);
                    uidNum.getPaint().setShader(null);
                    uidNum.setTextColor(0xFFFFFFFF);
                    uidNum.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                    uidNum.setTextSize(7);
                    uidNum.setPadding(3, 1, 8, 1);
                } else {
                    uidIcon.setVisibility(View.GONE);
                    uidNum.setBackgroundResource(R.drawable.bg_uid);
                    uidNum.setTextColor(0xFF8E8E93);
                    uidNum.getPaint().setShader(null);
                    uidNum.setTypeface(android.graphics.Typeface.DEFAULT);
                    uidNum.setTextSize(8);
                    uidNum.setPadding(6, 2, 6, 2);
                }
            } else {
                uidTag.setVisibility(View.GONE);
            }

            // 布局调整（左右翻转用户容器和头像容器顺序）
            msgRow.removeView(avatarWrap);
            if (isMe) { msgRow.addView(avatarWrap); bodyWrap.setGravity(Gravity.END); }
            else { msgRow.addView(avatarWrap, 0); bodyWrap.setGravity(Gravity.START); }

            // 角色标签（自己用左侧标签、对方用右侧标签）
            if (fm.role == 1) {
                if (isMe) { roleLeft.setVisibility(View.VISIBLE); roleRight.setVisibility(View.GONE); }
                else { roleLeft.setVisibility(View.GONE); roleRight.setVisibility(View.VISIBLE); }
            } else {
                roleLeft.setVisibility(View.GONE); roleRight.setVisibility(View.GONE);
            }

            user.setText(name);
            // 用户等级标签：badge=1 金色  badge=2 彩虹渐变  其他 隐藏
            if (fm.badge == 1) {
                badgeTag.setTextColor(0xFFD7A000);
                badgeTag.getPaint().setShader(null);
                badgeTag.setVisibility(android.view.View.VISIBLE);
            } else if (fm.badge == 2) {
                badgeTag.setTextColor(0xFFFFFFFF);
                // Posted so the gradient is built after layout gives the badge a width. Math.max
                // keeps the gradient at least 1 px wide if the width is still 0.
                badgeTag.post(new Runnable() { @Override public void run() {
                    android.graphics.LinearGradient s = new android.graphics.LinearGradient(
                        0, 0, Math.max(badgeTag.getWidth(),1), 0,
                        new int[]{0xFFFF0000, 0xFFFF7F00, 0xFFFFFF00, 0xFF00FF00, 0xFF00BFFF, 0xFF0000FF, 0xFF8B00FF},
                        null, android.graphics.Shader.TileMode.CLAMP);
                    badgeTag.getPaint().setShader(s);
                    badgeTag.invalidate();
                }});
                badgeTag.setVisibility(android.view.View.VISIBLE);
            } else {
                badgeTag.getPaint().setShader(null);
                badgeTag.setVisibility(android.view.View.GONE);
            }
            content.setText(fm.content);
            if (isMe) {
                content.setBackgroundResource(R.drawable.bg_bubble_me);
                content.setTextColor(0xFFFFFFFF);
            } else {
                content.setBackgroundResource(R.drawable.bg_bubble_other);
                content.setTextColor(0xFF1A1A1A);
            }

            // pending 状态：半透明 + "发送中"
            if (fm.pending) {
                v.setAlpha(0.55f);
                user.setText(name + " · 发送中");
            } else {
                v.setAlpha(1.0f);
            }

            // 新消息渐显动画
            if (newMsgArrived && position >= lastCount) {
                android.view.animation.AlphaAnimation anim = new android.view.animation.AlphaAnimation(0f, 1f);
                anim.setDuration(350);
                v.startAnimation(anim);
            }
            // 最后一条处理完后重置标志
            if (position == msgs.size() - 1) {
                newMsgArrived = false;
                lastCount = msgs.size();
            }

            return v;
        }
    }
}
