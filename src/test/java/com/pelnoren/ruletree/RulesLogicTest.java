/*
 * Checks the decisions the engine relies on without running the engine. It covers Conditions.eval
 * over condition trees, TimeScheduler.nextAt for daily and monthly triggers, and how Actions.run
 * handles parameters. Device state is set through Robolectric shadows and Settings. Time
 * expectations are computed from the current clock rather than fixed dates. HTTP actions are
 * tested against an HttpServer on a loopback port.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 引擎依赖的规则：条件求值、下次定时、动作参数处理。 */
@RunWith(RobolectricTestRunner.class)
public class RulesLogicTest {

    /**
     * Builds a group condition whose op ("any" or "all") combines the given children.
     */
    private static Model.Cond group(String op, Model.Cond... children) {
        Model.Cond g = cond("group");
        g.op = op;
        for (Model.Cond c : children) g.children.add(c);
        return g;
    }

    private static String hhmm(int minutes) {
        // Wraps any minute count into 0..1439 before formatting, including negative counts. For
        // example, -1 becomes 1439, "23:59", and 1441 becomes 1, "00:01".
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
    }

    /**
     * Maps Calendar's Sunday=1..Saturday=7 to ISO numbering with Monday=1..Sunday=7. Sunday (1)
     * becomes 7, Monday (2) becomes 1, and Saturday (7) becomes 6.
     */
    private static int isoToday(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, plusDays);
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    @Test
    public void conditionGroupsAndNegation() {
        // With capacity at 50, "below 20" is false and "above 40" is true. Every assertion below
        // follows from that pair.
        shadowOf((BatteryManager) ctx().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        Model.Cond low = cond("battery_below", "pct", 20);
        Model.Cond high = cond("battery_above", "pct", 40);
        assertTrue(Conditions.eval(ctx(), group("any", low, high)));
        assertFalse(Conditions.eval(ctx(), group("all", low, high)));
        Model.Cond notAll = group("all", low, high);
        notAll.negate = true;
        // negate applies to the group's combined result: "all" of (false, true) is false, so the
        // negated group is true.
        assertTrue(Conditions.eval(ctx(), notAll));
        low.negate = true;
        // Negating a single child turns low into true, so "all" now holds.
        assertTrue(Conditions.eval(ctx(), group("all", low, high)));
        // A group with no children is expected to evaluate to true, even with op "any".
        assertTrue(Conditions.eval(ctx(), group("any")));
    }

    @Test
    public void conditionDepthIsCapped() {
        Model.Cond eight = cond("always");
        // Eight nested groups above the "always" leaf still evaluate normally. Wrapping once more
        // exceeds the cap, and the result is false rather than an error.
        for (int i = 0; i < 8; i++) eight = group("all", eight);
        assertTrue(Conditions.eval(ctx(), eight));
        Model.Cond nine = group("all", eight);
        assertFalse(Conditions.eval(ctx(), nine));
    }

    @Test
    public void timeBetweenAndDayOfWeek() {
        Calendar now = Calendar.getInstance();
        // cur is minutes since midnight. With cur=600 (10:00), the first window runs from 09:59 to
        // 09:58, crossing midnight and covering 10:00. The second runs from 10:02 to 09:58, which
        // leaves 10:00 outside.
        int cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // 跨午夜：开始晚于结束
        assertTrue(Conditions.eval(ctx(), cond("time_between", "start", hhmm(cur - 1), "end", hhmm(cur - 2))));
        assertFalse(Conditions.eval(ctx(), cond("time_between", "start", hhmm(cur + 2), "end", hhmm(cur - 2))));
        // The days list has a space after the comma and includes today, so it matches. Tomorrow
        // alone does not match. An empty list matches every day.
        assertTrue(Conditions.eval(ctx(), cond("day_of_week", "days", isoToday(1) + ", " + isoToday(0))));
        assertFalse(Conditions.eval(ctx(), cond("day_of_week", "days", String.valueOf(isoToday(1)))));
        assertTrue(Conditions.eval(ctx(), cond("day_of_week", "days", "")));
    }

    @Test
    public void nextAtDailyWithDays() {
        Model.Trigger t = new Model.Trigger();
        t.type = "time_daily";
        // Only the weekday two days ahead is allowed. The next fire must skip today and tomorrow
        // even if 07:30 is still ahead today.
        t.params = obj("hhmm", "07:30", "days", String.valueOf(isoToday(2)));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeScheduler.nextAt(t));
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        Calendar want = Calendar.getInstance();
        want.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals(want.get(Calendar.DAY_OF_WEEK), c.get(Calendar.DAY_OF_WEEK));
        assertTrue(c.getTimeInMillis() > System.currentTimeMillis());
        // The upper bound of eight days allows for a full week plus the time of day.
        assertTrue(c.getTimeInMillis() < System.currentTimeMillis() + 8L * 24 * 3600 * 1000);
    }

    @Test
    public void nextAtMonthlySkipsShortMonthsAndBadTimeIsZero() {
        Model.Trigger t = new Model.Trigger();
        t.type = "time_monthly";
        // Day 31 must land in a month that has a 31st, never on a shorter month's last day.
        t.params = obj("day", 31, "hhmm", "08:00");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeScheduler.nextAt(t));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        assertTrue(c.getTimeInMillis() > System.currentTimeMillis());
        // An out-of-range time such as "24:00", or text that does not parse, makes nextAt return 0
        // instead of a time.
        t.params = obj("day", 1, "hhmm", "24:00");
        assertEquals(0, TimeScheduler.nextAt(t));
        t.type = "time_daily";
        t.params = obj("hhmm", "7点");
        assertEquals(0, TimeScheduler.nextAt(t));
    }

    @Test
    public void actionParamsAreClamped() throws Exception {
        // 255 is stored rather than 150, so the value is capped and written as the top of the raw
        // brightness range.
        assertTrue(Actions.run(ctx(), "sys_brightness", obj("value", 150)));
        assertEquals(255, Settings.System.getInt(ctx().getContentResolver(), "screen_brightness"));
        // 60 is raised to 0.85, the lowest font scale the action writes.
        assertTrue(Actions.run(ctx(), "sys_font_scale", obj("value", 60)));
        assertEquals(0.85f, Settings.System.getFloat(ctx().getContentResolver(), "font_scale"), 0.001);

        AudioManager am = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        // Without notification-policy access, media_volume returns false. Once access is granted
        // it succeeds, and 150 is capped at the stream's maximum volume.
        assertFalse(Actions.run(ctx(), "media_volume", obj("value", 150)));
        shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        assertTrue(Actions.run(ctx(), "media_volume", obj("value", 150)));
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void hotspotKeepsSpacedValuesWholeAndHasNoFixedPassword() {
        // Values containing spaces must appear single-quoted in the logged command, never split at
        // the space.
        Actions.run(ctx(), "sys_hotspot", obj("mode", "on", "ssid", "我的 热点", "pass", "一二 三四五六七八"));
        assertTrue(Logx.read(ctx()).contains("start-softap '我的 热点' wpa2 '一二 三四五六七八'"));
        assertFalse(Logx.read(ctx()).contains("start-softap 我的"));
        // Neither a call without ssid and pass nor a call with the capability defaults may log
        // 12345678. The default SSID must be 'RuleTree' with a password of at least eight word
        // characters.
        Actions.run(ctx(), "sys_hotspot", obj("mode", "on"));
        Actions.run(ctx(), "sys_hotspot", Capabilities.defaults(Capabilities.findAction("sys_hotspot")));
        assertFalse(Logx.read(ctx()).contains("12345678"));
        assertTrue(Logx.read(ctx()).matches("(?s).*start-softap 'RuleTree' wpa2 '\\w{8,}'.*"));
    }

    @Test
    public void unknownTypeAndEmptyShellFailWithoutRoot() {
        // Each case must return false: an unknown type, a null type, a blank shell command, and
        // force_stop with no parameters. None may reach root execution, and the unknown type is
        // logged.
        assertFalse(Actions.run(ctx(), "fly_to_moon", obj()));
        assertFalse(Actions.run(ctx(), null, obj()));
        assertFalse(Actions.run(ctx(), "shell", obj("cmd", "   ")));
        assertFalse(Actions.run(ctx(), "force_stop", obj()));
        assertFalse(Logx.read(ctx()).contains("root 执行"));
        assertTrue(Logx.read(ctx()).contains("未知动作，跳过: fly_to_moon"));
    }

    @Test
    public void httpAgainstLoopback() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuilder got = new StringBuilder();
        // The handler records the method and body of each request. It answers 404 for /missing and
        // 204 otherwise, and -1 sends no response body.
        server.createContext("/", ex -> {
            got.append(ex.getRequestMethod()).append(' ')
               .append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : 204;
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(Actions.run(ctx(), "http_request", obj("url", base + "/ok")));
            assertTrue(Actions.run(ctx(), "http_request", obj("url", base + "/ok", "body", "{\"a\":1}")));
            assertFalse(Actions.run(ctx(), "http_request", obj("url", base + "/missing")));
            assertFalse(Actions.run(ctx(), "http_request", obj("url", "")));
            // The record reads GET, then POST with its body, then GET, so the action chooses POST
            // when a body is given. The empty URL sent no request at all.
            assertEquals("GET POST {\"a\":1}GET ", got.toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
