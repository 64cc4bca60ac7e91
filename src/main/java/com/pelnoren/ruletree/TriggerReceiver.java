/*
 * Translates system broadcasts into Engine.fire calls: charger plug and unplug become
 * "power_state" with "connected" or "disconnected", and Wi-Fi network state changes become
 * "wifi_state" with the same two values; every other action is ignored.
 */
package com.pelnoren.ruletree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/** 处理系统广播：充电插拔、Wi-Fi 连接/断开。 */
public class TriggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_POWER_CONNECTED:
                Engine.fire(ctx, "power_state", "connected");
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                Engine.fire(ctx, "power_state", "disconnected");
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A Wi-Fi broadcast without network info fires nothing.
                if (ni != null) {
                    // Only a connected network of Wi-Fi type counts as connected; every other
                    // state, such as connecting, reports "disconnected".
                    boolean connected = ni.isConnected()
                            && ni.getType() == ConnectivityManager.TYPE_WIFI;
                    Logx.i(ctx, "收到 Wi-Fi 状态变化: " + ni.getState());
                    Engine.fire(ctx, "wifi_state",
                            connected ? "connected" : "disconnected");
                }
                break;
            default:
                break;
        }
    }
}
