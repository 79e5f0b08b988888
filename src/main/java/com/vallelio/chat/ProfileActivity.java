/*
 * Lets the signed-in user view and replace their avatar, choose a name badge their VIP level
 * allows, and log out. Network calls run on plain background threads, and their results come back
 * to the main thread through runOnUiThread or the ui handler before any view or flag is touched.
 * The uploading and badgeSaving flags are set and cleared on the main thread and stop a second
 * request from starting while one is still running. After an upload the new avatar shows at once,
 * and loadAvatar runs again to restore the server copy if the upload fails.
 */
package com.vallelio.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 个人资料页：展示 / 上传头像
 */
public class ProfileActivity extends Activity {

    /**
     * Request code passed to startActivityForResult; onActivityResult only acts on results
     * carrying this value.
     */
    private static final int PICK_IMAGE = 100;

    private ImageView ivAvatar;
    private TextView tvName;
    /**
     * Bound to the main looper so worker threads can post view updates back to the UI thread.
     */
    private Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set when upload starts and cleared on a read failure or once the server reply is handled;
     * while true, the choose button ignores taps.
     */
    private boolean uploading = false;
    /**
     * Blocks a second setBadge request until the first reply has been handled on the UI thread.
     */
    private boolean badgeSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.apply(this);
        setContentView(R.layout.activity_profile);

        ivAvatar = findViewById(R.id.iv_avatar);
        tvName   = findViewById(R.id.tv_name);
        tvName.setText(Prefs.getUsername(this));
        TextView tvUid = findViewById(R.id.tv_uid);
        String uid = Prefs.getUid(this);
        // An empty or missing uid shows placeholder text instead of an LK number.
        if (uid != null && !uid.isEmpty()) tvUid.setText(LKText.lk(uid));
        else tvUid.setText("LK获取中...");
        int vip = Prefs.getVip(this);
        // Only levels 1 and 2 get an animated uid; any other value leaves it plain.
        if (vip == 1) UidAnim.gold(tvUid);
        else if (vip == 2) UidAnim.rainbow(tvUid);

        // 头像佩戴徽章：根据VIP等级解锁
        setupBadgeSection(vip);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btn_choose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (uploading) return;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });

        // 退出登录 → 自定义弹窗确认
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showLogoutDialog(); }
        });

        // Runs last so that ivAvatar is already bound when the background download posts its
        // result.
        loadAvatar();
    }

    /** 退出登录确认弹窗（透明背景） */
    private void showLogoutDialog() {
        final android.app.Dialog dlg = new android.app.Dialog(this);
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_logout);
        android.view.Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            android.view.WindowManager.LayoutParams lp = w.getAttributes();
            // 300 dp turned into pixels, so at density 2.0 the dialog is 600 px wide.
            lp.width = (int) (300 * getResources().getDisplayMetrics().density);
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
            w.setWindowAnimations(R.style.DialogAnim);
        }
        dlg.setCanceledOnTouchOutside(true);
        dlg.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); }
        });
        BtnFx.press(dlg.findViewById(R.id.dlg_cancel));
        dlg.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                Prefs.clear(ProfileActivity.this);
                Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                // Clearing the task removes this screen and everything under it, so Back from
                // login cannot return to a logged-out profile.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        BtnFx.press(dlg.findViewById(R.id.dlg_ok));
        dlg.show();
    }

    // ===== 头像佩戴徽章（VIP控制解锁）=====
    private void setupBadgeSection(final int vip) {
        View section = findViewById(R.id.badge_section);
        section.setVisibility(View.VISIBLE);
        // Index i of ids is badge value i; minVip and the colours in refreshBadgeHighlight follow
        // the same order.
        final int[] ids = {R.id.tv_badge_0, R.id.tv_badge_1, R.id.tv_badge_2};
        // 0无佩戴(灰) 1黄金(vip1) 2彩虹(vip2)，灰掉不可佩戴
        final int[] minVip = {0, 1, 2};
        // Locked badges are only dimmed, not disabled, so a tap still reaches the listener and
        // shows the not-unlocked toast.
        findViewById(R.id.tv_badge_1).setAlpha(vip >= 1 ? 1f : 0.4f);
        findViewById(R.id.tv_badge_2).setAlpha(vip >= 2 ? 1f : 0.4f);
        refreshBadgeHighlight(ids);
        for (int i = 0; i < ids.length; i++) {
            final int b = i;
            findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // For example, a vip 1 user tapping badge 2 fails 1 < 2, gets the toast, and
                    // no request is sent; badge 0 needs level 0, so it passes for any level of 0
                    // or above.
                    if (vip < minVip[b]) {
                        Toast.makeText(ProfileActivity.this,
                                (b == 1 ? "黄金靓号" : "炫彩靓号") + "未开通，请联系管理员", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    saveBadge(b);
                }
            });
        }
    }

    private void refreshBadgeHighlight(int[] ids) {
        // The saved badge picks the highlighted option; a stored value outside 0 to 2 leaves all
        // three unhighlighted.
        int b = Prefs.getBadge(this);
        int[] colors = {0xFF8E8E93, 0xFFD7A000, 0xFFFF1493};
        for (int i = 0; i < ids.length; i++) {
            TextView t = findViewById(ids[i]);
            boolean sel = (i == b);
            t.setBackgroundResource(sel ? R.drawable.bg_badge_sel : R.drawable.bg_badge_opt);
            // 未选中：灰字；选中：0=蓝字，1/2=本色
            t.setTextColor(sel ? (i == 0 ? 0xFF0099CC : colors[i]) : 0xFF8E8E93);
        }
    }

    private void saveBadge(final int b) {
        // Taps are dropped while a request is in flight instead of being queued.
        if (badgeSaving) return;
        badgeSaving = true;
        // The token is read on the UI thread before the worker starts.
        final String token = Prefs.getToken(this);
        new Thread(new Runnable() {
            public void run() {
                // 先发给服务器，成功再写本地
                ApiClient.Result r = ApiClient.setBadge(token, b);
                runOnUiThread(new Runnable() {
                    public void run() {
                        badgeSaving = false;
                        if (r.ok) {
                            // The local badge is written only after the server accepts it, so a
                            // rejected choice never shows as selected.
                            Prefs.setBadge(ProfileActivity.this, b);
                            refreshBadgeHighlight(new int[]{R.id.tv_badge_0, R.id.tv_badge_1, R.id.tv_badge_2});
                            Toast.makeText(ProfileActivity.this, b == 0 ? "已取消佩戴" : "已佩戴靓号标", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ProfileActivity.this, r.error != null ? r.error : "设置失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void loadAvatar() {
        // The URL is built from the stored username, so the download and the cache entry use the
        // same name.
        final String url = ApiClient.avatarUrl(Prefs.getUsername(this));
        new Thread(new Runnable() {
            public void run() {
                // 下载一次 → 存缓存 → 圆形位图展示
                final Bitmap bmp = ApiClient.downloadBitmap(url);
                AvatarCache.save(ProfileActivity.this, Prefs.getUsername(ProfileActivity.this), bmp);
                final Bitmap profCircle = AvatarUtil.toCircle(bmp);
                ui.post(new Runnable() { public void run() {
                    // Falls back in order: the circular bitmap, then the raw download, then a
                    // drawn initial when nothing came back.
                    if (profCircle != null) showAvatar(profCircle);
                    else if (bmp != null) showAvatar(bmp);
                    else showInitialAvatar();
                }});
            }
        }).start();
    }

    /** 直接展示圆形后的位图 */
    private void showAvatar(Bitmap bmp) {
        Bitmap c = AvatarUtil.toCircle(bmp);
        if (c != null) ivAvatar.setImageBitmap(c);
        else ivAvatar.setImageBitmap(bmp);
    }

    private void showInitialAvatar() {
        String name = Prefs.getUsername(this);
        // Uses only the first char of the name, or "?" for a null or empty name.
        String first = (name == null || name.isEmpty()) ? "?" : name.substring(0, 1);
        Bitmap bmp = Bitmap.createBitmap(104, 104, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xFF3A3A3C);
        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);
        p.setTextSize(44);
        p.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        p.getTextBounds(first, 0, first.length(), bounds);
        // Moves the baseline so the centre of the glyph's bounds sits at 52; text bounds of top
        // -32 and bottom 0 give y = 52 + 16 = 68.
        int y = 52 - (bounds.top + bounds.bottom) / 2;
        canvas.drawText(first, 52, y, p);
        showAvatar(bmp);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or an empty result does nothing; uploading was never set, so the button
        // stays usable.
        if (req == PICK_IMAGE && res == RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        }
    }

    private void upload(Uri uri) {
        // Set before reading the image so that no second pick can start during the read.
        uploading = true;
        // 读图 + 压缩（最大边256）
        Bitmap bmp = readAndCompress(uri);
        if (bmp == null) {
            uploading = false;
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // 立刻本地展示（圆形小头像）
        showAvatar(bmp);
        final String b64 = bitmapToBase64(bmp);
        new Thread(new Runnable() {
            public void run() {
                ApiClient.Result r = ApiClient.uploadAvatar(Prefs.getToken(ProfileActivity.this), b64);
                ui.post(new Runnable() { public void run() {
                    uploading = false;
                    if (r.ok) {
                        Toast.makeText(ProfileActivity.this, "头像已更新", Toast.LENGTH_SHORT).show();
                    } else {
                        // A null or empty server error falls back to a generic message.
                        String msg = r.error != null && !r.error.isEmpty() ? r.error : "上传失败";
                        Toast.makeText(ProfileActivity.this, msg, Toast.LENGTH_LONG).show();
                        // 失败时恢复为服务器上的原头像
                        loadAvatar();
                    }
                }});
            }
        }).start();
    }

    /** 读取图片，缩放到最大边256px */
    private Bitmap readAndCompress(Uri uri) {
        try {
            int max = 256;
            // The stream is opened twice because the size-only decode reads from the first one.
            InputStream in = getContentResolver().openInputStream(uri);
            // Reads the size first and decodes at the largest power-of-two fraction that keeps the
            // longer side at 256 px or more, so a large photo is never decoded whole.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            // When the size cannot be read, outWidth and outHeight stay at -1, the sample size
            // stays 1, and the full decode usually fails, returning null.
            if (in != null) in.close();
            opts.inJustDecodeBounds = false;
            // The loop doubles the sample size while half of the current size still reaches 256: a
            // 4000x3000 image stops at 8 and decodes near 500x375.
            opts.inSampleSize = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= max) opts.inSampleSize *= 2;
            in = getContentResolver().openInputStream(uri);
            Bitmap src = BitmapFactory.decodeStream(in, null, opts);
            if (in != null) in.close();
            if (src == null) return null;
            int w = src.getWidth(), h = src.getHeight();
            if (w > max || h > max) {
                // Only shrinks, and keeps the aspect ratio. For example, a 1000x750 photo decodes
                // at 500x375 and gets scale 0.512, so 256x192. Images already within 256 on both
                // sides are returned unscaled.
                float scale = (float) max / Math.max(w, h);
                src = Bitmap.createScaledBitmap(src, (int) (w * scale), (int) (h * scale), true);
            }
            return src;
        } catch (Exception e) {
            // Any failure, such as a missing provider or an I/O error, becomes null, which upload
            // reports as a read failure.
            return null;
        }
    }

    private String bitmapToBase64(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 85 before Base64.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        byte[] bytes = bos.toByteArray();
        // NO_WRAP keeps the encoded string on one line with no inserted newlines.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
