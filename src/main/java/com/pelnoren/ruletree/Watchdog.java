/*
 * Resyncs the watcher on a one-shot alarm that re-arms itself each time it fires. onReceive calls
 * WatchService.sync and then schedule. Every alarm uses the same PendingIntent, so each new
 * schedule replaces any pending alarm.
 */
package com.pelnoren.ruletree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听器的看门狗：用 AlarmManager 每隔约 15 分钟叫一次醒，
 * 按规则情况重新同步监听。
 */
public class Watchdog extends BroadcastReceiver {

    public static final String ACTION = "com.pelnoren.ruletree.WATCHDOG";
    private static final long INTERVAL = 15 * 60 * 1000L; // 15 分钟

    @Override
    public void onReceive(Context context, Intent intent) {
        Logx.i(context, "看门狗醒了，按规则情况重新同步监听");
        WatchService.sync(context);
        // sync already calls schedule; this second call builds the same PendingIntent and only
        // replaces that alarm, so alarms never stack.
        schedule(context); // 自己续上下一次
    }

    /** 排下一次看门狗。 */
    public static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            // 不精确闹钟，也能在 Doze（打盹）里唤醒
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + INTERVAL, pending(ctx));
        } catch (Exception e) {
            Logx.i(ctx, "看门狗排不上: " + e);
        }
    }

    private static PendingIntent pending(Context ctx) {
        Intent i = new Intent(ctx, Watchdog.class);
        i.setAction(ACTION);
        // A fixed request code and action yield the same PendingIntent on every call.
        return PendingIntent.getBroadcast(ctx, 23814, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
