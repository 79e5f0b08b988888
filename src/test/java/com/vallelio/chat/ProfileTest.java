/*
 * Checks ProfileActivity, which each test opens through the room's profile button. pick writes
 * image bytes to a cache file and answers the activity's pick request with that file's Uri, as a
 * gallery would. The tests cover the shown name and uid label, which badges can be worn at a given
 * vip level, the avatar upload with its shrinking and its failure path, and logout through the
 * confirmation dialog.
 */
package com.vallelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends ChatTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    private ProfileActivity openFromTheRoom() throws Exception {
        ChatActivity chat = open(ChatActivity.class);
        chat.findViewById(R.id.btn_profile).performClick();
        return (ProfileActivity) follow(chat);
    }

    /**
     * Takes the intent from the activity's latest startActivityForResult and returns it with
     * RESULT_OK, so btn_choose must have asked for a result.
     */
    private void pick(ProfileActivity profile, byte[] image) throws Exception {
        File f = new File(app.getCacheDir(), "pick.png");
        Files.write(f.toPath(), image);
        profile.findViewById(R.id.btn_choose).performClick();
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void showsTheUserAndWearsOnlyUnlockedBadges() throws Exception {
        // At vip level 1, badge 1 can be worn and badge 2 is refused with a toast.
        server("--vip", "me=1");
        String uid = login("me").data.optString("uid");
        ProfileActivity profile = openFromTheRoom();
        assertEquals("me", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
        TextView tvUid = profile.findViewById(R.id.tv_uid);
        assertEquals("LK" + uid, tvUid.getText().toString());
        assertEquals(0xFF1A1A1A, tvUid.getCurrentTextColor());
        until(() -> ((ImageView) profile.findViewById(R.id.iv_avatar)).getDrawable() != null);

        profile.findViewById(R.id.tv_badge_2).performClick();
        assertEquals("炫彩靓号未开通，请联系管理员", toast());
        profile.findViewById(R.id.tv_badge_1).performClick();
        until(() -> "已佩戴靓号标".equals(toast()));
        assertEquals(1, Prefs.getBadge(app));
        // The badge is checked both in Prefs and in the server's login answer, so it must have
        // been sent to the server as well as stored.
        assertEquals(1, ApiClient.login("me", "pw").data.optInt("badge"));
    }

    @Test
    public void pickedImageIsShrunkAndUploadedAndAFailureShowsTheServersAgain() throws Exception {
        server();
        login("me");
        ProfileActivity profile = openFromTheRoom();
        // A 1024 x 768 red PNG; the server then holds a 256 x 192 avatar, the same 4:3 shape
        // scaled down by a factor of 4.
        pick(profile, image(1024, 768, 0xFFFF0000, Bitmap.CompressFormat.PNG));
        until(() -> "头像已更新".equals(toast()));
        Bitmap up = ApiClient.downloadBitmap(ApiClient.avatarUrl("me"));
        assertEquals(256, up.getWidth());
        assertEquals(192, up.getHeight());

        // The unknown token makes the next upload fail, after which the view must show the
        // server's red avatar again instead of the green pick.
        Prefs.saveLogin(app, new JSONObject().put("token", "expired").put("username", "me"));
        pick(profile, image(300, 300, 0xFF00FF00, Bitmap.CompressFormat.PNG));
        until(() -> "请先登录".equals(toast()));
        ImageView iv = profile.findViewById(R.id.iv_avatar);
        until(() -> red(center(iv)));
    }

    @Test
    public void logoutDialogClearsTheSessionAndOpensLogin() throws Exception {
        server();
        login("me");
        ProfileActivity profile = openFromTheRoom();
        profile.findViewById(R.id.btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming clears the token with no looper run and starts LoginActivity.
        dialog.findViewById(R.id.dlg_ok).performClick();
        assertNull(Prefs.getToken(app));
        assertTrue(follow(profile) instanceof LoginActivity);
    }
}
