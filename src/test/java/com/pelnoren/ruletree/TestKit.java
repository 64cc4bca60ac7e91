/*
 * Shared helpers for the tests: builds rules, nodes and JSON params, and waits for the engine's
 * background runs by polling RunLog while the main looper idles.
 */
package com.pelnoren.ruletree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

final class TestKit {

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /**
     * Reads arguments as alternating key, value pairs. An odd count or a non-String key throws
     * inside the try, so it surfaces as a RuntimeException, as a JSONException does.
     */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); }
        catch (Exception e) { throw new RuntimeException(e); }
        return o;
    }

    /**
     * Builds a leaf node: only action and params are set, and type is left as the Model default.
     */
    static Model.Node act(String action, Object... kv) {
        Model.Node n = new Model.Node();
        n.action = action;
        n.params = obj(kv);
        return n;
    }

    static Model.Cond cond(String type, Object... kv) {
        Model.Cond c = new Model.Cond();
        c.type = type;
        c.params = obj(kv);
        return c;
    }

    /**
     * With no arguments this returns an empty "seq", which the tests use as a tree that does
     * nothing.
     */
    static Model.Node seq(Model.Node... children) {
        Model.Node n = new Model.Node();
        n.type = "seq";
        for (Model.Node c : children) n.children.add(c);
        return n;
    }

    /** 存进规则库的规则：触发器类型、参数，动作树 */
    static Model.Rule rule(String name, String trigger, JSONObject params, Model.Node tree) {
        // The rule is saved before it is returned. Later edits to the returned object need another
        // upsert to reach storage.
        Model.Rule r = new Model.Rule();
        r.name = name;
        r.trigger.type = trigger;
        r.trigger.params = params;
        r.tree = tree;
        RuleStore.upsert(ctx(), r);
        return r;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** 等到这条规则有运行记录 */
    static RunLog.Rec awaitRun(String id) throws InterruptedException {
        // Polls up to 200 times, sleeping 25 ms each time (about 5 s plus idling). The main looper
        // is idled every round so work posted there can finish.
        for (int i = 0; i < 200; i++) {
            RunLog.Rec r = RunLog.last(ctx(), id);
            if (r != null) return r;
            idle();
            Thread.sleep(25);
        }
        throw new AssertionError("规则没有运行：" + id);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** 在最新的列表对话框里点这一项（带说明的项按第一行比） */
    static void pick(String item) {
        // Only the first line of each item is compared, so items with a description line still
        // match on their title.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().split("\n")[0].equals(item)) {
                shadowOf(dialog()).clickOnItem(i);
                // Idling after the click lets whatever the click posted run before the caller
                // checks the result.
                idle();
                return;
            }
        }
        throw new AssertionError("菜单里没有：" + item);
    }

    static String clip() {
        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when there is no clip. A clip item with null text yields the string "null"
        // through String.valueOf.
        return cm.hasPrimaryClip() ? String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()) : null;
    }

    private TestKit() { }
}
