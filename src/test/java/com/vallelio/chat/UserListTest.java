package com.vallelio.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class UserListTest extends ChatTestBase {

    private UserListActivity openFromTheRoom() throws Exception {
        login("me");
        ChatActivity chat = open(ChatActivity.class);
        chat.findViewById(R.id.tv_online).performClick();
        return (UserListActivity) follow(chat);
    }

    @Test
    public void listsWhoIsOnlineAndATapOpensADm() throws Exception {
        server();
        ApiClient.getOnline(token("bob"));
        UserListActivity users = openFromTheRoom();
        ListView list = users.findViewById(R.id.user_list);
        until(() -> row(list, "bob") != null);
        assertEquals(View.GONE, users.findViewById(R.id.empty_tip).getVisibility());

        list.performItemClick(row(list, "bob"), 0, 0);
        Intent dm = shadowOf(users).getNextStartedActivity();
        assertEquals(DMActivity.class.getName(), dm.getComponent().getClassName());
        assertEquals("bob", dm.getStringExtra("to_user"));
    }

    @Test
    public void emptyTipWhenNobodyElseIsOnline() throws Exception {
        server();
        UserListActivity users = openFromTheRoom();
        until(() -> users.findViewById(R.id.empty_tip).getVisibility() == View.VISIBLE);
    }
}
