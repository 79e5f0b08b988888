/*
 * Takes a username and password and sends them to the server as a login or a registration on a
 * background thread. On success it stores the answer with Prefs.saveLogin and replaces itself with
 * ChatActivity. Both buttons share submit, which differs only in its register flag, and the screen
 * is touched again only through runOnUiThread.
 */
package com.vallelio.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Login screen: logs in or registers, keeps the session in Prefs and opens the chat room.
 */
public class LoginActivity extends Activity {

    private EditText etUser;
    private EditText etPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EdgeToEdge.apply(this);

        etUser = findViewById(R.id.et_user);
        etPass = findViewById(R.id.et_pass);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(false); }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(true); }
        });
        BtnFx.press(findViewById(R.id.btn_login));
        BtnFx.press(findViewById(R.id.btn_register));
    }

    private void submit(final boolean register) {
        // The name is trimmed but the password is not, so a name of only spaces counts as empty
        // while spaces in a password are sent as typed.
        final String user = etUser.getText().toString().trim();
        final String pass = etPass.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // ApiClient calls block, so the request runs on its own thread, and the Toast and activity
        // switch are posted back to the main thread.
        new Thread(new Runnable() {
            public void run() {
                final ApiClient.Result r = register ? ApiClient.register(user, pass) : ApiClient.login(user, pass);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A non-200 answer or a network failure leaves ok false with its own error
                        // text; a server answer of ok false with no error falls back to the text
                        // for the action tried.
                        if (r.ok && r.data != null) {
                            Prefs.saveLogin(LoginActivity.this, r.data);
                            startActivity(new Intent(LoginActivity.this, ChatActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            // Finishing here keeps Back in the chat room from returning to this
                            // screen.
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this,
                                r.error != null ? r.error : (register ? "注册失败" : "登录失败"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
