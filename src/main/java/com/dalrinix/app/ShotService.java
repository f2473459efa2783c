/*
 * Runs a foreground service that puts a draggable numbered ball over other apps and takes a
 * screenshot of the mirrored screen when it is tapped. onStartCommand turns the consent result in
 * its extras into a MediaProjection whose virtual display keeps feeding frames into an
 * ImageReader. A tap hides the ball, drops stale frames, then shotTask grabs a fresh frame on the
 * main thread and save writes it to the gallery and to private storage. The ball's color and shot
 * count live in the PREF SharedPreferences, and a long press opens a close button that tears
 * everything down through stopEverything.
 */
package com.dalrinix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ShotService extends Service {

    /**
     * EXTRA_CODE and EXTRA_DATA carry the screen-capture consent result, which setupProjection
     * hands to getMediaProjection.
     */
    public static final String ACTION_START = "com.dalrinix.app.SHOT_START";
    public static final String ACTION_STOP = "com.dalrinix.app.SHOT_STOP";
    public static final String EXTRA_CODE = "resultCode";
    public static final String EXTRA_DATA = "resultData";

    public static final String CHANNEL = "shot_ball";
    public static final String SHOT_DIR = "shots";
    public static final String PREF = "shot_ball_pref";
    public static final String KEY_COLOR = "ball_color";
    public static final String KEY_COUNT = "shot_count";

    /* 悬浮球颜色方案：英文key / 中文名 / 浅色填充 / 数字颜色 */
    public static final String[] COLOR_KEYS = {"green", "pink", "yellow", "purple", "blue", "cyan", "grey", "black"};
    /**
     * The four color arrays are parallel and each holds 8 entries, so an index from colorIndex
     * selects a key, a name, a fill and a text color together.
     */
    public static final String[] COLOR_NAMES = {"浅绿", "浅粉", "浅黄", "浅紫", "浅蓝", "浅青", "浅灰", "墨黑"};
    public static final int[] COLOR_FILL = {0xFFEFFAF3, 0xFFFFEDF3, 0xFFFFF8E1, 0xFFF3EDFB, 0xFFEAF3FD, 0xFFE8F8F9, 0xFFF0F1F3, 0xFF2B2F36};
    public static final int[] COLOR_TEXT = {0xFF3D8F66, 0xFFC25C7E, 0xFFA8801F, 0xFF7B5EA7, 0xFF3A72B8, 0xFF2C8B93, 0xFF6B7280, 0xFFF2F4F7};

    private WindowManager wm;
    private View ball;
    private WindowManager.LayoutParams ballLp;
    private View bar;

    private MediaProjection projection;
    private VirtualDisplay vd;
    private ImageReader reader;
    /**
     * Screen size and density read once in setupProjection; the reader and the virtual display
     * share this size, so grab crops to these pixel dimensions.
     */
    private int sw, sh, sdpi;

    /**
     * capturing is true from a tap until shotTask finishes on any path, shotRetry counts empty
     * grabs, and lastShotAt supports the 350 ms debounce in shoot.
     */
    private boolean capturing = false;
    private int shotRetry = 0;
    private long lastShotAt = 0L; // 上次触发截图的时间（毫秒），防连点

    private final Handler ui = new Handler(Looper.getMainLooper());
    private Runnable hideBarTask = null;

    /** 当前悬浮球颜色下标（0 绿 .. 7 黑） */
    private int colorIndex() {
        // A missing or unknown key, or a preferences failure, falls back to index 0; for example a
        // stored "pink" returns 1.
        String k = null;
        try {
            k = getSharedPreferences(PREF, MODE_PRIVATE).getString(KEY_COLOR, "green");
        } catch (Exception e) {}
        for (int i = 0; i < COLOR_KEYS.length; i++) {
            if (COLOR_KEYS[i].equals(k)) return i;
        }
        return 0;
    }

    /** 已截图次数：悬浮球上显示，球首次显示时归零 */
    int shotCount() {
        try {
            return getSharedPreferences(PREF, MODE_PRIVATE).getInt(KEY_COUNT, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 截图次数 +1 并刷新球上数字 */
    private void bumpCount() {
        try {
            // apply updates the in-memory preferences at once, so the refreshBall call below
            // already reads the incremented count.
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(KEY_COUNT, shotCount() + 1).apply();
        } catch (Exception ignore) {}
        refreshBall();
    }

    /** 按当前颜色方案 + 当前次数重绘球：纯数字、细边框 */
    void refreshBall() {
        // ShotBallPlugin calls this from Capacitor's plugin thread; the ball's views may be touched
        // on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) { ui.post(this::refreshBall); return; }
        // Does nothing before showBall has built the ball or after stopEverything has cleared it.
        if (!(ball instanceof TextView)) return;
        TextView v = (TextView) ball;
        int ci = colorIndex();
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(COLOR_FILL[ci]);
        // Half a dp but at least one pixel: at density 3 dp(1) is 3, giving 1 px; at density 1 it
        // is 1, which halves to 0 and is raised to 1.
        bg.setStroke(Math.max(1, dp(1) / 2), 0x0E000000); // 半透明细边框
        v.setBackground(bg);
        v.setTextColor(COLOR_TEXT[ci]);
        v.setText(String.valueOf(shotCount())); // 纯数字
    }

    /**
     * Runs on the main thread through ui. A null frame is retried at most twice, 220 ms apart, so
     * with the 140 ms delay from shoot the attempts land near 140, 360 and 580 ms. Every exit
     * clears capturing and shows the ball again, otherwise later taps would be ignored.
     */
    private final Runnable shotTask = new Runnable() {
        @Override public void run() {
            Log.i("PW-BALL", "shotTask retry=" + shotRetry + " now=" + System.currentTimeMillis());
            try {
                Bitmap bmp = grab();
                if (bmp == null) {
                    if (++shotRetry <= 2) {
                        ui.postDelayed(this, 220);
                        return;
                    }
                    shotRetry = 0;
                    capturing = false;
                    ballHidden(false);
                    toast("没抓到画面，再点一下试试");
                    return;
                }
                shotRetry = 0;
                capturing = false;
                ballHidden(false);
                // The ball is restored before saving, so its alpha returns to full even though the
                // PNG and JPEG encoding below happen on this same thread.
                save(bmp);
            } catch (Exception e) {
                shotRetry = 0;
                capturing = false;
                ballHidden(false);
                toast("截图失败：" + e.getMessage());
            }
        }
    };

    /**
     * RUNNING is volatile so other threads read the current flag; INSTANCE is set once the ball is
     * up and cleared in onDestroy.
     */
    public static volatile boolean RUNNING = false;
    static ShotService INSTANCE = null;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; with no consent data
        // it cannot capture, so it stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopEverything();
            return START_NOT_STICKY;
        }
        // Going foreground comes before setupProjection because the platform expects a
        // media-projection foreground service to be running before getMediaProjection is called.
        startAsForeground();
        int code = intent.getIntExtra(EXTRA_CODE, 0);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        // An existing projection is kept, so a second start only re-shows the ball and does not
        // consume new consent data.
        if (projection == null && data != null) {
            setupProjection(code, data);
        }
        // showBall returns early when the ball exists, so repeated starts do not reset the count.
        showBall();
        INSTANCE = this;
        RUNNING = true;
        // Sticky means a killed service may be restarted with a null intent, which the first check
        // handles.
        return START_STICKY;
    }

    private void startAsForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "截图球", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // notification brings MainActivity to the front.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification n = nb.setContentTitle("截图球在运行")
                .setContentText("点小圆球截图，截完打开「拍照识物」就会自动识别")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pi)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the foreground type is passed so the service runs as a
            // media-projection service; notification id 1 is used on both paths.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, n);
        }
    }

    private void setupProjection(int resultCode, Intent data) {
        try {
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = mgr.getMediaProjection(resultCode, data);
            if (projection == null) { toast("屏幕捕获授权失效，请回 APP 重新打开"); return; }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            sw = dm.widthPixels; sh = dm.heightPixels; sdpi = dm.densityDpi;
            // RGBA_8888 matches the byte order Bitmap ARGB_8888 expects from copyPixelsFromBuffer;
            // a queue of 2 works only because every acquired image is closed.
            reader = ImageReader.newInstance(sw, sh, PixelFormat.RGBA_8888, 2);
            // From Android 14 capture refuses to start until a callback is registered.
            projection.registerCallback(new MediaProjection.Callback() {}, ui);
            // AUTO_MIRROR makes the virtual display copy the real screen into the reader's surface
            // continuously, which is why stale frames pile up between taps.
            vd = projection.createVirtualDisplay("dalrinix-shot", sw, sh, sdpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        } catch (Exception e) {
            toast("屏幕捕获失败：" + e.getMessage());
        }
    }

    /** 取 reader 里最新一帧画面；失败返回 null */
    private Bitmap grab() {
        if (reader == null) return null;
        Image img = null;
        try {
            img = reader.acquireLatestImage();
            if (img == null) return null;
            Image.Plane[] planes = img.getPlanes();
            ByteBuffer buf = planes[0].getBuffer();
            int rowStride = planes[0].getRowStride();
            int pixelStride = planes[0].getPixelStride();
            int w = img.getWidth(), h = img.getHeight();
            // Rows may be padded, so the bitmap is made rowStride/pixelStride wide to accept the
            // buffer as-is; for example a 1080 px image with pixelStride 4 and rowStride 4352
            // gives a 1088 px bitmap that is then cropped to 1080.
            Bitmap bmp = Bitmap.createBitmap(rowStride / pixelStride, h, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            Bitmap out = Bitmap.createBitmap(bmp, 0, 0, w, h);
            // createBitmap can return the same object when the crop covers the whole bitmap, so it
            // is recycled only when a new one was made.
            if (out != bmp) bmp.recycle();
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            // Closing the image returns its slot to the reader; with only 2 slots, a leaked image
            // would stall later acquires.
            if (img != null) try { img.close(); } catch (Exception ignore) {}
        }
    }

    /** 点小球：球隐身 + 短延迟 + 丢弃屏上旧帧，然后抓真正新的那张 */
    private void shoot() {
        Log.i("PW-BALL", "shoot() capturing=" + capturing + " now=" + System.currentTimeMillis());
        // Two guards: a shot already in progress, and a second touch within 350 ms of the last
        // accepted one.
        if (capturing) return; // 上一次还在截，忽略连点避免抓到旧帧
        long now = System.currentTimeMillis();
        if (now - lastShotAt < 350) return; // 防一次手指抖动连触发
        lastShotAt = now;
        capturing = true;
        // Hiding and dropping frames happen before the delayed grab so the frame captured is one
        // drawn after the ball became transparent.
        ballHidden(true); // 球透明，不进本次画面
        dumpStale();      // 丢弃已有旧帧
        // Removing a pending shotTask first ensures only one is queued at a time.
        ui.removeCallbacks(shotTask);
        ui.postDelayed(shotTask, 140); // 短延迟，等新帧到来
    }

    /** 球隐身 / 还原（抓图时让球不入画） */
    private void ballHidden(boolean hide) {
        try {
            if (ball == null || ballLp == null || wm == null) return;
            // Alpha 0 keeps the view in place and in the layout while leaving it out of the
            // captured pixels.
            ballLp.alpha = hide ? 0f : 1f;
            wm.updateViewLayout(ball, ballLp);
        } catch (Exception ignore) {}
    }

    /** 丢弃 reader 里已有的旧帧，保证紧接着 grab() 拿到"截球之后"的新画面 */
    private void dumpStale() {
        try {
            if (reader == null) return;
            // acquireLatestImage already skips older frames; each image taken here is closed, and
            // the loop stops at the first null or after 8 passes.
            for (int i = 0; i < 8; i++) {
                Image im = reader.acquireLatestImage();
                if (im == null) break;
                im.close();
            }
        } catch (Exception ignore) {}
    }

    /** 存两份：①系统相册（PNG）②私有目录（JPEG） */
    private void save(Bitmap bmp) {
        // One millisecond timestamp names both copies; the private copy swaps the extension to
        // .jpg.
        String name = "shot_" + System.currentTimeMillis() + ".png";
        boolean okPublic = false, okPrivate = false;
        Uri uri = null;
        // ① 相册（MediaStore，相册里能看到）
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/拍照识物");
                // IS_PENDING 1 keeps the new gallery entry hidden from other apps until the PNG is
                // fully written and the flag is cleared below.
                v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri != null) {
                // compress reports a failed write by returning false, not by throwing.
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new IOException("PNG not written");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    v.clear();
                    v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(uri, v, null, null);
                }
                okPublic = true;
            }
        } catch (Exception ignore) {
            // An entry whose write failed is removed, not left pending and empty in the gallery.
            if (uri != null) try { getContentResolver().delete(uri, null, null); } catch (Exception ig) {}
        }
        // ② 私有目录（JPEG data, so the name ends in .jpg）
        File f = null;
        try {
            File d = new File(getFilesDir(), SHOT_DIR);
            if (!d.exists()) d.mkdirs();
            // Any partial JPEG left by a failed write is deleted in the catch.
            f = new File(d, name.replace(".png", ".jpg"));
            try (FileOutputStream fos = new FileOutputStream(f)) {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos)) throw new IOException("JPEG not written");
            }
            okPrivate = true;
        } catch (Exception ignore) { if (f != null) f.delete(); }
        // The bitmap is recycled only after both encodes, since each copy is written from it.
        bmp.recycle();
        // The count rises if either copy was saved; the message prefers the private copy's
        // outcome, then the gallery's, then reports failure.
        if (okPrivate || okPublic) bumpCount();
        toast(okPrivate ? "已截图（打开「拍照识物」会自动识别）"
                : (okPublic ? "已存进相册" : "截图保存失败"));
    }

    private WindowManager.LayoutParams lp(int gravity, int w, int h) {
        // Overlay windows need the draw-over-other-apps permission; NOT_FOCUSABLE leaves keyboard
        // input with the app beneath and LAYOUT_NO_LIMITS lets the ball be dragged partly off
        // screen.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        p.gravity = gravity;
        return p;
    }

    private void showBall() {
        // Only the first creation resets the count and builds the view; later calls keep the
        // existing ball.
        if (ball != null) return;
        // 首次显示球时次数重置为 0
        try {
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(KEY_COUNT, 0).apply();
        } catch (Exception ignore) {}
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int size = dp(44);
        TextView v = new TextView(this);
        v.setGravity(Gravity.CENTER);
        v.setIncludeFontPadding(false);
        v.setTextSize(20);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setElevation(dp(6));
        ball = v;
        refreshBall(); // 按当前颜色方案绘制并填上"已截次数"
        ballLp = lp(Gravity.START | Gravity.TOP, size, size);
        ballLp.x = dp(10);
        ballLp.y = dp(180);
        // Movement of at most 6 dp on both axes still counts as a tap.
        final int tap = dp(6);
        v.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy; int ox, oy; boolean moved; boolean longPressed;
            final Runnable fire = new Runnable() {
                @Override public void run() {
                    Log.i("PW-BALL", "LONGPRESS");
                    longPressed = true;
                    showCloseBtn();
                }
            };
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i("PW-BALL", "DOWN x=" + e.getRawX() + " y=" + e.getRawY());
                        // Touch-down records the finger and window origins that later moves are
                        // measured from.
                        dx = e.getRawX(); dy = e.getRawY(); ox = ballLp.x; oy = ballLp.y; moved = false; longPressed = false;
                        ui.removeCallbacks(fire);
                        // The long press fires after 500 ms unless a move beyond the slop or the
                        // finger lifting cancels it first.
                        ui.postDelayed(fire, 500);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int mx = (int) (e.getRawX() - dx), my = (int) (e.getRawY() - dy);
                        if (Math.abs(mx) > tap || Math.abs(my) > tap) { moved = true; ui.removeCallbacks(fire); }
                        // The ball follows the finger even inside the slop, so small jitters shift
                        // it without cancelling the tap.
                        ballLp.x = ox + mx; ballLp.y = oy + my;
                        try { wm.updateViewLayout(ball, ballLp); } catch (Exception ignore) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.i("PW-BALL", "UP moved=" + moved + " longPressed=" + longPressed);
                        ui.removeCallbacks(fire);
                        // A tap fires only when the finger neither left the slop nor held long
                        // enough for the close button.
                        if (!moved && !longPressed) shoot();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        Log.i("PW-BALL", "CANCEL");
                        ui.removeCallbacks(fire);
                        return true;
                }
                return false;
            }
        });
        try { wm.addView(ball, ballLp); }
        catch (Exception e) { toast("悬浮球建不出来：" + e.getMessage()); }
    }

    private void showCloseBtn() {
        if (bar != null) return;
        int sz = dp(36);
        TextView v = new TextView(this);
        v.setText("✕");
        v.setTextSize(16);
        v.setTextColor(0xFF6B7280);
        v.setGravity(Gravity.CENTER);
        v.setIncludeFontPadding(false);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(0xF7FFFFFF);
        bg.setStroke(dp(1), 0x1A000000);
        v.setBackground(bg);
        v.setElevation(dp(8));
        int ballSize = dp(44);
        WindowManager.LayoutParams p = lp(Gravity.START | Gravity.TOP, sz, sz);
        // The close button sits 10 dp right of the ball and is vertically centered: (44 − 36) / 2
        // = 4 dp lower than the ball's top.
        p.x = ballLp.x + ballSize + dp(10);
        p.y = ballLp.y + (ballSize - sz) / 2;
        // WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE so a touch elsewhere dismisses the button,
        // and NOT_TOUCH_MODAL lets that touch still reach the window underneath.
        p.flags = p.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View c) { hideCloseBtn(); stopEverything(); }
        });
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE) hideCloseBtn();
                return false;
            }
        });
        bar = v;
        // On failure bar is reset to null, so the next long press can try again.
        try { wm.addView(bar, p); } catch (Exception e) { bar = null; return; }
        // The button hides itself after 4 seconds if not pressed.
        scheduleHideBar(4000);
    }

    private void scheduleHideBar(long ms) {
        cancelHideBar();
        // Any earlier hide timer is cancelled first, so only one is ever pending.
        hideBarTask = new Runnable() { @Override public void run() { hideCloseBtn(); } };
        ui.postDelayed(hideBarTask, ms);
    }
    private void cancelHideBar() {
        if (hideBarTask != null) { ui.removeCallbacks(hideBarTask); hideBarTask = null; }
    }

    private void hideCloseBtn() {
        cancelHideBar();
        if (bar == null) return;
        try { wm.removeView(bar); } catch (Exception ignore) {}
        bar = null;
    }

    private void stopEverything() {
        RUNNING = false;
        hideCloseBtn();
        // Clears shotTask, the long-press runnable and the hide timer from the ui handler; toasts
        // use a separate Handler and still appear.
        ui.removeCallbacksAndMessages(null);
        // Clearing ball lets a later start rebuild it through showBall.
        try { if (ball != null) wm.removeView(ball); } catch (Exception ignore) {}
        ball = null;
        // Teardown goes from the virtual display to the reader it draws into, then the projection
        // that owns the display.
        try { if (vd != null) vd.release(); } catch (Exception ignore) {}
        vd = null;
        try { if (reader != null) reader.close(); } catch (Exception ignore) {}
        reader = null;
        try { if (projection != null) projection.stop(); } catch (Exception ignore) {}
        projection = null;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // INSTANCE is cleared before teardown so nothing reached through it touches a service that
        // is being destroyed.
        INSTANCE = null;
        stopEverything();
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel: 44 dp at density 2.75 is 121 + 0.5, which truncates to 121.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(final String s) {
        // Posting to the main looper lets toast be called from any thread.
        new Handler(getMainLooper()).post(new Runnable() { @Override public void run() {
            Toast.makeText(ShotService.this, s, Toast.LENGTH_SHORT).show();
        }});
    }
}
