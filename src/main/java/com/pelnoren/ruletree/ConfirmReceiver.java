/*
 * Receives a confirmation button's broadcast and forwards its token and the user's choice to
 * ConfirmGate.resolve.
 */
package com.pelnoren.ruletree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 确认通知按钮的落点。 */
public class ConfirmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String token = intent.getStringExtra("token");
        if (token == null || token.isEmpty()) return;
        // With no deny extra the choice is yes; only the 算了 intent sets deny.
        boolean deny = intent.getBooleanExtra("deny", false);
        if (deny) Logx.i(ctx, "用户点了「算了」");
        ConfirmGate.resolve(token, !deny);
    }
}
