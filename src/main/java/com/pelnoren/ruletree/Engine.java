/*
 * Runs a rule's action tree and joins every trigger source to the stored rules. run walks the tree
 * once on the calling thread and records the outcome in RunLog; runAsync does the same on a new
 * thread so receivers return at once. The fire methods load the store, pick the enabled rules
 * whose trigger matches and run each of them asynchronously. Walking a list yields GO, STOP (a
 * "stop" action ended the rest of that list) or ABORT (a declined confirmation ends the run).
 */
package com.pelnoren.ruletree;

import android.content.Context;

import java.util.List;

/** 规则引擎：执行动作树，并把各路触发接到规则上。 */
public class Engine {

    private static final int GO = 0, STOP = 1, ABORT = 2;

    /** 一次运行的计数 */
    private static class Run {
        int steps, failed;
        boolean cancelled;
    }

    /** 同步跑一遍，结果进运行记录。 */
    public static void run(Context ctx, Model.Rule rule) {
        long t0 = System.currentTimeMillis();
        Logx.i(ctx, "开始执行「" + rule.name + "」");
        Run st = new Run();
        boolean ok;
        String note;
        try {
            node(ctx, rule.tree, st);
            ok = !st.cancelled && st.failed == 0;
            note = st.cancelled ? "确认没通过，已取消剩余动作"
                    : st.failed > 0 ? st.failed + " 步失败（共 " + st.steps + " 步）" : "";
        } catch (Throwable t) {
            ok = false;
            note = "执行异常：" + t;
        }
        long ms = System.currentTimeMillis() - t0;
        Logx.i(ctx, "执行结束「" + rule.name + "」：" + (ok ? "成功" : note) + "，用时 " + ms + "ms");
        RunLog.record(ctx, rule.id, ok, ms, note);
    }

    /** 在后台线程里跑，调用方马上返回。 */
    public static void runAsync(Context ctx, Model.Rule rule) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(() -> run(app, rule), "engine-" + rule.name).start();
    }

    /** 状态类触发：type 对上、watch 是 any 或等于 value 的启用规则都跑。 */
    public static void fire(Context ctx, String type, String value) {
        for (Model.Rule r : RuleStore.load(ctx)) {
            if (!r.enabled || !type.equals(r.trigger.type)) continue;
            if ("app_foreground".equals(type)) {
                // 应用触发按包名匹配，空包名匹配任意应用
                String pkg = r.trigger.params.optString("pkg", "");
                if (!pkg.isEmpty() && !pkg.equals(value)) continue;
            } else if (!watches(r, value)) {
                continue;
            }
            start(ctx, r, type + "=" + value);
        }
    }

    /** 蓝牙：指定了设备的规则只认那个地址；mac 为 null 时只跑没指定设备的。 */
    public static void fireBluetooth(Context ctx, String watch, String mac) {
        for (Model.Rule r : RuleStore.load(ctx)) {
            if (!r.enabled || !"bluetooth_state".equals(r.trigger.type) || !watches(r, watch)) continue;
            String want = r.trigger.params.optString("mac", "");
            if (!want.isEmpty() && !want.equalsIgnoreCase(mac)) continue;
            start(ctx, r, "bluetooth_state=" + watch + (mac == null ? "" : "（" + mac + "）"));
        }
    }

    /** 通知：包名（非空时）要一致，关键词（非空时）要出现在标题或正文里。 */
    public static void fireNotification(Context ctx, String pkg, String title, String text) {
        for (Model.Rule r : RuleStore.load(ctx)) {
            if (!r.enabled || !"notification".equals(r.trigger.type)) continue;
            String want = r.trigger.params.optString("pkg", "");
            if (!want.isEmpty() && !want.equals(pkg)) continue;
            String kw = r.trigger.params.optString("keyword", "");
            if (!kw.isEmpty() && !(title + "\n" + text).contains(kw)) continue;
            start(ctx, r, "通知 " + pkg);
        }
    }

    private static boolean watches(Model.Rule r, String value) {
        String w = r.trigger.watch();
        return "any".equals(w) || w.equals(value);
    }

    private static void start(Context ctx, Model.Rule r, String why) {
        Logx.i(ctx, "触发「" + r.name + "」：" + why);
        runAsync(ctx, r);
    }

    private static int node(Context ctx, Model.Node n, Run st) {
        switch (n.type) {
            case "action":
                return action(ctx, n, st);
            case "if": {
                boolean yes = Conditions.eval(ctx, n.condition);
                return list(ctx, yes ? n.then : n.otherwise, st) == ABORT ? ABORT : GO;
            }
            case "repeat":
                for (int i = 0; i < n.times; i++) {
                    int r = list(ctx, n.children, st);
                    if (r == ABORT) return ABORT;
                    if (r == STOP) break;
                }
                return GO;
            default:
                return list(ctx, n.children, st) == ABORT ? ABORT : GO;
        }
    }

    /** 依次执行；遇到 stop 结束这一支，遇到取消结束整次运行。 */
    private static int list(Context ctx, List<Model.Node> nodes, Run st) {
        for (Model.Node n : nodes) {
            int r = node(ctx, n, st);
            if (r != GO) return r;
        }
        return GO;
    }

    private static int action(Context ctx, Model.Node n, Run st) {
        switch (n.action) {
            case "stop":
                Logx.i(ctx, "停止这一支剩下的动作");
                return STOP;
            case "confirm":
                st.steps++;
                if (ConfirmGate.ask(ctx, n.params.optString("text", "继续？"), n.params.optInt("sec", 15))) return GO;
                st.cancelled = true;
                return ABORT;
            default:
                st.steps++;
                boolean ok = Actions.run(ctx, n.action, n.params);
                Logx.i(ctx, "动作「" + n.describe() + "」" + (ok ? "完成" : "失败"));
                if (!ok) st.failed++;
                return GO;
        }
    }
}
