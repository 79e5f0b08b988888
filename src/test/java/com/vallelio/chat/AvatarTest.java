/*
 * Checks that avatars reach list rows and the on-disk AvatarCache, against a test server started
 * for each test. Each test uploads a red JPEG as bob, opens a screen, waits with until for bob's
 * row, and then checks that both the row's avatar and the stored copy are red at their centre.
 */
package com.vallelio.chat;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AvatarTest extends ChatTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * JPEG is lossy, so the red comes back only near 0xFFFF0000; red() accepts a red channel above
     * 0xF0 and green below 0x10.
     */
    private static String jpeg(int color) {
        return Base64.encodeToString(image(64, 64, color, Bitmap.CompressFormat.JPEG), Base64.NO_WRAP);
    }

    private static ImageView avatar(ListView list, String name, int id) {
        return row(list, name).findViewById(id);
    }

    @Test
    public void roomRowShowsTheServersPictureAndStoresIt() throws Exception {
        server();
        login("me");
        String bob = token("bob");
        ApiClient.uploadAvatar(bob, jpeg(0xFFFF0000));
        ApiClient.send(bob, "hi");
        ChatActivity chat = open(ChatActivity.class);
        ListView list = chat.findViewById(R.id.list);
        until(() -> row(list, "hi") != null);
        until(() -> red(center(avatar(list, "hi", R.id.msg_avatar))));
        // (32, 32) is the centre of the 64 by 64 upload.
        assertTrue(red(AvatarCache.load(app, "bob").getPixel(32, 32)));
    }

    @Test
    public void storedAvatarIsShownThenRefreshedWhenTheServersChanged() throws Exception {
        server();
        login("me");
        String bob = token("bob");
        ApiClient.uploadAvatar(bob, jpeg(0xFFFF0000));
        ApiClient.getOnline(bob);
        byte[] green = image(64, 64, 0xFF00FF00, Bitmap.CompressFormat.PNG);
        // The stored green differs from the server's red, so checkAndRefresh's sameAs test fails
        // and the red image is saved over it and shown; a matching stored copy would leave nothing
        // to change.
        AvatarCache.save(app, "bob", BitmapFactory.decodeByteArray(green, 0, green.length));
        UserListActivity users = open(UserListActivity.class);
        ListView list = users.findViewById(R.id.user_list);
        until(() -> row(list, "bob") != null);
        until(() -> red(center(avatar(list, "bob", R.id.item_avatar))));
        assertTrue(red(AvatarCache.load(app, "bob").getPixel(32, 32)));
    }
}
