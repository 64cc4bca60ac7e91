/*
 * Drives EditRuleActivity through Robolectric the way a user would: it opens the editor with or
 * without an "rid" extra, taps rows of the action tree by their exact text, picks entries in the
 * dialogs each tap brings up, fills form fields found by tag, and saves through the menu. Each
 * test then reads back what RuleStore holds and checks the trigger, tree and parameters. Some
 * tests go on to run the saved result through Conditions.eval, Engine.run or the scheduled alarms.
 * The helpers depend on the dialog opened by the last tap being the current one.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** 规则编辑器：照主界面那样打开，点着编辑、保存、试跑。 */
@RunWith(RobolectricTestRunner.class)
public class EditRuleActivityTest {

    /**
     * open(null) builds the same intent without "rid", which the tests use for a new rule.
     */
    private static EditRuleActivity open(String rid) {
        Intent i = new Intent(ctx(), EditRuleActivity.class);
        if (rid != null) i.putExtra("rid", rid);
        return Robolectric.buildActivity(EditRuleActivity.class, i).setup().get();
    }

    /** 点动作树里的第 n 个（从 0 数）文字正好是 text 的行 */
    private static void tap(EditRuleActivity a, String text, int n) {
        LinearLayout tree = a.findViewById(R.id.treeContainer);
        for (int i = 0; i < tree.getChildCount(); i++) {
            TextView tv = (TextView) tree.getChildAt(i);
            // n counts down only on rows whose text matches, so n = 1 clicks the second matching
            // row. Every child of treeContainer is cast to TextView.
            if (text.equals(tv.getText().toString()) && n-- == 0) {
                tv.performClick();
                idle();
                return;
            }
        }
        // Reached when fewer than n + 1 rows match, so a wrong label or index fails with the
        // missing text.
        throw new AssertionError("树上没有这一行：" + text);
    }

    private static void tap(EditRuleActivity a, String text) { tap(a, text, 0); }

    /** 表单里 key 那一栏 */
    private static EditText field(String key) {
        // Looks the field up by a tag equal to the parameter key in the current dialog's window. A
        // key with no such tag gives null and fails in fill.
        return (EditText) dialog().getWindow().getDecorView().findViewWithTag(key);
    }

    private static void fill(String key, String value) {
        field(key).setText(value);
    }

    private static void ok() {
        // After clicking OK, idle lets the posted work run before the next pick or assertion.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void name(EditRuleActivity a, String name) {
        ((EditText) a.findViewById(R.id.etName)).setText(name);
    }

    private static void save(EditRuleActivity a) {
        // Menu item id 2 is save in these tests; id 1 opens the chooser that holds 立刻运行.
        shadowOf(a).clickMenuItem(2);
        idle();
    }

    /** 在第 n 个「＋ 添加」下面加一个目录里的动作 */
    private static void addAction(EditRuleActivity a, int n, String group, String label) {
        // The four steps follow the chooser: the add row, the 动作 kind, the group, then the entry's
        // label.
        tap(a, "＋ 添加", n);
        pick("动作");
        pick(group);
        pick(label);
    }

    /**
     * Fails unless exactly one rule is stored, then returns it.
     */
    private static Model.Rule only() {
        List<Model.Rule> all = RuleStore.load(ctx());
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void newRuleWithWeekdayTimeAndTwoActionsIsSaved() {
        ActivityController<EditRuleActivity> c = Robolectric.buildActivity(EditRuleActivity.class).setup();
        EditRuleActivity a = c.get();
        assertEquals("新建规则", a.getTitle().toString());
        name(a, "早起");
        a.findViewById(R.id.tvTrigger).performClick();
        pick("每天定时");
        fill("hhmm", "06:45");
        ok();
        // 工作日 must become days "1,2,3,4,5", and the trigger row shows it as 工作日 06:45.
        pick("工作日");
        assertEquals("工作日 06:45", ((TextView) a.findViewById(R.id.tvTrigger)).getText().toString());
        addAction(a, 0, "声音", "媒体音量");
        fill("value", "30");
        ok();
        addAction(a, 0, "系统（root）", "Wi-Fi 开关");
        // The Wi-Fi form has a view tagged "off"; clicking it must store mode "off".
        dialog().getWindow().getDecorView().findViewWithTag("off").performClick();
        ok();
        // 转屏后没保存的改动还在
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity. The reference is replaced so that save acts
        // on the new instance, which still holds the unsaved edits.
        a = c.configurationChange(land).get();
        save(a);
        assertTrue(a.isFinishing());

        Model.Rule r = only();
        assertEquals("早起", r.name);
        assertEquals("time_daily", r.trigger.type);
        assertEquals("06:45", r.trigger.params.optString("hhmm"));
        assertEquals("1,2,3,4,5", r.trigger.params.optString("days"));
        assertEquals("seq", r.tree.type);
        assertEquals("media_volume", r.tree.children.get(0).action);
        // The typed text "30" must be stored as an int, because an Integer 30 does not equal a
        // string or a long.
        assertEquals(30, r.tree.children.get(0).params.opt("value"));
        assertEquals("sys_wifi", r.tree.children.get(1).action);
        assertEquals("off", r.tree.children.get(1).params.opt("mode"));
        // Saving a time trigger must also schedule an alarm exactly at the time
        // TimeScheduler.nextAt computes for it.
        long at = TimeScheduler.nextAt(r.trigger);
        assertTrue(shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()
                .stream().anyMatch(x -> x.getTriggerAtMs() == at));
    }

    @Test
    public void editingKeepsIdAndPosition() {
        // Three rules put the edited one in the middle. After saving, it must still sit at index 1
        // with the same id.
        rule("一", "manual", obj(), seq());
        Model.Rule two = rule("二", "manual", obj(), seq(act("torch_on")));
        rule("三", "manual", obj(), seq());
        EditRuleActivity a = open(two.id);
        assertEquals("编辑规则", a.getTitle().toString());
        assertEquals("二", ((EditText) a.findViewById(R.id.etName)).getText().toString());
        name(a, "二改");
        tap(a, "打开手电筒");
        pick("删除");
        save(a);
        List<Model.Rule> all = RuleStore.load(ctx());
        assertEquals(two.id, all.get(1).id);
        assertEquals("二改", all.get(1).name);
        assertTrue(all.get(1).tree.children.isEmpty());
    }

    @Test
    public void rootTurnsIntoAnIfKeepingSteps() {
        Model.Rule r = rule("根", "manual", obj(), seq(act("torch_on"), act("torch_off")));
        EditRuleActivity a = open(r.id);
        // Converting the root moves both steps into 则, and 上移 puts torch_off first. Converting
        // back keeps both as children, so the count is 2.
        tap(a, "整体：按顺序执行");
        pick("改成如果分支（步骤放进「则」）");
        tap(a, "关闭手电筒");
        pick("上移");
        save(a);
        Model.Rule back = only();
        assertEquals("if", back.tree.type);
        assertEquals("torch_off", back.tree.then.get(0).action);
        assertEquals("torch_on", back.tree.then.get(1).action);
        a = open(r.id);
        tap(a, "整体：如果……则……否则……");
        pick("改成按顺序执行（保留「则」里的步骤）");
        save(a);
        assertEquals(2, only().tree.children.size());
    }

    @Test
    public void emptyNameIsRefused() {
        EditRuleActivity a = open(null);
        // Saving with no name shows the toast, keeps the editor open and stores nothing.
        save(a);
        assertEquals("先给规则起个名字", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(RuleStore.load(ctx()).isEmpty());
    }

    @Test
    public void runNowRunsTheEditedRule() throws Exception {
        EditRuleActivity a = open(null);
        name(a, "试跑");
        addAction(a, 0, "文字与网络", "复制到剪贴板");
        fill("text", "编辑器里的");
        ok();
        shadowOf(a).clickMenuItem(1);
        idle();
        pick("立刻运行");
        // The run finishes on another thread, so the clipboard is polled for up to 200 × 25 ms = 5
        // s. The empty store afterwards shows that running did not save the rule.
        for (int i = 0; i < 200 && !"编辑器里的".equals(clip()); i++) Thread.sleep(25);
        assertEquals("编辑器里的", clip());
        assertTrue(RuleStore.load(ctx()).isEmpty());
    }

    @Test
    public void ifGroupOfConditionsIsSavedAndEvaluated() throws Exception {
        EditRuleActivity a = open(null);
        name(a, "条件");
        tap(a, "整体：按顺序执行");
        pick("改成如果分支（步骤放进「则」）");
        tap(a, "如果 总是成立");
        pick("修改");
        pick("组合（全部满足 / 任一满足）");
        pick("任一满足");
        tap(a, "＋ 添加条件");
        pick("连着 Wi-Fi");
        fill("ssid", "Office");
        ok();
        tap(a, "连着 Wi-Fi「Office」");
        pick("取反");
        tap(a, "＋ 添加条件");
        pick("电量低于…");
        fill("pct", "30");
        ok();
        tap(a, "电量低于 30%");
        pick("修改");
        pick("电量低于…");
        // Reopening the battery condition's form must show the stored 30.
        assertEquals("30", field("pct").getText().toString());
        ok();
        save(a);

        Model.Cond c = only().tree.condition;
        assertEquals("any", c.op);
        assertTrue(c.children.get(0).negate);
        assertEquals("Office", c.children.get(0).params.optString("ssid"));
        assertFalse(c.children.get(0).params.optBoolean("matchAny"));
        assertEquals(30, c.children.get(1).params.opt("pct"));

        shadowOf((BatteryManager) ctx().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        // c is any(not Wi-Fi "Office", battery < 30). With battery 50 and no Wi-Fi, the negated
        // first child is true, so c is true. Once connected to Office, that child is false and 50
        // < 30 is false, so c is false. With battery 20 the second child holds, so c is true
        // again.
        assertTrue(Conditions.eval(ctx(), c));
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("Office");
        shadowOf((WifiManager) ctx().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
        assertFalse(Conditions.eval(ctx(), c));
        shadowOf((BatteryManager) ctx().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        assertTrue(Conditions.eval(ctx(), c));
    }

    @Test
    public void recordedGestureIsSavedAndReplayed() throws Exception {
        EditRuleActivity a = open(null);
        name(a, "手势");
        addAction(a, 0, "手势", "手势序列（录制）");
        // Picking the recorded gesture starts MacroActivity for a result. The test answers with
        // two tap steps as JSON in the "steps" extra.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MacroActivity.class.getName(), req.getComponent().getClassName());
        String steps = "[{\"delay\":10,\"type\":\"tap\",\"x\":5,\"y\":6},{\"delay\":10,\"type\":\"tap\",\"x\":7,\"y\":8}]";
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("steps", steps));
        idle();
        tap(a, "回放手势 2 步");
        pick("修改");
        // Editing and then cancelling the recorder must leave the two stored steps unchanged.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        save(a);
        Model.Rule r = only();
        assertEquals(2, r.tree.children.get(0).params.getJSONArray("steps").length());

        // Connecting a real instance sets the static service, so playback dispatches both taps and
        // the shadow records 2 gestures. onUnbind in finally clears it again for the tests that
        // follow.
        GestureService svc = Robolectric.setupService(GestureService.class);
        svc.onServiceConnected();
        try {
            Engine.run(ctx(), r);
            assertTrue(RunLog.last(ctx(), r.id).ok);
            assertEquals(2, shadowOf(svc).getGesturesDispatched().size());
        } finally {
            svc.onUnbind(null);
        }
    }

    @Test
    public void openAppStoresThePickedApp() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.notes";
        ri.activityInfo.name = "com.example.notes.Main";
        ri.nonLocalizedLabel = "便签";
        // Registers one launcher app, so the app picker offers 便签 and the saved action stores its
        // package and label.
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        EditRuleActivity a = open(null);
        name(a, "开便签");
        addAction(a, 0, "应用", "打开应用");
        pick("便签");
        save(a);
        JSONObject p = only().tree.children.get(0).params;
        assertEquals("com.example.notes", p.optString("pkg"));
        assertEquals("便签", p.optString("label"));
    }

    @Test
    public void delayInSecondsIsStoredAsMilliseconds() {
        EditRuleActivity a = open(null);
        name(a, "等等");
        addAction(a, 0, "流程", "等待一会儿");
        fill("sec", "3");
        ok();
        save(a);
        JSONObject p = only().tree.children.get(0).params;
        // Three seconds are stored as 3 × 1000 = 3000 ms, and describeAction turns them back into
        // 等待 3 秒.
        assertEquals(3000L, p.optLong("ms"));
        assertEquals("等待 3 秒", Capabilities.describeAction("delay", p));
    }
}
