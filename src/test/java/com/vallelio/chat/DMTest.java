/*
 * Drives DMActivity against a freshly started server, with a second user, bob, acting through
 * ApiClient to send direct and room messages and read receipts. Each test starts the server, logs
 * in as me, opens the conversation with openDm and then waits with until for rows to appear.
 * status reads a row's receipt icon as the drawable resource it was created from, so the checks
 * compare it against R.drawable.ic_check and ic_check2.
 */
package com.vallelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DMTest extends ChatTestBase {

    /**
     * Set by openDm and read by status and the assertions, so each test calls openDm before using
     * them.
     */
    private DMActivity dm;
    private ListView list;

    private void openDm(String with) {
        dm = open(DMActivity.class, new Intent(RuntimeEnvironment.getApplication(), DMActivity.class).putExtra("to_user", with));
        list = dm.findViewById(R.id.dm_list);
    }

    /**
     * row returns null when no row shows content, so callers wait for that row to appear before
     * calling this.
     */
    private int status(String content) {
        ImageView v = row(list, content).findViewById(R.id.msg_status);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void conversationLoadsSendsAndShowsReadReceipts() throws Exception {
        server();
        login("me");
        String bob = token("bob");
        // Sent before the conversation opens, so only the first load can bring it, not a later
        // event.
        ApiClient.send(bob, "hey", "me");
        ApiClient.streamNext(bob, 100); // bob's place in his stream: from now on

        openDm("bob");
        until(() -> row(list, "hey") != null);
        // Opening the conversation must mark bob's message read, and bob's stream then carries an
        // event of type read that names me as the reader.
        JSONObject read = new JSONObject(ApiClient.streamNext(bob, 5000));
        assertEquals("read", read.optString("type"));
        assertEquals("me", read.optString("by"));

        ((EditText) dm.findViewById(R.id.dm_input)).setText("yo");
        dm.findViewById(R.id.dm_send).performClick();
        // Checked straight after the click with the looper not yet run, so the row for yo must
        // already be in the list with a dimmed status icon.
        assertEquals(0.4f, row(list, "yo").findViewById(R.id.msg_status).getAlpha(), 0.001);
        // Once the looper has run, a row shows the name me and the yo row carries the single
        // check.
        until(() -> row(list, "me") != null && status("yo") == R.drawable.ic_check);
        // bob marks me's messages read, after which the yo row must switch to the double check.
        ApiClient.markRead(bob, "me");
        until(() -> status("yo") == R.drawable.ic_check2);

        // room only is a room message and must stay out of the conversation; the count of 3 is
        // hey, yo and again.
        ApiClient.send(bob, "room only");
        ApiClient.send(bob, "again", "me");
        until(() -> row(list, "again") != null);
        assertNull(row(list, "room only"));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void reopenedConversationKeepsReadReceipts() throws Exception {
        // Receipts must come from the history load alone: seen was read before the conversation
        // opened and unseen was sent after, with no events involved.
        server();
        login("me");
        String me = Prefs.getToken(RuntimeEnvironment.getApplication());
        String bob = token("bob");
        ApiClient.send(me, "seen", "bob");
        ApiClient.markRead(bob, "me");
        ApiClient.send(me, "unseen", "bob");

        openDm("bob");
        until(() -> row(list, "unseen") != null);
        assertEquals(R.drawable.ic_check2, status("seen"));
        assertEquals(R.drawable.ic_check, status("unseen"));
    }

    @Test
    public void recycledRowShowsTheUidTagOfItsOwnMessage() throws Exception {
        server("--vip", "bob=1");
        String me = login("me").data.optString("token");
        ApiClient.send(token("bob"), "gold", "me");
        ApiClient.send(me, "plain", "bob");
        openDm("bob");
        until(() -> row(list, "plain") != null);
        // Replaces the session with one holding an empty uid and vip 0, so the message sent next
        // has no uid.
        Prefs.saveLogin(RuntimeEnvironment.getApplication(), new JSONObject().put("token", me).put("username", "me"));
        ((EditText) dm.findViewById(R.id.dm_input)).setText("no uid yet");
        dm.findViewById(R.id.dm_send).performClick();

        // Rows in order are gold from the vip user, plain, then no uid yet; index 1, built from
        // scratch, gives the uid text size of a plain row.
        float plainSize = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.uid_num)).getTextSize();
        View v = list.getAdapter().getView(0, null, list);
        TextView uid = v.findViewById(R.id.uid_num);
        // Rebinding the vip row's view to the plain message must drop the left drawable and
        // restore the plain text size.
        list.getAdapter().getView(1, v, list);
        assertNull(uid.getCompoundDrawables()[0]);
        assertEquals(plainSize, uid.getTextSize(), 0.01);
        // Binding the uid-less row and then the plain row again must leave the uid tag visible.
        list.getAdapter().getView(2, v, list);
        list.getAdapter().getView(1, v, list);
        assertEquals(View.VISIBLE, v.findViewById(R.id.uid_tag).getVisibility());
    }

    @Test
    public void bannedAccountIsToldSo() throws Exception {
        server("--ban", "me");
        login("me");
        token("bob");
        openDm("bob");
        ((EditText) dm.findViewById(R.id.dm_input)).setText("yo");
        dm.findViewById(R.id.dm_send).performClick();
        // After the expected toast, the failed send must leave the list empty and the typed text
        // still in the input.
        until(() -> "\u8d26\u53f7\u5df2\u88ab\u5c01\u7981".equals(toast()));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("yo", ((EditText) dm.findViewById(R.id.dm_input)).getText().toString());
    }
}
