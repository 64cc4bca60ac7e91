/*
 * Turns a notification with two buttons into a blocking yes/no answer for the calling thread. ask
 * makes a random token and a one-count latch, registers the latch in WAITERS, posts the
 * notification and waits. ConfirmReceiver then calls resolve with the token, which stores the
 * choice in RESULTS and releases the latch. After the wait, ask removes both map entries and the
 * notification, so each token is used once. Both static maps are touched by the waiting thread and
 * the broadcast thread, hence the concurrent maps.
 */
package com.pelnoren.ruletree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * "执行确认"闸门——二次确认那一步。
 *
 * 弹一条通知，点"执行"才继续，点"算了"或超时一律取消。
 *
 * 实现用 CountDownLatch 把异步的通知点击变成同步等待，调用方在当前线程上
 * 阻塞等待（上限 timeoutSec，至少 3 秒）。
 */
public class ConfirmGate {

    private static final String CHANNEL = "confirm";
    /**
     * One fixed ID, posted under each ask's token as the tag, so overlapping asks each keep their
     * own notification and cancel only their own.
     */
    private static final int NOTI_ID = 3001;
    private static final String ACTION_CONFIRM = "com.pelnoren.ruletree.CONFIRM";

    /** token → 等待结果的闩锁 */
    private static final Map<String, CountDownLatch> WAITERS = new ConcurrentHashMap<>();
    /** token → 用户选择（true=执行 false=取消） */
    private static final Map<String, Boolean> RESULTS = new ConcurrentHashMap<>();

    /**
     * 向用户确认是否继续执行，阻塞等待结果。
     * @param contentText 说明要执行什么
     * @return true=用户点了执行且未超时，或没有通知权限；false=取消/超时
     */
    public static boolean ask(Context ctx, String contentText, int timeoutSec) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns before any map entry is made, so this path leaves nothing to clean up.
        if (nm == null || !nm.areNotificationsEnabled()) {
            // 没有通知权限就没法二次确认——按通过处理，并留痕
            Logx.i(ctx, "没有通知权限，确认步骤跳过（按通过处理）");
            return true;
        }
        String token = UUID.randomUUID().toString();
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is registered before posting, so even an instant tap finds it in resolve.
        WAITERS.put(token, latch);
        Logx.i(ctx, "等待确认，token=" + token + "，最多 " + timeoutSec + " 秒");

        post(ctx, nm, token, contentText);

        boolean confirmed = false;
        try {
            // The wait is at least 3 seconds (a timeoutSec of 0 waits 3). It is true only if
            // countDown came before the timeout, and an interrupt leaves it false.
            confirmed = latch.await(Math.max(3, timeoutSec), TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {}
        WAITERS.remove(token);
        Boolean result = RESULTS.remove(token);
        nm.cancel(token, NOTI_ID);

        // Both conditions are needed because a tap on 算了 also releases the latch, with false
        // stored.
        if (confirmed && Boolean.TRUE.equals(result)) {
            Logx.i(ctx, "二次确认：已确认");
            return true;
        }
        Logx.i(ctx, "二次确认：未确认，取消剩余动作");
        return false;
    }

    /** 由 ConfirmReceiver 在用户点按钮时回调 */
    public static void resolve(String token, boolean yes) {
        CountDownLatch latch = WAITERS.get(token);
        if (latch == null) return;        // 超时早已撤走，忽略
        // The result is stored before countDown so the waiting thread sees it as soon as await
        // returns.
        RESULTS.put(token, yes);
        latch.countDown();
    }

    private static void post(Context ctx, NotificationManager nm, String token, String text) {
        // The channel is created only when absent, on the first post.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "执行确认", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent yesIntent = new Intent(ctx, ConfirmReceiver.class).setAction(ACTION_CONFIRM);
        yesIntent.putExtra("token", token);
        // Both intents share the component and action and differ only in extras, which
        // PendingIntent matching ignores. The request codes therefore differ by 1, or
        // FLAG_UPDATE_CURRENT would merge the two buttons into one intent, and the token hash
        // keeps different asks apart.
        PendingIntent yes = PendingIntent.getBroadcast(ctx, token.hashCode(), yesIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent noIntent = new Intent(ctx, ConfirmReceiver.class).setAction(ACTION_CONFIRM);
        noIntent.putExtra("token", token);
        noIntent.putExtra("deny", true);
        PendingIntent no = PendingIntent.getBroadcast(ctx, token.hashCode() + 1, noIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("规则要执行了")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)
                .addAction(0, "执行", yes)
                .addAction(0, "算了", no)
                .build();
        nm.notify(token, NOTI_ID, n);
    }
}
