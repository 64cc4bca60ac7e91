/*
 * Offers a dialog for test-running the rule being edited, either at once on a background thread or
 * after a delay. Delayed runs first persist the rule through the caller's Persist callback and
 * only then hand its id to TimeScheduler.test, so the later firing finds the saved version. The
 * rule is taken from RuleSource when a choice is made, not when the dialog opens.
 */
package com.pelnoren.ruletree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 测试运行：立刻跑 / 5-60 秒后 / 自定义秒数。延时运行走 TimeScheduler.test。
 */
public class TestRunner {

    /** 提供当前要测试的规则 */
    public interface RuleSource { Model.Rule current(); }
    /** 排程之前先把规则落库，存不住返回 false */
    public interface Persist { boolean save(Model.Rule rule); }

    /**
     * Delays in seconds for list items 1 to 4, which is why the handler indexes PRESETS[i - 1].
     */
    private static final int[] PRESETS = {5, 10, 30, 60};

    public static void ask(Activity ctx, RuleSource rule, Persist persist) {
        String[] items = {"立刻运行", "5 秒后", "10 秒后", "30 秒后", "60 秒后", "自定义秒数…"};
        new AlertDialog.Builder(ctx)
                .setTitle("测试运行")
                .setItems(items, (d, i) -> {
                    Model.Rule r = rule.current();
                    if (r == null) return;
                    if (i == 0) { runNow(ctx, r); return; }
                    // The last item opens the seconds prompt, which asks RuleSource for the rule
                    // again when confirmed.
                    if (i == items.length - 1) { askSeconds(ctx, rule, persist); return; }
                    schedule(ctx, r, persist, PRESETS[i - 1]);
                })
                .setNegativeButton("取消", null).show();
    }

    /** 立刻跑，不存 */
    private static void runNow(Activity ctx, Model.Rule rule) {
        Toast.makeText(ctx, "开始执行…", Toast.LENGTH_SHORT).show();
        Context app = ctx.getApplicationContext();
        // Runs Engine on a plain thread with the application context and without saving the rule;
        // the completion toast is posted back to the UI thread.
        new Thread(() -> {
            Engine.run(app, rule);
            ctx.runOnUiThread(() -> Toast.makeText(ctx, "执行完了，主界面菜单能看日志", Toast.LENGTH_SHORT).show());
        }).start();
    }

    private static void askSeconds(Activity ctx, RuleSource rule, Persist persist) {
        EditText et = new EditText(ctx);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setHint("秒");
        et.setText("10");
        new AlertDialog.Builder(ctx)
                .setTitle("几秒后运行")
                .setMessage("到点就算应用在后台、屏幕锁着也会跑。")
                .setView(et)
                .setPositiveButton("确定", (d, w) -> {
                    int sec = 10;
                    try { sec = Integer.parseInt(et.getText().toString().trim()); } catch (Exception ignored) {}
                    // Unparsable input keeps the default 10, and the value is clamped to 1..3600;
                    // e.g. 0 becomes 1 and 7200 becomes 3600.
                    sec = Math.max(1, Math.min(3600, sec));
                    schedule(ctx, rule.current(), persist, sec);
                })
                .setNegativeButton("取消", null).show();
    }

    private static void schedule(Activity ctx, Model.Rule rule, Persist persist, int sec) {
        if (rule == null || !persist.save(rule)) return;        // 存不住就别排程
        TimeScheduler.test(ctx, rule.id, sec);
        Toast.makeText(ctx, sec + " 秒后运行，可以切走或锁屏，到点看通知和日志", Toast.LENGTH_LONG).show();
    }
}
