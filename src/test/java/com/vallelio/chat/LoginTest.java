/*
 * Checks the login screen. Launching ChatActivity with no stored token must finish it and start
 * LoginActivity. Registering must store the whole session from the server's answer and open the
 * room. A blank field or a wrong password must keep the screen open, show a toast and store no
 * token.
 */
package com.vallelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ChatTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs without a server, so the redirect can only depend on the empty session.
     */
    @Test
    public void launcherWithoutTokenOpensLoginAndFinishes() throws Exception {
        ChatActivity chat = open(ChatActivity.class);
        assertTrue(chat.isFinishing());
        assertTrue(follow(chat) instanceof LoginActivity);
    }

    @Test
    public void registerKeepsSessionAndOpensChat() throws Exception {
        // These options make ann vip level 2 and an administrator, so the stored vip and role show
        // that the session was filled from the server's answer.
        server("--vip", "ann=2", "--admin", "ann");
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_user)).setText("ann");
        ((EditText) login.findViewById(R.id.et_pass)).setText("secret");
        login.findViewById(R.id.btn_register).performClick();
        until(() -> login.isFinishing());
        assertEquals("ann", Prefs.getUsername(app));
        assertEquals(2, Prefs.getVip(app));
        assertTrue(Prefs.getRole(app));
        assertFalse(Prefs.getUid(app).isEmpty());
        Activity chat = follow(login);
        assertTrue(chat instanceof ChatActivity);
        assertFalse(chat.isFinishing());
    }

    @Test
    public void blankFieldOrWrongPasswordSaysSoAndStays() throws Exception {
        server();
        ApiClient.register("ann", "secret");
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_user)).setText("ann");
        // The password is still blank, so the toast is checked at once, without running the
        // looper.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入用户名和密码", toast());
        ((EditText) login.findViewById(R.id.et_pass)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        until(() -> "用户名或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        // A failed login must leave the session without a token.
        assertNull(Prefs.getToken(app));
    }
}
