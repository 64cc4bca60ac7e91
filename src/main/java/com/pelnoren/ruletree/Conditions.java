/*
 * Evaluates a tree of Model.Cond nodes against the device's current state and returns whether it
 * holds. The public eval starts at depth 0, and the private eval caps depth, runs raw inside a
 * catch that turns any Throwable into false, applies negate and logs the result. raw hands group
 * nodes to group, which calls back into eval one level deeper and stops early. Leaf nodes are
 * chosen by their type string and read a system service or a helper that parses the node's JSON
 * params. Nothing is kept between calls, so every evaluation reads fresh values.
 */
package com.pelnoren.ruletree;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.Calendar;

import org.json.JSONObject;

/** 条件求值。求值异常一律"按不成立"。 */
public class Conditions {

    /**
     * The deepest depth still evaluated: the root is depth 0, so a root plus eight nested levels
     * are evaluated, and a node at depth 9 is false.
     */
    private static final int MAX_DEPTH = 8;

    /**
     * Starts the recursion at depth 0, which is where MAX_DEPTH counting begins.
     */
    public static boolean eval(Context ctx, Model.Cond cond) {
        return eval(ctx, cond, 0);
    }

    private static boolean eval(Context ctx, Model.Cond cond, int depth) {
        // A null node counts as satisfied, so an absent condition never blocks.
        if (cond == null) return true;
        // The depth check comes before raw, so an over-deep node is logged and returns false
        // without reading any device state.
        if (depth > MAX_DEPTH) {
            Logx.i(ctx, "条件嵌套超过 " + MAX_DEPTH + " 层，按不成立处理");
            return false;
        }
        boolean value;
        // Catching Throwable means a bad param, a missing permission or a service error gives
        // false instead of propagating.
        try {
            value = raw(ctx, cond, depth);
        } catch (Throwable t) {
            Logx.i(ctx, "条件求值异常 " + cond.type + ": " + t);
            value = false;
        }
        if (cond.negate) value = !value;
        Logx.i(ctx, "条件[" + cond.describe() + "] = " + value);
        return value;
    }

    private static boolean raw(Context ctx, Model.Cond c, int depth) {
        // Groups are checked before the type switch, so a group's type string is never dispatched.
        if (c.isGroup()) {
            return group(ctx, c, depth);
        }
        switch (c.type) {
            case "always": return true;
            case "screen_on": {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                return pm != null && pm.isInteractive();
            }
            case "charging": return isCharging(ctx);
            // Strictly greater than pct (default 80): at 80% this is false, at 81% true.
            case "battery_above": return batteryLevel(ctx) > c.params.optInt("pct", 80);
            // Strictly less than pct (default 20): at 20% this is false, at 19% true.
            case "battery_below": return batteryLevel(ctx) < c.params.optInt("pct", 20);
            case "headset": {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                return am != null && am.isWiredHeadsetOn();
            }
            case "time_between": return timeBetween(c.params);
            case "wifi_connected": return wifiConnected(ctx, c.params);
            case "day_of_week": return dayOfWeek(c.params.optString("days", ""));
            case "keyguard_locked": {
                KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                return km != null && km.isKeyguardLocked();
            }
            case "dnd_on": {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Any filter other than INTERRUPTION_FILTER_ALL counts as on, for example
                // priority-only, alarms-only or none.
                return nm != null && nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
            }
            // ringerMode returns -1 when there is no AudioManager, which matches none of the three
            // ringer cases.
            case "ringer_silent": return ringerMode(ctx) == AudioManager.RINGER_MODE_SILENT;
            case "ringer_vibrate": return ringerMode(ctx) == AudioManager.RINGER_MODE_VIBRATE;
            case "ringer_normal": return ringerMode(ctx) == AudioManager.RINGER_MODE_NORMAL;
            // Reads the night bits of the current resource configuration and masks off the other
            // uiMode bits.
            case "dark_mode":
                return (ctx.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            case "app_foreground": return appForeground(ctx, c.params.optString("pkg", ""));
            case "bt_connected": return btConnected(ctx);
            // Unrecognised type strings evaluate to true.
            default:
                return true;
        }
    }

    private static boolean group(Context ctx, Model.Cond g, int depth) {
        // An empty or missing child list is true for both "any" and "all".
        if (g.children == null || g.children.isEmpty()) return true;
        // Any op other than exactly "any", including null, is treated as "all".
        boolean isAny = "any".equals(g.op);
        for (Model.Cond ch : g.children) {
            boolean v = eval(ctx, ch, depth + 1);
            if (!isAny && !v) return false;          // all：遇假即假
            if (isAny && v) return true;             // any：遇真即真
        }
        return !isAny;                               // all 全真为真；any 全假为假
    }

    private static boolean wifiConnected(Context ctx, JSONObject p) {
        String want = p.optString("ssid", "");
        // matchAny defaults to true only when no ssid is given, so any Wi-Fi connection satisfies
        // an SSID-less condition.
        boolean matchAny = p.optBoolean("matchAny", want.isEmpty());
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        // Requires an active, connected network of Wi-Fi type; being on mobile data alone gives
        // false.
        if (ni == null || !ni.isConnected() || ni.getType() != ConnectivityManager.TYPE_WIFI) return false;
        if (matchAny) return true;
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
        if (wi == null) return false;
        String ssid = wi.getSSID();
        if (ssid == null) return false;
        // The SSID comes wrapped in quotes, which are stripped: "\"Home\"" becomes Home, then
        // compared exactly and case-sensitively.
        return ssid.replace("\"", "").equals(want);
    }

    private static boolean isCharging(Context ctx) {
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        return bm != null && bm.isCharging();
    }

    private static int batteryLevel(Context ctx) {
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        // Capacity is a percentage; -1 is returned when the manager is missing.
        return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private static boolean timeBetween(JSONObject p) {
        // The defaults span the whole day; an unparsable time becomes 0 through minutes.
        int start = minutes(p.optString("start", "00:00"));
        int end = minutes(p.optString("end", "23:59"));
        Calendar now = Calendar.getInstance();
        int cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Both ends are inclusive: 08:00–18:00 gives 480..1080, so 18:00 itself matches.
        if (start <= end) return cur >= start && cur <= end;
        // Example 22:00–06:00: start 1320 > end 360, so 23:30 (1410) matches and 12:00 (720) does
        // not.
        return cur >= start || cur <= end;           // 跨午夜
    }

    private static boolean dayOfWeek(String days) {
        // An empty day list matches every day.
        if (days == null || days.isEmpty()) return true;
        Calendar now = Calendar.getInstance();
        int dow = now.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Monday as 2, so Monday maps to 1, Saturday (7) to 6 and
        // Sunday to 7.
        int isoDay = dow == Calendar.SUNDAY ? 7 : dow - 1;   // 1=周一 … 7=周日
        // Entries are trimmed, and non-numbers are skipped: "1, 3,x" matches Monday and Wednesday
        // only.
        for (String s : days.split(",")) {
            try { if (Integer.parseInt(s.trim()) == isoDay) return true; }
            catch (Exception ignore) {}
        }
        return false;
    }

    private static int ringerMode(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return am == null ? -1 : am.getRingerMode();
    }

    /** 任一 GATT / GATT_SERVER 设备已连接即成立。读取失败时降级为不成立。 */
    private static boolean btConnected(Context ctx) {
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm == null) return false;
            BluetoothAdapter ad = bm.getAdapter();
            if (ad == null || !ad.isEnabled()) return false;
            // Either a GATT client or a GATT server connection is enough.
            return !bm.getConnectedDevices(BluetoothProfile.GATT).isEmpty()
                    || !bm.getConnectedDevices(BluetoothProfile.GATT_SERVER).isEmpty();
        } catch (Exception e) {
            Logx.i(ctx, "读蓝牙连接状态失败（多半是缺 BLUETOOTH_CONNECT）: " + e);
            return false; // 降级：条件不成立
        }
    }

    /** 前台应用是不是指定包名。优先用 GestureService 缓存的前台包；
     *  拿不到才回落到查最近一分钟的使用情况事件，查不到时按不成立。 */
    private static boolean appForeground(Context ctx, String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        // A non-null cached package decides the answer outright; usage events are queried only
        // when the cache is null.
        String cached = GestureService.foregroundPackage();
        if (cached != null) return pkg.equals(cached);
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return false;
            long now = System.currentTimeMillis();
            // Only the last 60 seconds are searched, so an app that came to the foreground earlier
            // leaves no event and the result is false.
            UsageEvents events = usm.queryEvents(now - 60 * 1000L, now);
            UsageEvents.Event ev = new UsageEvents.Event();
            String last = null;
            long lastTime = 0;
            while (events.hasNextEvent()) {
                events.getNextEvent(ev);
                // ">=" keeps the latest MOVE_TO_FOREGROUND event, and among equal timestamps the
                // one read later wins.
                if (ev.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                        && ev.getTimeStamp() >= lastTime) {
                    lastTime = ev.getTimeStamp();
                    last = ev.getPackageName();
                }
            }
            if (last == null) {
                Logx.i(ctx, "读不到前台应用，多半是没给「使用情况访问」");
                return false;
            }
            return pkg.equals(last);
        } catch (Exception e) {
            Logx.i(ctx, "查前台应用失败: " + e);
            return false;
        }
    }

    /**
     * Converts "HH:MM" to minutes since midnight ("07:30" → 450); a missing colon or a non-number
     * gives 0.
     */
    private static int minutes(String hhmm) {
        try {
            String[] p = hhmm.split(":");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception e) {
            return 0;
        }
    }
}
