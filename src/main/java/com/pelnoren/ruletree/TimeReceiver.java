/*
 * Handles alarm broadcasts that carry a rule id in "rid": looks the rule up in RuleStore, runs it
 * through Engine.runAsync, and after a regular firing calls TimeScheduler.sync to set the next
 * alarm.
 */
package com.pelnoren.ruletree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 定时触发：收到定时或测试闹钟的广播就去 Engine 里跑；真定时跑完再排下一次。
 */
public class TimeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String rid = intent.getStringExtra("rid");
        if (rid == null) return;
        // Only the TEST_FIRE action counts as a test; any other action is treated as a regular
        // timed firing.
        final boolean test = TimeScheduler.ACTION_TEST.equals(intent.getAction());
        Model.Rule r = RuleStore.find(context, rid);
        if (r == null) {
            // 闹钟到点了但规则已被删掉，只留日志
            Logx.i(context, (test ? "测试到点" : "定时到点") + "，但规则已经不在了：" + rid);
            return;
        }
        if (!r.enabled && !test) {
            // 测试触发时规则停用了也照跑；定时触发则跳过停用的规则
            Logx.i(context, "定时到点，规则已停用，跳过：" + r.name);
            return;
        }
        Logx.i(context, (test ? "测试触发：" : "定时到点：") + r.name);
        Engine.runAsync(context, r);
        if (!test) TimeScheduler.sync(context);     // 只有真定时才往后排；测试排的是一次性的
    }
}
