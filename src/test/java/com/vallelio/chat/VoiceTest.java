package com.vallelio.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class VoiceTest extends ChatTestBase {

    private static final byte[] CLIP = {1, 2, 3, 4};

    private ChatActivity chat;
    private TextView hold;

    private String openChatInVoiceMode() throws Exception {
        String me = login("me").data.optString("token");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat = open(ChatActivity.class);
        chat.findViewById(R.id.btn_voice_toggle).performClick();
        hold = chat.findViewById(R.id.btn_hold_talk);
        return me;
    }

    private void touch(int action) {
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private int roomMessages(String token) {
        return ApiClient.getMessages(token, 0).data.optJSONArray("messages").length();
    }

    @Test
    public void holdRecordsAndReleaseUploadsAndSendsTheClip() throws Exception {
        server();
        String me = openChatInVoiceMode();
        assertEquals(View.VISIBLE, hold.getVisibility());
        assertEquals("按住 说话", hold.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.et_input).getVisibility());

        touch(MotionEvent.ACTION_DOWN);
        // Robolectric's recorder writes no file: put the clip where a device's recorder would.
        Field path = ChatActivity.class.getDeclaredField("recordPath");
        path.setAccessible(true);
        Files.write(new File((String) path.get(chat)).toPath(), CLIP);
        Thread.sleep(600);
        touch(MotionEvent.ACTION_UP);

        ListView list = chat.findViewById(R.id.list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getAdapter().getItemId(0) > 0);
        JSONObject sent = ApiClient.getMessages(me, 0).data.getJSONArray("messages").getJSONObject(0);
        assertEquals("voice", sent.getString("type"));
        assertArrayEquals(CLIP, ApiClient.downloadBytes(ApiClient.voiceUrl(sent.getString("voice_url"))));
    }

    @Test
    public void tooShortOrCancelledSendsNothing() throws Exception {
        server();
        String me = openChatInVoiceMode();
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertEquals("说话时间太短", toast());

        touch(MotionEvent.ACTION_DOWN);
        assertEquals("松开 发送", hold.getText().toString());
        touch(MotionEvent.ACTION_CANCEL);
        assertEquals("按住 说话", hold.getText().toString());
        Thread.sleep(300);
        assertEquals(0, roomMessages(me));
    }

    private void tapAndHearIt(ListView list) throws Exception {
        ShadowToast.reset();
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.msg_content).performClick();
        until(() -> "播放中…".equals(toast()));
    }

    @Test
    public void tappingAVoiceBubbleFetchesTheClipOnceAndPlaysIt() throws Exception {
        server();
        login("me");
        String bob = token("bob");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.m4a");
        Files.write(clip.toPath(), CLIP);
        String url = ApiClient.uploadVoice(bob, clip.getPath(), 1500).data.getString("url");
        String dmUrl = ApiClient.uploadVoice(bob, clip.getPath(), 1500).data.getString("url");
        ApiClient.sendRaw(bob, new JSONObject().put("type", "voice").put("voice_url", url).put("duration", 1).toString());
        ApiClient.sendRaw(bob, new JSONObject().put("type", "voice").put("voice_url", dmUrl).put("duration", 2).put("to", "me").toString());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        chat = open(ChatActivity.class);
        ListView room = chat.findViewById(R.id.list);
        tapAndHearIt(room);
        DMActivity dm = open(DMActivity.class, new Intent(chat, DMActivity.class).putExtra("to_user", "bob"));
        tapAndHearIt(dm.findViewById(R.id.dm_list));
        assertNotNull(row(dm.findViewById(R.id.dm_list), "语音 2\""));
        for (String u : new String[]{url, dmUrl}) {
            File cached = new File(chat.getFilesDir(), "voice/" + u.replaceAll("[^a-zA-Z0-9_.-]", "_"));
            assertArrayEquals(CLIP, Files.readAllBytes(cached.toPath()));
        }

        server.destroy();
        server.waitFor();
        tapAndHearIt(room);
    }
}
