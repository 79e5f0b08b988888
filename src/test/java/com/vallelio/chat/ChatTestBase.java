package com.vallelio.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app against its own server stand-in (stubs/, built into target/stub-classes), started
 * on a free loopback port for each test and stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {

    Process server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the stand-in with the given administrator options and points ApiClient at it. */
    void server(String... options) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/stub-classes", "ChatServer", "0"));
        cmd.addAll(Arrays.asList(options));
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("chat.server", line.substring(line.indexOf("http://")));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            try { c.pause().stop().destroy(); } catch (RuntimeException e) { /* finished already */ }
        }
        if (server != null) server.destroy();
    }

    /** Registers name (password "pw") and keeps its session as LoginActivity does. */
    ApiClient.Result login(String name) {
        ApiClient.Result r = ApiClient.register(name, "pw");
        Prefs.saveLogin(RuntimeEnvironment.getApplication(), r.data);
        return r;
    }

    /** Another user, acting through the API as the app would on another device. */
    String token(String name) {
        return ApiClient.register(name, "pw").data.optString("token");
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Opens the activity that a shown one started last. */
    Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The row of list that shows text in one of its TextViews, or null. */
    static View row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (shows(v, text)) return v;
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A width x height bitmap of one colour, as image bytes in the given format. */
    static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /** The colour at the centre of what iv shows. */
    static int center(ImageView iv) {
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static boolean red(int c) {
        return ((c >> 16) & 0xFF) > 0xF0 && ((c >> 8) & 0xFF) < 0x10;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until cond holds, failing after 10 s. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
