/*
 * The accessibility service behind the gesture actions, the screenshot action and the
 * app-foreground condition and trigger. The connected instance is kept in a static field, so the
 * static calls work from the engine's threads; with no connected service they log and return
 * false. Window-state events record the foreground package, and a change of package fires
 * app_foreground rules through Engine.
 */
package com.pelnoren.ruletree;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** 无障碍服务：全局按键、点击滑动、手势回放、截屏，顺带记下前台应用。 */
public class GestureService extends AccessibilityService {
    /** 点击就是一笔这么长的短划 */
    private static final int TAP_MS = 50;

    /**
     * The connected service, set in onServiceConnected and cleared on unbind or destroy. It is
     * volatile, so engine threads that call the static helpers see either the current instance or
     * null without taking a lock.
     */
    private static volatile GestureService instance;
    /**
     * Package from the last accepted window-state event. onAccessibilityEvent compares against it,
     * so for events from apps A, B, B, app_foreground fires twice, once for A and once for B.
     */
    private static volatile String foreground;

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        Logx.i(this, "无障碍服务已连接");
    }

    @Override public boolean onUnbind(Intent intent) {
        instance = null;
        Logx.i(this, "无障碍服务已断开");
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        // Clears the field only while it still points at this object, so the destroy of an old
        // instance cannot wipe a newer connected one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        // Other event types and events with no package name return before foreground is touched.
        if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        if (pkg.equals(foreground)) return;
        foreground = pkg;
        Logx.i(this, "前台应用变为 " + pkg);
        // foreground is assigned before this call, so foregroundPackage already returns pkg while
        // Engine.fire runs.
        Engine.fire(this, "app_foreground", pkg);
    }

    @Override public void onInterrupt() { }

    /** 最近一次窗口变化的包名；还没收到过就是 null */
    public static String foregroundPackage() { return foreground; }

    /**
     * Reads instance once into a local, so the null check and the caller's later use see the same
     * object even if the service disconnects in between. The null context makes Logx write to
     * logcat only, not to rt.log.
     */
    private static GestureService service(String what) {
        GestureService s = instance;
        if (s == null) Logx.i(null, "无障碍服务没开，" + what + "做不了");
        return s;
    }

    /**
     * Returns false when no service is connected or when performGlobalAction refuses the action.
     */
    public static boolean global(int action) {
        GestureService s = service("全局按键");
        return s != null && s.performGlobalAction(action);
    }

    /**
     * A tap is a stroke whose start and end are the same point, held for TAP_MS (50 ms).
     */
    public static boolean tap(int x, int y) {
        return stroke("点击", x, y, x, y, TAP_MS);
    }

    public static boolean swipe(int x1, int y1, int x2, int y2, int ms) {
        return stroke("滑动", x1, y1, x2, y2, ms);
    }

    /**
     * Builds one straight stroke that starts at time 0. Math.max(1, ms) keeps the duration
     * positive, because StrokeDescription rejects a zero or negative duration; for example, ms 0
     * becomes 1 ms. No callback is passed, so the result only says whether dispatchGesture
     * accepted the gesture, not whether it finished.
     */
    private static boolean stroke(String what, int x1, int y1, int x2, int y2, int ms) {
        GestureService s = service(what);
        if (s == null) return false;
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, Math.max(1, ms)))
                .build();
        return s.dispatchGesture(g, null, null);
    }

    /** 回放 MacroActivity 录的步骤：每步先等 delay，做完再等这一笔的时长。在引擎线程上跑。 */
    public static boolean play(Context ctx, JSONArray steps) {
        // A null or empty list returns before the service check, so it writes no log line.
        if (steps == null || steps.length() == 0) return false;
        // A missing service is reported once here under the playback name. Each step's tap or
        // swipe still checks again on its own.
        if (service("手势回放") == null) return false;
        try {
            for (int i = 0; i < steps.length(); i++) {
                JSONObject st = steps.getJSONObject(i);
                // Negative delays are clamped to 0, since Thread.sleep throws on a negative value.
                Thread.sleep(Math.max(0, st.optLong("delay", 0)));
                boolean ok;
                long len;
                if ("swipe".equals(st.optString("type"))) {
                    // A swipe without "ms" lasts 300 ms. The same length is passed to swipe and
                    // then slept after it, so the next step starts only after this stroke should
                    // have ended. For example, {"delay":10,"type":"tap"} takes 10 + 50 ms before
                    // the next step.
                    len = st.optInt("ms", 300);
                    ok = swipe(st.optInt("x1"), st.optInt("y1"), st.optInt("x2"), st.optInt("y2"), (int) len);
                } else {
                    // Any type other than "swipe", including a missing one, plays as a tap.
                    // Missing coordinates read as 0.
                    len = TAP_MS;
                    ok = tap(st.optInt("x"), st.optInt("y"));
                }
                // Playback stops at the first step that is not dispatched, and later steps are
                // never tried.
                if (!ok) {
                    Logx.i(ctx, "手势回放第 " + (i + 1) + " 步没发出去");
                    return false;
                }
                Thread.sleep(len);
            }
            Logx.i(ctx, "手势回放完 " + steps.length() + " 步");
            return true;
        } catch (Exception e) {
            Logx.i(ctx, "手势回放失败: " + e);
            return false;
        }
    }

    /** 截屏存进相册（Pictures），Android 11 以上。 */
    public static boolean screenshot(Context ctx) {
        // takeScreenshot only exists from API 30 (R), so older systems return false here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logx.i(ctx, "截屏要 Android 11 以上");
            return false;
        }
        GestureService s = service("截屏");
        if (s == null) return false;
        // The latch turns the asynchronous callback into a blocking call. The Runnable::run
        // executor runs the callback directly on whichever thread delivers it, while the caller
        // waits below.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean saved = new AtomicBoolean(false);
        s.takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult r) {
                try {
                    // The hardware buffer is wrapped, copied into a software ARGB_8888 bitmap, and
                    // that copy is what save compresses.
                    Bitmap hw = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                    if (hw == null) Logx.i(ctx, "截屏拿到的缓冲转不成图");
                    else saved.set(save(ctx, hw.copy(Bitmap.Config.ARGB_8888, false)));
                } catch (Exception e) {
                    Logx.i(ctx, "截屏保存失败: " + e);
                } finally {
                    // Runs after success, a null bitmap or an exception alike, so the buffer is
                    // always closed before the waiting caller is released.
                    r.getHardwareBuffer().close();
                    latch.countDown();
                }
            }
            @Override public void onFailure(int code) {
                // saved stays false, so a failure code makes screenshot return false once the
                // latch opens.
                Logx.i(ctx, "截屏失败，错误码 " + code);
                latch.countDown();
            }
        });
        // Waits at most 5 seconds. After a timeout or an interrupt it returns whatever saved holds
        // at that moment, which is false if the callback has not finished.
        try { latch.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        return saved.get();
    }

    /**
     * The name has one-second resolution, and RELATIVE_PATH places the file in Pictures/RuleTree
     * through MediaStore.
     */
    private static boolean save(Context ctx, Bitmap bmp) throws Exception {
        String name = "RuleTree_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".png";
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/RuleTree");
        Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // insert may return a null Uri. The stream is then null and try-with-resources skips
        // closing it, and both that case and a failed compress log and return false.
        try (OutputStream os = uri == null ? null : ctx.getContentResolver().openOutputStream(uri)) {
            if (os == null || !bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                Logx.i(ctx, "截屏写不进相册: " + uri);
                return false;
            }
        }
        Logx.i(ctx, "截屏已存到相册: " + name);
        return true;
    }
}
