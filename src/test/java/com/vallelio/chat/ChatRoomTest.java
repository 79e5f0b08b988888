/*
 * Drives ChatActivity against a test server started for each test and checks its rows, its message
 * store and its dialogs. openChat fills chat and list, which the tests search with row, and stored
 * looks through the store's 100 newest messages. The tests cover the first load from disk and
 * server, the pending row of a send, a refused send, the user card, and logging out from the
 * online count.
 */
package com.vallelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ChatRoomTest extends ChatTestBase {

    private ChatActivity chat;
    private ListView list;

    private void openChat() {
        chat = open(ChatActivity.class);
        list = chat.findViewById(R.id.list);
    }

    private boolean stored(String content) {
        // Only the 100 newest are searched, so a message older than those counts as not stored.
        for (ChatActivity.Msg m : MsgStore.queryRecent(chat, 100)) if (m.content.equals(content)) return true;
        return false;
    }

    @Test
    public void roomShowsStoredPolledAndStreamedMessagesAndTheAnnouncement() throws Exception {
        server("--announce", "今晚维护");
        login("me");
        String bob = token("bob");
        ApiClient.send(bob, "old");
        ChatActivity.Msg old = new ChatActivity.Msg();
        old.id = 1;
        old.username = "bob";
        old.content = "old";
        // The first message is also put straight into the store, so it can be shown before the
        // server answers.
        MsgStore.insert(RuntimeEnvironment.getApplication(), old);
        ApiClient.send(bob, "before");

        openChat();
        // Checked without until: a stored message is on screen as soon as setup returns, before
        // any server answer has been handled.
        assertNotNull(row(list, "old"));
        TextView online = chat.findViewById(R.id.tv_online);
        // Two users, me and bob, are registered, hence the online count of 2.
        until(() -> row(list, "before") != null && online.getText().toString().equals("在线 2"));
        until(() -> chat.findViewById(R.id.ann_bar).getVisibility() == View.VISIBLE);
        assertEquals("今晚维护", ((TextView) chat.findViewById(R.id.ann_text)).getText().toString());
        assertTrue(stored("before"));

        Thread.sleep(300); // the stream's first call reaches the server
        ApiClient.send(bob, "secret", "me");
        ApiClient.send(bob, "live");
        until(() -> stored("live"));
        until(() -> row(list, "live") != null);
        // The direct message to me is sent before "live" has arrived, yet it never becomes a room
        // row.
        assertNull(row(list, "secret"));
    }

    @Test
    public void sentTextIsPendingUntilTheServerCopyReplacesIt() throws Exception {
        server();
        String me = login("me").data.optString("token");
        openChat();
        EditText input = chat.findViewById(R.id.et_input);
        input.setText("hello");
        chat.findViewById(R.id.btn_send).performClick();
        // Right after the click the row exists with the pending name line and is dimmed to 0.55,
        // and the input is cleared.
        View pending = row(list, "me · 发送中");
        assertEquals(0.55f, pending.getAlpha(), 0.001);
        assertEquals("", input.getText().toString());
        // The server's copy replaces the pending row rather than joining it: the count stays 1
        // while the test waits for a positive item id.
        until(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItemId(0) > 0);
        assertEquals(1f, row(list, "me").getAlpha(), 0.001);

        // Input of only spaces sends nothing: no row is added, and the server still holds exactly
        // one message.
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ApiClient.getMessages(me, 0).data.optJSONArray("messages").length());
    }

    @Test
    public void failedSendRemovesTheRowAndRestoresTheText() throws Exception {
        // The server is started refusing sends from me, and the toast that appears carries the
        // server's error text.
        server("--ban", "me");
        login("me");
        openChat();
        EditText input = chat.findViewById(R.id.et_input);
        input.setText("hello");
        chat.findViewById(R.id.btn_send).performClick();
        until(() -> "禁止发言".equals(toast()));
        assertNull(row(list, "hello"));
        assertEquals("hello", input.getText().toString());
    }

    @Test
    public void avatarTapShowsTheUserCard() throws Exception {
        // bob is made VIP 2 and an administrator, which the card shows by making dlg_role visible.
        server("--vip", "bob=2", "--admin", "bob");
        login("me");
        String uid = ApiClient.register("bob", "pw").data.optString("uid");
        ApiClient.send(ApiClient.login("bob", "pw").data.optString("token"), "hi");
        openChat();
        until(() -> row(list, "hi") != null);
        row(list, "hi").findViewById(R.id.msg_avatar).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("bob", ((TextView) card.findViewById(R.id.dlg_name)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.dlg_role).getVisibility());
        TextView uidTag = card.findViewById(R.id.dlg_uid);
        assertEquals(uid, uidTag.getText().toString());
        // Lets 200 ms of the uid tag's colour animation run before its colour is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Full red with less green than any gold shade: rainbow's first step (red to orange), or
        // its last colour where animations jump to their end.
        int c = ((GradientDrawable) uidTag.getBackground()).getColor().getDefaultColor();
        assertEquals(0xFF, (c >> 16) & 0xFF);
        assertTrue(((c >> 8) & 0xFF) < 0xA0);
    }

    @Test
    public void longPressOnOnlineCountLogsOut() throws Exception {
        server();
        login("me");
        openChat();
        chat.findViewById(R.id.tv_online).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work so the session is cleared and the activity finishes before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Prefs.getToken(chat));
        assertTrue(chat.isFinishing());
        // follow opens whatever the chat screen started last, which must be the login screen.
        assertTrue(follow(chat) instanceof LoginActivity);
    }
}
