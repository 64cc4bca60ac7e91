/*
 * Maps a rule node's action type and JSON config to one device operation and reports success as a
 * boolean. run switches on the type string, reads each parameter with a default and often clamps
 * it, then calls a private helper. Many helpers try a standard Android system-service or Settings
 * API first, and fall back to shell commands through Root.run, whose ok flag becomes the result.
 * Several actions block the calling thread until they finish or time out: delay, wait_until,
 * wait_unlock and http. The only shared state is the notification channel id.
 */
package com.pelnoren.ruletree;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 动作执行器
 */
public class Actions {

    /**
     * Used both when creating the channel and when building each notification in notify, so the
     * two must stay equal. The channel is created lazily on the first notify.
     */
    private static final String CHANNEL = "rule_notify";

    /** 执行一个动作节点。返回是否成功 */
    public static boolean run(Context ctx, String type, JSONObject cfg) {
        // Any Throwable is caught below and turned into false, so callers only ever get a boolean.
        // This covers a NullPointerException when cfg is null and an InterruptedException during
        // delay.
        try {
            // A null type becomes the empty string, so the switch cannot throw and reaches
            // default, which logs the type and returns false.
            switch (type == null ? "" : type) {

                // ---------- 系统：root 执行 ----------
                case "sys_wifi":        return svc(ctx, "wifi", on(cfg));
                case "sys_mobile_data": return svc(ctx, "data", on(cfg));
                case "sys_nfc":         return svc(ctx, "nfc", on(cfg));

                // Takes no config and returns whatever GestureService.screenshot reports.
                case "screenshot":     return GestureService.screenshot(ctx);

                case "sys_bluetooth":   return bluetooth(ctx, on(cfg));
                case "sys_location":    return location(ctx, on(cfg));
                // The ssid default applies when it is absent; an absent or empty pass gets a random
                // one in hotspot. Both values are quoted for the shell.
                case "sys_hotspot":     return hotspot(ctx, on(cfg),
                        cfg.optString("ssid", "RuleTree"), cfg.optString("pass", ""));
                case "sys_airplane":    return airplane(ctx, on(cfg));

                // Seconds become milliseconds in long arithmetic before the int cast. sec 60 gives
                // 60000, and a negative sec gives 0.
                case "sys_timeout":     return putSystem(ctx, "screen_off_timeout",
                        (int) (Math.max(0, cfg.optInt("sec", 60)) * 1000L));
                // The percent is clamped to 0..100, then scaled to 0..255 with integer division.
                // For example, value 50 gives 50*255/100 = 127, and value 150 clamps to 100 and
                // gives 255.
                case "sys_brightness":  return putSystem(ctx, "screen_brightness",
                        Math.max(0, Math.min(100, cfg.optInt("value", 50))) * 255 / 100);
                case "sys_density":  {  // 桌面密度 0 = 恢复默认
                    // A value of 0 or less runs the reset command. For example, 420 runs "wm
                    // density 420".
                    int d = cfg.optInt("value", 0);
                    return Root.run(ctx, d <= 0 ? "wm density reset" : "wm density " + d).ok;
                }
                case "sys_resolution": { // 屏幕分辨率（root），宽或高为 0 = 恢复默认
                    // Both w and h must be positive to set a size, so 1080 and 2400 give "wm size
                    // 1080x2400". If either is 0 or less, the size is reset.
                    int w = cfg.optInt("w", 0), h = cfg.optInt("h", 0);
                    return Root.run(ctx, (w > 0 && h > 0)
                            ? "wm size " + w + "x" + h : "wm size reset").ok;
                }
                // The percent is clamped to 85..150 and stored as a fraction, so 115 gives 1.15
                // and 200 gives 1.5.
                case "sys_font_scale":  return putSystemFloat(ctx, "font_scale",
                        Math.max(85, Math.min(150, cfg.optInt("value", 115))) / 100f);
                case "sys_stay_awake": // 接电源时保持亮屏
                    // on(cfg) yields only "on" or "off", so the command always ends in exactly
                    // true or false.
                    return Root.run(ctx, "svc power stayon " + (on(cfg).equals("on") ? "true" : "false")).ok;
                case "sys_screen_off": // 关屏（root）
                    return Root.run(ctx, "input keyevent " + KeyEvent.KEYCODE_SLEEP).ok;
                case "sys_dark_mode":   return darkMode(ctx, on(cfg).equals("on"));
                case "sys_auto_rotate": return putSystem(ctx, "accelerometer_rotation", on(cfg).equals("on") ? 1 : 0);
                // A blank command short-circuits to false without calling Root. The trimmed text
                // is run as given.
                case "shell":           { String s = cfg.optString("cmd", "").trim(); return !s.isEmpty() && Root.run(ctx, s).ok; }

                // Same guard as shell: an empty package name never reaches am force-stop.
                case "force_stop":      { String p = cfg.optString("pkg", "").trim(); return !p.isEmpty() && Root.run(ctx, "am force-stop " + p).ok; }

                // ---------- 系统：普通权限 ----------
                case "ringer_mode":     return ringerMode(ctx, cfg.optString("mode", "silent")); // silent/vibrate/normal
                // Every volume case passes a percent. volume clamps it and converts it to that
                // stream's own step scale.
                case "volume_ring":     return volume(ctx, AudioManager.STREAM_RING, cfg.optInt("value", 60));
                case "volume_alarm":    return volume(ctx, AudioManager.STREAM_ALARM, cfg.optInt("value", 60));
                case "volume_notification": return volume(ctx, AudioManager.STREAM_NOTIFICATION, cfg.optInt("value", 60));
                case "media_volume":    return volume(ctx, AudioManager.STREAM_MUSIC, cfg.optInt("value", 50));

                // Both cases share one helper, which refuses to act without notification policy
                // access.
                case "dnd_on":          return dnd(ctx, true);
                case "dnd_off":         return dnd(ctx, false);

                case "torch_on":        return torch(ctx, true);
                case "torch_off":       return torch(ctx, false);

                // vibrate clamps the duration to 1..5000 ms, so a missing ms key vibrates for 300
                // ms.
                case "vibrate":         return vibrate(ctx, cfg.optInt("ms", 300));

                // Each media case sends a press and release of a single key code through
                // AudioManager.
                case "media_play_pause": return mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                case "media_next":       return mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_NEXT);
                case "media_prev":       return mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PREVIOUS);

                case "open_app":        return openApp(ctx, cfg.optString("pkg", ""));
                case "open_url":        return openUrl(ctx, cfg.optString("url", ""));
                case "copy_text":       return copyText(ctx, cfg.optString("text", ""));
                // A non-empty body switches the request to POST. Success means a 2xx or 3xx
                // status.
                case "http_request":    return http(ctx, cfg.optString("url", ""), cfg.optString("body", ""));
                // Unrecognised what values are polled as the wifi state. This call can block for
                // up to sec seconds.
                case "wait_until":      return waitUntil(ctx, cfg.optString("what", "wifi"), cfg.optInt("sec", 60));
                // Returns whatever Tts.speak reports.
                case "tts":             return Tts.speak(ctx, cfg.optString("text", ""));

                // notify returns nothing, so this case reports true even when no
                // NotificationManager was available.
                case "notify":          notify(ctx, cfg.optString("title", "规则树"), cfg.optString("text", "")); return true;

                // ---------- 无障碍：手势 ----------
                case "g_home":          return GestureService.global(AccessibilityService.GLOBAL_ACTION_HOME);
                case "g_back":          return GestureService.global(AccessibilityService.GLOBAL_ACTION_BACK);
                case "g_recents":       return GestureService.global(AccessibilityService.GLOBAL_ACTION_RECENTS);
                case "g_notifications": return GestureService.global(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                case "g_quick_settings":return GestureService.global(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                case "g_lock":          return GestureService.global(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                // Missing coordinates default to 0, so a config without x and y taps at 0,0.
                case "g_tap":           return GestureService.tap(cfg.optInt("x", 0), cfg.optInt("y", 0));
                // Missing end points default to 0. The call always passes 300 as its last
                // argument.
                case "g_swipe":         return GestureService.swipe(cfg.optInt("x1", 0), cfg.optInt("y1", 0),
                        cfg.optInt("x2", 0), cfg.optInt("y2", 0), 300);
                // steps is null when the key is absent, and it is passed on unchanged.
                case "gesture_seq":     return GestureService.play(ctx, cfg.optJSONArray("steps"));

                case "delay": {
                    // The wait is clamped to 0..30000 ms, so 45000 sleeps 30000 and a negative
                    // value sleeps 0. The sleep blocks the calling thread.
                    long ms = Math.max(0, Math.min(30000, cfg.optLong("ms", 1000)));
                    Logx.i(ctx, "等待 " + ms + "ms");
                    // An interrupt during the sleep throws InterruptedException, which the outer
                    // catch turns into false.
                    Thread.sleep(ms);
                    return true;
                }
                // Returns false when the timeout passes without an unlock.
                case "wait_unlock":     return waitUnlock(ctx, cfg.optInt("sec", 60));

                default:
                    // Unknown types are logged and reported as failures rather than thrown.
                    Logx.i(ctx, "未知动作，跳过: " + type);
                    return false;
            }
        } catch (Throwable t) {
            Logx.i(ctx, "动作执行异常 " + type + ": " + t);
            return false;
        }
    }

    /** shell 化控开关：mode=on|off */
    private static String on(JSONObject cfg) {
        // Only an exact lowercase "off" selects off. A missing mode, "OFF" or any other text
        // becomes "on".
        return "off".equals(cfg.optString("mode", "on")) ? "off" : "on";
    }

    /**
     * Builds "svc <name> enable" or "svc <name> disable" and returns Root's ok flag for that
     * command.
     */
    private static boolean svc(Context ctx, String name, String mode) {
        return Root.run(ctx, "svc " + name + ("on".equals(mode) ? " enable" : " disable")).ok;
    }

    private static boolean bluetooth(Context ctx, String mode) {
        // The bluetooth_manager command runs first. svc bluetooth is tried only when that command
        // reports failure.
        if (Root.run(ctx, "cmd bluetooth_manager " + ("on".equals(mode) ? "enable" : "disable")).ok) return true;
        return svc(ctx, "bluetooth", mode);
    }

    private static boolean location(Context ctx, String mode) {
        boolean on = "on".equals(mode);
        try { // 普通 API（需 WRITE_SECURE_SETTINGS，免提权路线下不易成功）
            // The direct Secure write is tried first. A false return or any exception moves on to
            // the two root commands below, in order.
            if (Settings.Secure.putInt(ctx.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                       : Settings.Secure.LOCATION_MODE_OFF)) {
                Logx.i(ctx, "定位已" + (on ? "打开" : "关闭"));
                return true;
            }
        } catch (Exception ignored) {}
        // The boolean is concatenated as "true" or "false". If this command fails, the mode
        // constant is written to the secure setting instead.
        if (Root.run(ctx, "cmd location set-location-enabled " + on).ok) return true;
        return Root.run(ctx, "settings put secure location_mode "
                + (on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF)).ok;
    }

    private static boolean hotspot(Context ctx, String mode, String ssid, String pass) {
        // Any mode other than "on" stops the access point, so no ssid or password is needed for
        // that path.
        if (!"on".equals(mode)) return Root.run(ctx, "cmd wifi stop-softap").ok;
        // 没填密码就随机一个（执行的命令连同密码记在日志里），不用写死的密码
        if (pass.isEmpty()) pass = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // 不支持安全类型参数时回退到不带密码的开热点
        if (Root.run(ctx, "cmd wifi start-softap " + sq(ssid) + " wpa2 " + sq(pass)).ok) return true;
        // Reached only when the wpa2 form fails. It starts the access point with the ssid alone.
        return Root.run(ctx, "cmd wifi start-softap " + sq(ssid)).ok;
    }

    /** 单引号包起来给 shell：带空格也还是一个参数，里面的 ' 写成 '\'' */
    private static String sq(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    private static boolean airplane(Context ctx, String mode) {
        boolean on = "on".equals(mode);
        // The connectivity command is preferred, and its success returns before any fallback runs.
        if (Root.run(ctx, "cmd connectivity airplane-mode " + (on ? "enable" : "disable")).ok) return true;
        // The fallback writes the global flag as 1 or 0, then broadcasts the airplane-mode action.
        // The result reflects only the settings write; the broadcast outcome is ignored.
        boolean ok = Root.run(ctx, "settings put global airplane_mode_on " + (on ? 1 : 0)).ok;
        Root.run(ctx, "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + on);
        return ok;
    }

    private static boolean darkMode(Context ctx, boolean on) {
        try {
            // Writes the ui_night_mode secure key using UiModeManager night constants. On a false
            // return or an exception, the cmd uimode route below is used.
            if (Settings.Secure.putInt(ctx.getContentResolver(),
                    "ui_night_mode",
                    on ? android.app.UiModeManager.MODE_NIGHT_YES
                       : android.app.UiModeManager.MODE_NIGHT_NO)) {
                Logx.i(ctx, "深色模式" + (on ? "打开" : "关闭"));
                return true;
            }
        } catch (Exception ignored) {}
        return Root.run(ctx, "cmd uimode night " + (on ? "yes" : "no")).ok;
    }

    private static boolean putSystemFloat(Context ctx, String key, float value) {
        try {
            // Same shape as putSystem but for floats, and it does not log the switch to root.
            if (Settings.System.putFloat(ctx.getContentResolver(), key, value)) {
                Logx.i(ctx, "settings." + key + " = " + value);
                return true;
            }
        } catch (Exception ignored) {}
        // The float is printed with Java's default formatting, so 1.15 appears as "1.15" in the
        // command.
        return Root.run(ctx, "settings put system " + key + " " + value).ok;
    }

    private static boolean putSystem(Context ctx, String key, int value) {
        try {
            // Settings.System writes can throw without the needed permission. The exception is
            // swallowed so the root fallback below still runs.
            if (Settings.System.putInt(ctx.getContentResolver(), key, value)) {
                Logx.i(ctx, "settings." + key + " = " + value);
                return true;
            }
        } catch (Exception ignored) {}
        Logx.i(ctx, "直接写设置没权限，改用 root");
        return Root.run(ctx, "settings put system " + key + " " + value).ok;
    }

    // ============ 普通权限动作 ============

    private static boolean ringerMode(Context ctx, String mode) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        // 切换铃声模式需要勿扰权限
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // If policy access is not granted, the ringer is left unchanged and false is returned.
        // When the NotificationManager itself is null, this check is skipped.
        if (nm != null && !nm.isNotificationPolicyAccessGranted()) {
            Logx.i(ctx, "铃声模式需要勿扰访问权限，未授权，动作被忽略");
            return false;
        }
        // Unrecognised mode strings fall through to normal, so "loud" sets RINGER_MODE_NORMAL.
        int m = "silent".equals(mode) ? AudioManager.RINGER_MODE_SILENT
              : "vibrate".equals(mode) ? AudioManager.RINGER_MODE_VIBRATE
              : AudioManager.RINGER_MODE_NORMAL;
        am.setRingerMode(m);
        // The mode is read back after setting, so the log shows what the system actually applied.
        Logx.i(ctx, "铃声模式已设为 " + mode + "（当前=" + am.getRingerMode() + "）");
        return true;
    }

    private static boolean volume(Context ctx, int stream, int percent) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        // 调响铃/通知音量属于敏感操作，需要勿扰访问权限
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same policy-access gate as ringerMode applies to every stream passed in, media
        // included.
        if (nm != null && !nm.isNotificationPolicyAccessGranted()) {
            Logx.i(ctx, "音量调整需要勿扰访问权限，未授权，动作被忽略");
            return false;
        }
        int max = am.getStreamMaxVolume(stream);
        int p = Math.max(0, Math.min(100, percent));
        // The percent maps to the stream's step count with rounding. For example, max 15 at 60%
        // gives 9, and max 7 at 50% gives round(3.5) = 4.
        int target = Math.round(max * p / 100f);
        // Flags 0 sets the level with no extra flags. The log shows the percent as passed in, not
        // the clamped value.
        am.setStreamVolume(stream, target, 0);
        Logx.i(ctx, "音量流 " + stream + " 已设为 " + percent + "%（" + target + "/" + max + "）");
        return true;
    }

    private static boolean dnd(Context ctx, boolean on) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        if (!nm.isNotificationPolicyAccessGranted()) {
            Logx.i(ctx, "免打扰需要「勿扰访问」权限，未授权，动作被忽略");
            return false;
        }
        // On selects priority-only interruptions; off restores all interruptions.
        nm.setInterruptionFilter(on ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                                    : NotificationManager.INTERRUPTION_FILTER_ALL);
        Logx.i(ctx, "免打扰已" + (on ? "打开" : "关闭"));
        return true;
    }

    /** 相机手电筒：找到带闪光灯的摄像头打开 */
    private static boolean torch(Context ctx, boolean on) {
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) return false;
        try {
            // Cameras are scanned in the returned order, and only the first one with a flash unit
            // is switched.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Boolean flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) {
                    cm.setTorchMode(id, on);
                    Logx.i(ctx, "手电筒已" + (on ? "打开" : "关闭") + "（摄像头 " + id + "）");
                    return true;
                }
            }
        } catch (Exception e) {
            // After an exception the method falls through to the no-flash log and returns false,
            // so both messages appear.
            Logx.i(ctx, "手电筒不可用: " + e);
        }
        Logx.i(ctx, "没找到带闪光灯的摄像头");
        return false;
    }

    /** 震动（用 VibrationEffect，API 31+ 用 VibratorManager） */
    private static boolean vibrate(Context ctx, int ms) {
        // Clamped to 1..5000 ms, so 0 becomes 1 and 10000 becomes 5000.
        int dur = Math.max(1, Math.min(5000, ms));
        // From API 31 the default vibrator comes from VibratorManager; older releases use the
        // Vibrator service. Both play a one-shot at the default amplitude.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vm == null) return false;
            vm.getDefaultVibrator().vibrate(
                    VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return false;
            v.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        Logx.i(ctx, "振动 " + dur + "ms");
        return true;
    }

    /** 媒体键：通过 AudioManager 分发媒体按键事件 */
    private static boolean mediaKey(Context ctx, int keyCode) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        // Both down and up are sent, so receivers see a complete key press.
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Logx.i(ctx, "媒体键 " + keyCode);
        return true;
    }

    /** 通过启动入口打开某包名的应用 */
    private static boolean openApp(Context ctx, String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        PackageManager pm = ctx.getPackageManager();
        // A null launch intent means the package is not installed or has no launcher entry.
        Intent it = pm.getLaunchIntentForPackage(pkg);
        if (it == null) {
            Logx.i(ctx, "找不到应用的启动入口: " + pkg);
            return false;
        }
        // NEW_TASK is required because ctx may not be an Activity context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
        Logx.i(ctx, "已打开应用 " + pkg);
        return true;
    }

    private static boolean openUrl(Context ctx, String url) {
        if (url == null || url.isEmpty()) return false;
        if (!url.startsWith("http")) url = "https://" + url;
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no handler for the URI, startActivity throws; that is caught here and reported
            // as false.
            ctx.startActivity(it);
        } catch (Exception e) {
            Logx.i(ctx, "没有能打开网址的应用: " + e);
            return false;
        }
        Logx.i(ctx, "已打开网址 " + url);
        return true;
    }

    private static boolean copyText(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return false;
        // The clip label is fixed and only the text varies. An empty string is still copied.
        cm.setPrimaryClip(ClipData.newPlainText("规则树", text));
        Logx.i(ctx, "已复制到剪贴板：" + text);
        return true;
    }

    /** 发 HTTP 请求（body 非空则 POST，否则 GET）。HTTP 2xx/3xx 算成功 */
    private static boolean http(Context ctx, String url, String body) {
        if (url == null || url.isEmpty()) return false;
        if (!url.startsWith("http")) url = "https://" + url;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 10 s. A timeout surfaces as an exception and
            // returns false.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            boolean post = body != null && !body.isEmpty();
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is sent as UTF-8 with a JSON content type; it is not checked to be
                // JSON.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            String preview = "";
            // For status 400 and above the error stream is read instead of the input stream.
            // Either stream may be null, hence the check below.
            try (InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (is != null) {
                    byte[] buf = new byte[1024];
                    // Only one read of up to 1024 bytes is taken, and at most its first 200 bytes
                    // are decoded for the log.
                    int n = is.read(buf);
                    if (n > 0) preview = new String(buf, 0, Math.min(n, 200), StandardCharsets.UTF_8);
                }
            }
            Logx.i(ctx, "HTTP " + code + " " + url + (preview.isEmpty() ? "" : " → " + preview));
            // 2xx and 3xx count as success, so 204 and 302 return true while 404 and 500 return
            // false.
            return code >= 200 && code < 400;
        } catch (Exception e) {
            Logx.i(ctx, "HTTP 请求失败: " + e);
            return false;
        } finally {
            // The connection is disconnected on every path, failures included.
            if (conn != null) conn.disconnect();
        }
    }

    /** 等状态成立；到超时也继续往下走（返回 false）。 */
    private static boolean waitUntil(Context ctx, String what, int sec) {
        // sec is raised to at least 1, so 0 waits one second. The log still prints the original
        // value.
        long deadline = System.currentTimeMillis() + Math.max(1, sec) * 1000L;
        Logx.i(ctx, "等状态 " + what + "，最多 " + sec + " 秒");
        while (System.currentTimeMillis() < deadline) {
            if (stateOk(ctx, what)) {
                Logx.i(ctx, "状态 " + what + " 已成立，继续");
                return true;
            }
            // Polling every 500 ms, a 60 second wait checks about 120 times. An interrupt ends the
            // wait with false.
            try { Thread.sleep(500); } catch (InterruptedException e) { return false; }
        }
        Logx.i(ctx, "等 " + what + " 超时，继续往下走");
        return false;
    }

    private static boolean stateOk(Context ctx, String what) {
        switch (what == null ? "" : what) {
            case "wifi":
            // The default label shares the wifi body, so null, empty or unknown values test for an
            // active wifi network.
            default: { // 未识别的状态按 wifi 处理
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return false;
                Network n = cm.getActiveNetwork();
                NetworkCapabilities cap = n == null ? null : cm.getNetworkCapabilities(n);
                // Requires the active network itself to use wifi transport. A wifi link that is
                // not the active network reads as false.
                return cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
            case "charging": {
                BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
                return bm != null && bm.isCharging();
            }
            case "screen_on": {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                return pm != null && pm.isInteractive();
            }
            case "unlocked": {
                KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                // Unlocked means the keyguard is not locked and the screen is interactive, the
                // same test waitUnlock polls.
                return km != null && pm != null && !km.isKeyguardLocked() && pm.isInteractive();
            }
        }
    }

    /** 等待解锁：轮询锁屏状态，到超时也继续往下走 */
    private static boolean waitUnlock(Context ctx, int sec) {
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Without either service, the wait is skipped and false is returned at once.
        if (km == null || pm == null) return false;
        long deadline = System.currentTimeMillis() + Math.max(1, sec) * 1000L;
        Logx.i(ctx, "等解锁，最多 " + sec + " 秒");
        while (System.currentTimeMillis() < deadline) {
            if (!km.isKeyguardLocked() && pm.isInteractive()) {
                Logx.i(ctx, "已解锁，继续");
                return true;
            }
            try { Thread.sleep(500); } catch (InterruptedException e) { return false; }
        }
        Logx.i(ctx, "等到超时还没解锁，继续往下走");
        return false;
    }

    private static void notify(Context ctx, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only once; later calls find it and reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "规则通知",
                    NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(ch);
        }
        // 点击通知回到主界面
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Uses request code 0 and FLAG_IMMUTABLE. When the app has no launch intent, an empty
        // Intent is used so the PendingIntent still builds.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                open != null ? open : new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // The current time truncated to int serves as the id, so separate notifications normally
        // get different ids and do not replace each other.
        nm.notify((int) System.currentTimeMillis(), n);
        Logx.i(ctx, "已发通知: " + title);
    }
}
