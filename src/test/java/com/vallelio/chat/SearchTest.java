/*
 * Checks SearchActivity, which is opened from the room's search button after logging in as me.
 * Typing runs a search after a 400 ms pause, while the button searches at once. Each result shows
 * the user's name and the uid with the LK prefix, and tapping a row starts DMActivity with that
 * user. Not-found, blank, stale and failed searches are checked through the hint text.
 */
package com.vallelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class SearchTest extends ChatTestBase {

    private SearchActivity search;
    private ListView list;
    private TextView hint;

    private void openSearch() throws Exception {
        login("me");
        ChatActivity chat = open(ChatActivity.class);
        chat.findViewById(R.id.btn_search).performClick();
        search = (SearchActivity) follow(chat);
        list = search.findViewById(R.id.list);
        hint = search.findViewById(R.id.tv_hint);
    }

    private void searchNow(String q) {
        ((EditText) search.findViewById(R.id.et_search)).setText(q);
        search.findViewById(R.id.btn_search).performClick();
    }

    @Test
    public void typingSearchesAfter400msAndATapOpensADm() throws Exception {
        server();
        String uid = ApiClient.register("bobby", "pw").data.optString("uid");
        openSearch();
        ((EditText) search.findViewById(R.id.et_search)).setText("bob");
        // 399 ms of looper time must not start the search; the real sleep gives any request that
        // did start time to answer before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(list, "bobby"));
        // One more millisecond reaches the 400 ms delay, so the search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        until(() -> row(list, "bobby") != null);
        assertEquals(View.GONE, hint.getVisibility());
        assertNotNull(row(list, "LK" + uid));

        row(list, "bobby").performClick();
        Intent dm = shadowOf(search).getNextStartedActivity();
        assertEquals(DMActivity.class.getName(), dm.getComponent().getClassName());
        assertEquals("bobby", dm.getStringExtra("to_user"));
    }

    @Test
    public void searchByIdNotFoundBlankAndError() throws Exception {
        server();
        String uid = ApiClient.register("bobby", "pw").data.optString("uid");
        openSearch();
        // Searching by the uid alone finds the user.
        searchNow(uid);
        until(() -> row(list, "bobby") != null);

        searchNow("nobody");
        until(() -> "没有找到该用户".equals(hint.getText().toString()));
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(0, list.getAdapter().getCount());

        searchNow("bobby");
        ((EditText) search.findViewById(R.id.et_search)).setText("nobody");
        Thread.sleep(300); // the answer for "bobby" comes after the text changed
        shadowOf(Looper.getMainLooper()).idle();
        // An answer for text that is no longer in the field must not be shown.
        assertNull(row(list, "bobby"));

        // Text of only spaces brings back the starting hint, checked at once without any wait.
        searchNow("  ");
        assertEquals("输入用户名或 ID 搜索好友，点击进入私聊", hint.getText().toString());

        // Stopping the server and waiting for it to exit makes the next search fail to connect,
        // and the hint then shows ApiClient's connection-failure text.
        server.destroy();
        server.waitFor();
        searchNow("bobby");
        until(() -> "网络连接失败".equals(hint.getText().toString()));
    }
}
