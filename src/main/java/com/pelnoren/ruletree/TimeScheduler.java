/*
 * Turns enabled time-based rules into AlarmManager alarms that broadcast to TimeReceiver with the
 * rule id in the "rid" extra. sync reloads all rules, cancels every rule's alarm, then asks nextAt
 * for each enabled daily, monthly or sun-event rule and books only its next single occurrence.
 * Real alarms and test alarms use different actions and request codes, so a test never replaces a
 * real schedule.
 */
package com.pelnoren.ruletree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 时间类触发的预约与测试。 */
public class TimeScheduler {
    public static final String ACTION_FIRE = "com.pelnoren.ruletree.TIME_FIRE";
    public static final String ACTION_TEST = "com.pelnoren.ruletree.TEST_FIRE";
    /**
     * Flex length handed to setWindow when exact alarms are unavailable: 10 minutes, 600000 ms.
     */
    private static final long INEXACT_WINDOW = 10L * 60 * 1000;

    /** 把当前所有启用的定时规则与日出日落规则全部预约好，幂等。 */
    public static void sync(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        List<Model.Rule> rules = RuleStore.load(ctx);
        for (Model.Rule r : rules) {
            try {
                // Every loaded rule is cancelled first, including disabled and non-time ones, so a
                // rule that was switched off or changed type loses its old alarm and repeated
                // syncs leave one alarm per enabled time rule.
                am.cancel(pending(ctx, r.id));
            } catch (Exception ignored) {
            }
        }
        int scheduled = 0;
        for (Model.Rule r : rules) {
            if (!r.enabled) {
                continue;
            }
            String tp = r.trigger.type;
            if (!"time_daily".equals(tp) && !"time_monthly".equals(tp)
                    && !"sun_event".equals(tp)) {
                continue;
            }
            long at = nextAt(ctx, r.trigger);
            // Catches nextAt's 0 result, such as an unparsable hhmm or a monthly day that no month
            // in the scan can reach.
            if (at <= 0) {
                Logx.i(ctx, "定时「" + r.name + "」算不出下次时间，跳过");
                continue;
            }
            schedule(ctx, am, r.id, at);
            Logx.i(ctx, "定时「" + r.name + "」下次 " + fmt(at));
            scheduled++;
        }
        if (scheduled == 0) {
            Logx.i(ctx, "没有启用的定时规则");
        }
    }

    public static void cancel(Context ctx, String ruleId) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try {
                // Only the regular alarm is removed; a pending test alarm has another action and
                // request code and is left alone.
                am.cancel(pending(ctx, ruleId));
            } catch (Exception ignored) {
            }
        }
    }

    /** 测试：delaySeconds 秒后触发一次（不重复）。 */
    public static void test(Context ctx, String ruleId, int delaySeconds) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = pending(ctx, ruleId, ACTION_TEST, testCode(ruleId));
        try {
            // Cancelling the same PendingIntent first means triggering a test twice keeps only the
            // latest countdown.
            am.cancel(pi);
        } catch (Exception ignored) {
        }
        // Delays below one second are raised to one, so delaySeconds 0 or -5 fires 1000 ms from
        // now.
        long at = System.currentTimeMillis() + Math.max(1, delaySeconds) * 1000L;
        // Before API 31 exact alarms need no permission, and canScheduleExactAlarms only exists
        // from API 31.
        boolean exactOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || am.canScheduleExactAlarms();
        try {
            if (exactOk) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
            Logx.i(ctx, "测试闹钟已排：" + delaySeconds + " 秒后"
                    + (exactOk ? "" : "（无精确闹钟权限）"));
        } catch (SecurityException e) {
            // The exact call can still be refused, so the SecurityException path falls back to a
            // non-exact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            Logx.i(ctx, "精确闹钟被拒，测试改用普通闹钟: " + e);
        }
    }

    private static int testCode(String ruleId) {
        // XOR with a nonzero constant always changes the value, so the test request code never
        // equals the rule's ruleId.hashCode() code.
        return ruleId.hashCode() ^ 0x5EED;
    }

    private static void schedule(Context ctx, AlarmManager am, String ruleId, long at) {
        PendingIntent pi = pending(ctx, ruleId);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // 没精确闹钟权限：按 10 分钟窗口排。
                am.setWindow(AlarmManager.RTC_WAKEUP, at, INEXACT_WINDOW, pi);
                Logx.i(ctx, "没有精确闹钟权限，这次按 10 分钟窗口排");
                return;
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException e) {
            am.setWindow(AlarmManager.RTC_WAKEUP, at, INEXACT_WINDOW, pi);
            Logx.i(ctx, "排精确闹钟被拒，退化成窗口: " + e);
        }
    }

    private static PendingIntent pending(Context ctx, String ruleId) {
        // The same rule id always yields the same action and request code, so cancel and
        // reschedule address the same PendingIntent.
        return pending(ctx, ruleId, ACTION_FIRE, ruleId.hashCode());
    }

    private static PendingIntent pending(Context ctx, String ruleId, String action, int code) {
        Intent it = new Intent(ctx, TimeReceiver.class);
        it.setAction(action);
        it.putExtra("rid", ruleId);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
        // creating another.
        return PendingIntent.getBroadcast(ctx, code, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 下一次触发时间，毫秒时间戳；0 表示算不出。 */
    public static long nextAt(Context ctx, Model.Trigger t) {
        if ("sun_event".equals(t.type)) {
            return nextSun(ctx, t);
        }
        return nextAt(t);
    }

    private static long nextSun(Context ctx, Model.Trigger t) {
        long[] ev = Sun.today(ctx);
        if (ev == null) {
            return 0;
        }
        String event = t.params.optString("event", "sunrise");
        // Index 0 of Sun.today's array is used for sunrise and index 1 for sunset; any event other
        // than "sunset" means sunrise.
        long base = "sunset".equals(event) ? ev[1] : ev[0];
        // Offset is in minutes, clamped to two hours either way: sunset 18:00 with offset -30
        // gives 17:30, and -300 is treated as -120, giving 16:00.
        int offset = Math.max(-120, Math.min(120, t.params.optInt("offset", 0)));
        long at = base + offset * 60L * 1000;
        // 已经过了今天的，明天接着来
        if (at <= System.currentTimeMillis()) {
            at += 24L * 60 * 60 * 1000;
        }
        return at;
    }

    public static long nextAt(Model.Trigger t) {
        if ("time_monthly".equals(t.type)) {
            return nextMonthly(t);
        }
        // "07:30" becomes 450; a missing hhmm defaults to 07:00, i.e. 420.
        int hhmm = minutes(t.params.optString("hhmm", "07:00"));
        if (hhmm < 0) {
            return 0;
        }
        // Days use 1=Monday to 7=Sunday; an empty or fully invalid list leaves every flag false,
        // which is treated as every day.
        boolean[] days = parseDays(t.params.optString("days", ""));
        boolean allDays = true;
        for (boolean d : days) {
            if (d) {
                allDays = false;
            }
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hhmm / 60);
        c.set(Calendar.MINUTE, hhmm % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time already passed today moves to tomorrow: at 08:00 with hhmm 07:30 the first
        // candidate is tomorrow 07:30.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (allDays) {
            return c.getTimeInMillis();
        }
        // Eight steps cover a full week from the candidate, so any selected weekday is found; days
        // "5" with a Saturday candidate advances six days to Friday.
        for (int i = 0; i < 8; i++) {
            if (days[isoDay(c) - 1]) {
                return c.getTimeInMillis();
            }
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return 0;
    }

    /** 每月触发：指定第 day 天的 hhmm 触发一次；本月那天已过就跳到下个月。 */
    private static long nextMonthly(Model.Trigger t) {
        int hhmm = minutes(t.params.optString("hhmm", "07:00"));
        if (hhmm < 0) {
            return 0;
        }
        // 0 becomes 1 and 40 becomes 31.
        int day = Math.max(1, Math.min(31, t.params.optInt("day", 1)));
        Calendar c = Calendar.getInstance();
        // Keeping the base on the 1st means each month step lands on the next 1st instead of being
        // clamped from a late day.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hhmm / 60);
        c.set(Calendar.MINUTE, hhmm % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Fourteen months cover the current month plus more than a year.
        for (int i = 0; i < 14; i++) {
            // Months shorter than day are skipped, not clamped: day 31 checked on April 10 skips
            // April and returns May 31 at hhmm.
            if (day <= c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                Calendar cand = (Calendar) c.clone();
                cand.set(Calendar.DAY_OF_MONTH, day);
                if (cand.getTimeInMillis() > System.currentTimeMillis()) {
                    return cand.getTimeInMillis();
                }
            }
            c.add(Calendar.MONTH, 1);
        }
        return 0;
    }

    private static int isoDay(Calendar c) {
        int d = c.get(Calendar.DAY_OF_WEEK); // 周日=1
        return d == Calendar.SUNDAY ? 7 : d - 1; // ISO：周一=1 ... 周日=7
    }

    static boolean[] parseDays(String s) {
        boolean[] ok = new boolean[7];
        if (s == null || s.isEmpty()) {
            return ok;
        }
        // Parts are trimmed; non-numbers and values outside 1..7 are dropped, and duplicates set
        // the same flag again.
        for (String part : s.split(",")) {
            try {
                int d = Integer.parseInt(part.trim());
                if (d >= 1 && d <= 7) {
                    ok[d - 1] = true;
                }
            } catch (Exception ignored) {
            }
        }
        return ok;
    }

    /**
     * "7:5" yields 425; hours outside 0..23, minutes outside 0..59, a missing colon or non-digits
     * give -1.
     */
    private static int minutes(String hhmm) {
        try {
            String[] p = hhmm.split(":");
            int h = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) {
                return -1;
            }
            return h * 60 + m;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String fmt(long t) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(t));
    }
}
