/*
 * Runs as a foreground service that watches Wi-Fi, power, Bluetooth ACL, screen and headset
 * changes and hands each change to Engine as a state name and value. sync reads the stored rules
 * and starts or stops the service. onStartCommand registers every listener once, guarded by the
 * static started flag, and onDestroy unregisters them all and clears that flag. Wi-Fi is reported
 * by both a network callback and a 5-second poll. notifyWifi compares against lastWifi so that
 * each real change is acted on once, whichever source sees it first.
 */
package com.pelnoren.ruletree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * 前台服务，常驻通知栏。有启用规则时才起，没规则就停。
 *
 * 监听：
 * - Wi-Fi：网络回调，加 5 秒轮询兜底；
 * - 电源、蓝牙、屏幕亮灭、耳机插拔：系统广播。
 *
 * 状态变化记到日志并交给引擎触发规则。
 */
public class WatchService extends Service {

    private static final String CHANNEL = "watcher";
    private static final int NOTI_ID = 2001;
    /**
     * The poll reschedules itself every 5000 ms until onDestroy clears the handler, so changes the
     * callback misses are still seen within about five seconds.
     */
    private static final long POLL_MS = 5000L;
    // 网络回调喊"连上"后先等这么久再确认。
    private static final long CONNECT_SETTLE_MS = 1200L;

    /**
     * Holds both the poll chain and pending connect confirmations, so one
     * removeCallbacksAndMessages(null) cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback wifiCallback;
    private BroadcastReceiver powerReceiver;
    private BroadcastReceiver btReceiver;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver headsetReceiver;
    /**
     * Null means no state recorded yet, and notifyWifi treats null as a change from either value.
     */
    private Boolean lastWifi = null;
    private int wifiSeq = 0; // 自增序号，用来取消过期的"连上"判定

    /**
     * Static, so it outlives a service instance inside the process; repeated start() calls deliver
     * onStartCommand again but skip re-registration until onDestroy resets it.
     */
    private static boolean started = false;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            notifyWifi(wifiConnected(), "轮询");
            handler.postDelayed(this, POLL_MS);
        }
    };

    /** 启动监听服务（已在跑就直接放行）。 */
    public static void start(Context ctx) {
        // startForegroundService obliges the service to call startForeground shortly after
        // starting, which onStartCommand always does first.
        Intent i = new Intent(ctx, WatchService.class);
        ContextCompat.startForegroundService(ctx, i);
    }

    public static void stop(Context ctx) {
        // Stopping runs onDestroy, which tears down every listener and resets started.
        ctx.stopService(new Intent(ctx, WatchService.class));
    }

    /**
     * 同步定时和看门狗；有启用的规则才保持监听，否则停掉服务。
     */
    public static void sync(Context ctx) {
        // An empty rule list or no enabled rule stops the service, but the time scheduler and
        // watchdog are resynced either way, so the watchdog keeps rescheduling itself.
        boolean hasEnabled = false;
        for (Model.Rule r : RuleStore.load(ctx)) {
            if (r.enabled) { hasEnabled = true; break; }
        }
        TimeScheduler.sync(ctx);
        Watchdog.schedule(ctx);
        if (hasEnabled) start(ctx); else stop(ctx);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, not only the first, to meet the startForegroundService
        // contract each time; the same NOTI_ID replaces the existing notification.
        startForegroundCompat();
        if (!started) {
            started = true;
            // Seeding with the live state means an immediate onAvailable for an already-connected
            // Wi-Fi matches lastWifi and fires nothing at startup.
            lastWifi = wifiConnected();
            Logx.i(this, "监听启动，当前 Wi-Fi=" + lastWifi);
            registerWifiCallback();
            registerPowerReceiver();
            registerBluetoothReceiver();
            registerScreenReceiver();
            registerHeadsetReceiver();
            // Removing first guarantees a single poll chain.
            handler.removeCallbacks(poll);
            handler.postDelayed(poll, POLL_MS);
        }
        // START_STICKY lets the system recreate the service after killing it; if the process died,
        // started is false again, so listeners are re-registered.
        return START_STICKY;
    }

    /**
     * True only when the active network carries Wi-Fi transport; a missing manager, no active
     * network, missing capabilities or any exception all read as disconnected.
     */
    private boolean wifiConnected() {
        try {
            ConnectivityManager m = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (m == null) return false;
            Network n = m.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = m.getNetworkCapabilities(n);
            return c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    /** Wi-Fi 状态变了才记日志、才喂引擎；来源标一下。 */
    private void notifyWifi(boolean connected, String source) {
        // For example, lastWifi=true and connected=true returns here; lastWifi=true and
        // connected=false records false and fires disconnected. lastWifi is updated before any
        // confirmation, so a connect that fails the later recheck still leaves it true.
        if (lastWifi != null && lastWifi == connected) return; // 没变化，安静
        lastWifi = connected;
        Logx.i(this, "Wi-Fi 变为 " + (connected ? "已连接" : "已断开") + "（来源 " + source + "）");
        if (!connected) {
            // A disconnect does not bump wifiSeq, so an earlier pending confirmation is stopped
            // only by the wifiConnected recheck below.
            Engine.fire(this, "wifi_state", "disconnected"); // 断开立即触发
            return;
        }
        // 连上：等一会儿再确认仍是已连接才触发；期间有新变化则作废。
        final int seq = ++wifiSeq;
        handler.postDelayed(() -> {
            if (seq != wifiSeq) return;      // 期间状态又变了
            // Rechecks the live state rather than lastWifi.
            if (!wifiConnected()) {
                Logx.i(this, "等待 1.2 秒后仍不是已连接，跳过这次触发");
                return;
            }
            Engine.fire(this, "wifi_state", "connected");
        }, CONNECT_SETTLE_MS);
    }

    private void registerWifiCallback() {
        // Each register method returns early if its listener already exists, so repeated calls
        // cannot double-register; cm is kept for the unregister in onDestroy.
        if (wifiCallback != null) return;
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { notifyWifi(true, "网络回调"); }
            @Override public void onLost(Network network) { notifyWifi(false, "网络回调"); }
        };
        try {
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            // The request filters on Wi-Fi transport, so onAvailable and onLost only concern Wi-Fi
            // networks. If registration throws, only the poll detects changes. The callbacks run
            // through handler on the main thread, like the poll, so lastWifi and wifiSeq are only
            // touched from one thread.
            cm.registerNetworkCallback(req, wifiCallback, handler);
        } catch (Exception e) {
            Logx.i(this, "注册网络回调失败: " + e);
        }
    }

    /** 屏幕亮灭广播。 */
    private void registerScreenReceiver() {
        // Screen on and off are delivered only to receivers registered at runtime, which is why
        // this lives in the running service.
        if (screenReceiver != null) return;
        screenReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String a = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(a)) {
                    Logx.i(WatchService.this, "屏幕亮起");
                    Engine.fire(WatchService.this, "screen_state", "on");
                } else if (Intent.ACTION_SCREEN_OFF.equals(a)) {
                    Logx.i(WatchService.this, "屏幕熄灭");
                    Engine.fire(WatchService.this, "screen_state", "off");
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        // RECEIVER_NOT_EXPORTED still admits system broadcasts while refusing ones sent by other
        // apps.
        ContextCompat.registerReceiver(this, screenReceiver, f,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** 耳机插拔广播——已插/已拔两个互斥信号。 */
    private void registerHeadsetReceiver() {
        if (headsetReceiver != null) return;
        headsetReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // Missing extra defaults to -1; only 0 and 1 are acted on, so any other value is
                // dropped silently.
                int state = intent.getIntExtra("state", -1);
                if (state != 0 && state != 1) return;
                String s = (state == 1) ? "plugged" : "unplugged";
                Logx.i(WatchService.this, "耳机" + (state == 1 ? "已插入" : "已拔出"));
                Engine.fire(WatchService.this, "headset_state", s);
            }
        };
        // HEADSET_PLUG is sticky, so registering may deliver the last known state at once and fire
        // headset_state at startup.
        IntentFilter f = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        ContextCompat.registerReceiver(this, headsetReceiver, f,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** 电源接入/断开广播。 */
    private void registerPowerReceiver() {
        if (powerReceiver != null) return;
        powerReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String a = intent.getAction();
                if (Intent.ACTION_POWER_CONNECTED.equals(a)) {
                    Logx.i(WatchService.this, "电源已接入");
                    Engine.fire(WatchService.this, "power_state", "connected");
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(a)) {
                    Logx.i(WatchService.this, "电源已断开");
                    Engine.fire(WatchService.this, "power_state", "disconnected");
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ContextCompat.registerReceiver(this, powerReceiver, f,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** 蓝牙连上/断开一设备——读设备信息要 BLUETOOTH_CONNECT 权限，读不到就只记日志。 */
    private void registerBluetoothReceiver() {
        if (btReceiver != null) return;
        btReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String a = intent.getAction();
                // Any action other than the two ACL actions returns on the next line.
                boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(a);
                if (!connected && !BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(a)) return;
                BluetoothDevice device = null;
                try {
                    // API 33 and up use the typed getParcelableExtra; older versions use the
                    // untyped form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice.class);
                    } else {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                } catch (Exception ignored) { }
                String mac = null, name = null;
                if (device != null) {
                    try { mac = device.getAddress(); name = device.getName(); }
                    catch (Exception e) { Logx.i(WatchService.this, "读蓝牙设备信息失败（缺 BLUETOOTH_CONNECT）"); }
                }
                // The log prefers the name, then the address, then a placeholder.
                Logx.i(WatchService.this, "蓝牙" + (connected ? "连上" : "断开") + " "
                        + (name != null ? name : (mac != null ? mac : "未知设备")));
                // mac can be null here when the device or its address could not be read.
                Engine.fireBluetooth(WatchService.this,
                        connected ? "connected" : "disconnected", mac);
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ContextCompat.registerReceiver(this, btReceiver, f,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void startForegroundCompat() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created only when absent; an existing channel keeps whatever settings it already has.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "规则监听",
                    NotificationManager.IMPORTANCE_MIN); // 静默，不打扰
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and up.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), flags);
        Notification noti = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("规则树在监听")
                .setContentText("Wi-Fi、电源、蓝牙和定时会触发规则")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        // From API 34 a foreground service type is required and must be one declared for this
        // service; older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, NOTI_ID, noti,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            ServiceCompat.startForeground(this, NOTI_ID, noti, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so no poll or pending Wi-Fi confirmation runs after teardown.
        handler.removeCallbacksAndMessages(null);
        if (cm != null && wifiCallback != null) {
            // Exceptions are swallowed so one failed unregister does not stop the others or skip
            // resetting started.
            try { cm.unregisterNetworkCallback(wifiCallback); } catch (Exception ignored) { }
            wifiCallback = null;
        }
        if (powerReceiver != null) {
            try { unregisterReceiver(powerReceiver); } catch (Exception ignored) { }
            powerReceiver = null;
        }
        if (btReceiver != null) {
            try { unregisterReceiver(btReceiver); } catch (Exception ignored) { }
            btReceiver = null;
        }
        if (screenReceiver != null) {
            try { unregisterReceiver(screenReceiver); } catch (Exception ignored) { }
            screenReceiver = null;
        }
        if (headsetReceiver != null) {
            try { unregisterReceiver(headsetReceiver); } catch (Exception ignored) { }
            headsetReceiver = null;
        }
        // Lets the next onStartCommand register everything again.
        started = false;
        Logx.i(this, "监听服务已停止");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
