/*
 * Sends real broadcasts, service starts, alarms and notification callbacks into the app's entry
 * points, then uses awaitRun to wait until RunLog shows a run of the expected rule.
 * WatchService.sync decides whether the listening service is started or stopped. TimeScheduler's
 * alarms are found in ShadowAlarmManager by their intent action. Boot and the Watchdog alarm
 * re-sync and re-arm. Most trees are empty because only the fact that a run happened is checked.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** 每路触发都从真的接收器、服务和闹钟走到引擎。 */
@RunWith(RobolectricTestRunner.class)
public class TriggerSourcesTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the given action, or null if
     * there is none.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    @Test
    public void watchServiceTurnsBroadcastsIntoRuns() throws Exception {
        Model.Rule power = rule("充电", "power_state", obj("watch", "connected"), seq());
        Model.Rule screen = rule("熄屏", "screen_state", obj("watch", "off"), seq());
        Model.Rule headset = rule("耳机", "headset_state", obj("watch", "plugged"), seq());
        Model.Rule bt = rule("蓝牙", "bluetooth_state", obj("watch", "disconnected", "mac", "AA:BB:CC:DD:EE:FF"), seq());
        WatchService.sync(ctx());
        Intent started = shadowOf((android.app.Application) ctx()).getNextStartedService();
        assertEquals(WatchService.class.getName(), started.getComponent().getClassName());
        // The intent recorded by sync is built into a real service and started, so what it sets up
        // in create and startCommand is live for the broadcasts below.
        WatchService svc = Robolectric.buildService(WatchService.class, started).create().startCommand(0, 1).get();
        Notification fg = shadowOf(svc).getLastForegroundNotification();
        assertEquals("规则树在监听", fg.extras.getString(Notification.EXTRA_TITLE));

        // Each broadcast matches one rule's watch value. Headset state 1 means plugged, and the
        // Bluetooth device's address equals the rule's mac.
        svc.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        svc.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        svc.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        svc.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        awaitRun(screen.id);
        awaitRun(headset.id);
        awaitRun(power.id);
        awaitRun(bt.id);
        // onDestroy is called directly because the controller's destroy step is never reached.
        svc.onDestroy();
    }

    @Test
    public void syncStopsTheServiceWithoutEnabledRules() {
        Model.Rule r = rule("停用", "power_state", obj(), seq());
        r.enabled = false;
        RuleStore.upsert(ctx(), r);
        // With the only rule disabled, sync must not start the service and must send a stop
        // instead.
        WatchService.sync(ctx());
        assertNull(shadowOf((android.app.Application) ctx()).getNextStartedService());
        assertEquals(WatchService.class.getName(),
                shadowOf((android.app.Application) ctx()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void triggerReceiverGetsManifestBroadcasts() throws Exception {
        Model.Rule power = rule("拔电", "power_state", obj("watch", "disconnected"), seq());
        Model.Rule wifi = rule("连网", "wifi_state", obj("watch", "connected"), seq());
        // These are sent from the application context without WatchService running, so they must
        // reach a receiver declared in the manifest. The Wi-Fi broadcast carries a CONNECTED
        // NetworkInfo.
        ctx().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ctx().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
        awaitRun(power.id);
        awaitRun(wifi.id);
    }

    @Test
    public void timedAlarmRunsTheRuleAndBooksTheNext() throws Exception {
        Model.Rule r = rule("早上", "time_daily", obj("hhmm", "07:00", "days", "1,2,3,4,5"), seq(act("copy_text", "text", "起床")));
        WatchService.sync(ctx());
        ShadowAlarmManager.ScheduledAlarm a = alarm(TimeScheduler.ACTION_FIRE);
        // The booked alarm time must equal what nextAt computes for the same trigger.
        assertEquals(TimeScheduler.nextAt(r.trigger), a.getTriggerAtMs());
        // Firing the alarm runs the copy_text action, which puts "起床" on the clipboard. A fresh
        // ACTION_FIRE alarm must then be booked for the next occurrence.
        a.operation.send();
        idle();
        assertTrue(awaitRun(r.id).ok);
        assertEquals("起床", clip());
        assertNotNull(alarm(TimeScheduler.ACTION_FIRE));
    }

    @Test
    public void delayedTestRunsEvenADisabledRule() throws Exception {
        Model.Rule r = rule("测试", "manual", obj(), seq());
        r.enabled = false;
        RuleStore.upsert(ctx(), r);
        TimeScheduler.test(ctx(), r.id, 5);
        ShadowAlarmManager.ScheduledAlarm a = alarm(TimeScheduler.ACTION_TEST);
        // The delay is 5 s. Checking for more than 4000 ms leaves room for the time spent
        // scheduling.
        assertTrue(a.getTriggerAtMs() - System.currentTimeMillis() > 4000);
        a.operation.send();
        idle();
        // The rule is disabled, yet the delayed test alarm still produces a run.
        awaitRun(r.id);
    }

    @Test
    public void bootAndWatchdogResyncAndRearm() {
        // A monthly trigger with no hhmm still yields an alarm after boot.
        rule("定时", "time_monthly", obj("day", 1), seq());
        ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(alarm(TimeScheduler.ACTION_FIRE));
        ShadowAlarmManager.ScheduledAlarm dog = alarm(Watchdog.ACTION);
        assertNotNull(shadowOf((android.app.Application) ctx()).getNextStartedService());
        ((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)).cancel(dog.operation);
        assertNull(alarm(Watchdog.ACTION));
        new Watchdog().onReceive(ctx(), shadowOf(dog.operation).getSavedIntent());
        assertNotNull(alarm(Watchdog.ACTION));
    }

    @Test
    public void notificationListenerFiresForOtherAppsOnly() throws Exception {
        Model.Rule r = rule("消息", "notification", obj("keyword", "到了"), seq());
        NotifWatcher w = Robolectric.buildService(NotifWatcher.class).create().get();
        // A notification from the app's own package is ignored. The 200 ms pause gives a wrong run
        // time to appear before asserting none did.
        w.onNotificationPosted(sbn(ctx().getPackageName(), "包裹到了"));
        Thread.sleep(200);
        assertNull(RunLog.last(ctx(), r.id));
        w.onNotificationPosted(sbn("com.example.shop", "包裹到了"));
        awaitRun(r.id);
    }

    private StatusBarNotification sbn(String pkg, String text) {
        // Builds a StatusBarNotification for the given package with the keyword in its content
        // text, using this process's uid and user.
        Notification n = new Notification.Builder(ctx(), "c").setContentTitle("通知").setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }
}
