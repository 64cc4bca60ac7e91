/*
 * Runs GestureService under Robolectric with two custom shadows and exercises its actions through
 * Actions.run. Global actions are checked against the shadow's record, and dispatched gestures by
 * their path bounds and stroke durations. Each test connects a fresh service and unbinds it
 * afterwards; the last test unbinds early to show the actions return false once the service is
 * gone. The screenshot path uses the shadowed takeScreenshot to supply a GPU-sampled buffer and
 * the bitmap shadow to turn it into a plain bitmap, then checks the PNG insert into MediaStore.
 * Window-state events set the foreground package that Conditions reads and start app_foreground
 * rules.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.RectF;
import android.hardware.HardwareBuffer;
import android.provider.MediaStore;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

/** 无障碍服务：经 Actions.run 走手势，窗口变化带出前台应用。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GestureServiceTest.ScreenShadow.class, GestureServiceTest.HardwareBitmap.class})
public class GestureServiceTest {

    /** 宿主画不了硬件位图：包一块缓冲时给一张同样大小的普通位图。 */
    @Implements(value = Bitmap.class, isInAndroidSdk = false)
    public static class HardwareBitmap extends ShadowLegacyBitmap {
        /**
         * Only the buffer's width and height carry over; the new bitmap's pixels are untouched,
         * and no test checks the saved picture's content.
         */
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer hb, ColorSpace colorSpace) {
            return Bitmap.createBitmap(hb.getWidth(), hb.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    /** 截屏时给一块 GPU 可采样的缓冲，和真机截屏一样（Robolectric 自带的那块不带这个用途）。 */
    @Implements(AccessibilityService.class)
    public static class ScreenShadow extends ShadowAccessibilityService {
        @Implementation
        protected void takeScreenshot(int display, Executor executor, AccessibilityService.TakeScreenshotCallback cb) {
            // A 4x4 RGBA buffer flagged both for GPU sampling and for frequent CPU reads.
            HardwareBuffer hb = HardwareBuffer.create(4, 4, HardwareBuffer.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_CPU_READ_OFTEN);
            // ScreenshotResult is built by reflection from the buffer, an sRGB colour space and a
            // zero timestamp.
            AccessibilityService.ScreenshotResult r = ReflectionHelpers.callConstructor(
                    AccessibilityService.ScreenshotResult.class,
                    ReflectionHelpers.ClassParameter.from(HardwareBuffer.class, hb),
                    ReflectionHelpers.ClassParameter.from(ColorSpace.class, ColorSpace.get(ColorSpace.Named.SRGB)),
                    ReflectionHelpers.ClassParameter.from(long.class, 0L));
            // The success callback is handed to the executor the service passed in, not called
            // directly.
            executor.execute(() -> cb.onSuccess(r));
        }
    }

    private GestureService svc;
    private ShadowAccessibilityService shadow;

    @Before
    public void connect() {
        // setupService creates the service, and onServiceConnected is called by hand so the
        // service counts as connected before any action runs.
        svc = Robolectric.setupService(GestureService.class);
        svc.onServiceConnected();
        shadow = shadowOf(svc);
    }

    @After
    public void disconnect() {
        // Unbinding after each test keeps a connected instance from carrying over into the next
        // test.
        svc.onUnbind(null);
    }

    private static RectF bounds(GestureDescription g) {
        RectF b = new RectF();
        // Bounds of the first stroke's path. A tap is one point, so its box has zero size; a swipe
        // from (10,900) to (10,300) gives left 10, top 300, right 10, bottom 900.
        g.getStroke(0).getPath().computeBounds(b, true);
        return b;
    }

    @Test
    public void globalTapAndSwipe() {
        assertTrue(Actions.run(ctx(), "g_home", obj()));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadow.getGlobalActionsPerformed());
        assertTrue(Actions.run(ctx(), "g_tap", obj("x", 100, "y", 200)));
        assertTrue(Actions.run(ctx(), "g_swipe", obj("x1", 10, "y1", 900, "x2", 10, "y2", 300)));
        List<ShadowAccessibilityService.GestureDispatch> sent = shadow.getGesturesDispatched();
        assertEquals(new RectF(100, 200, 100, 200), bounds(sent.get(0).description()));
        assertEquals(new RectF(10, 300, 10, 900), bounds(sent.get(1).description()));
        // The swipe params carry no ms, so 300 is the duration used by default.
        assertEquals(300, sent.get(1).description().getStroke(0).getDuration());
    }

    @Test
    public void gestureSeqReplaysStepsInOrder() throws Exception {
        JSONArray steps = new JSONArray("[{\"delay\":100,\"type\":\"tap\",\"x\":5,\"y\":6},"
                + "{\"delay\":50,\"type\":\"swipe\",\"x1\":1,\"y1\":2,\"x2\":3,\"y2\":4,\"ms\":200}]");
        long t0 = System.currentTimeMillis();
        assertTrue(Actions.run(ctx(), "gesture_seq", obj("steps", steps)));
        // The bound adds the two step delays (100 and 50), the swipe's 200 ms and another 50 ms,
        // so the run must also spend at least 50 ms on the tap.
        assertTrue(System.currentTimeMillis() - t0 >= 100 + 50 + 50 + 200);
        List<ShadowAccessibilityService.GestureDispatch> sent = shadow.getGesturesDispatched();
        assertEquals(2, sent.size());
        assertEquals(new RectF(5, 6, 5, 6), bounds(sent.get(0).description()));
        assertEquals(new RectF(1, 2, 3, 4), bounds(sent.get(1).description()));
        assertEquals(200, sent.get(1).description().getStroke(0).getDuration());
        // An empty step list gives false.
        assertFalse(Actions.run(ctx(), "gesture_seq", obj("steps", new JSONArray())));
    }

    @Test
    public void screenshotSavesAPicture() {
        assertTrue(Actions.run(ctx(), "screenshot", obj()));
        assertTrue(Logx.read(ctx()).contains("截屏已存到相册"));
        // The first insert must target external images with a PNG MIME type.
        ShadowContentResolver.InsertStatement ins = shadowOf(ctx().getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ins.getUri());
        assertEquals("image/png", ins.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void windowChangeSetsForegroundAndRunsAppRules() throws Exception {
        // The condition tests the same package as the trigger, so its result follows whatever
        // package the last window event set.
        Model.Rule r = rule("地图", "app_foreground", obj("pkg", "com.example.map"), seq());
        Model.Cond c = new Model.Cond();
        c.type = "app_foreground";
        c.params = obj("pkg", "com.example.map");
        // The same event object is reused below with a different package.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.example.map");
        svc.onAccessibilityEvent(e);
        assertEquals("com.example.map", GestureService.foregroundPackage());
        assertTrue(Conditions.eval(ctx(), c));
        awaitRun(r.id);
        e.setPackageName("com.example.chat");
        svc.onAccessibilityEvent(e);
        assertFalse(Conditions.eval(ctx(), c));
    }

    @Test
    public void everyActionIsFalseWithoutTheService() {
        svc.onUnbind(null);
        for (String a : new String[]{"g_back", "g_tap", "g_swipe", "screenshot"}) {
            assertFalse(a, Actions.run(ctx(), a, obj()));
        }
        // Even a gesture_seq with a tap step fails, and no gesture is dispatched across any of
        // these attempts.
        assertFalse(Actions.run(ctx(), "gesture_seq", obj("steps", new JSONArray().put(obj("type", "tap")))));
        assertTrue(shadow.getGesturesDispatched().isEmpty());
    }
}
