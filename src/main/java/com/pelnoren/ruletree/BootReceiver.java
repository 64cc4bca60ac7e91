/*
 * Receives a broadcast, logs it, and passes only the context to WatchService.sync; the intent's
 * action is never checked.
 */
package com.pelnoren.ruletree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机后：按规则情况启动监听 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logx.i(context, "开机广播，按规则情况启动监听");
        WatchService.sync(context);
    }
}
