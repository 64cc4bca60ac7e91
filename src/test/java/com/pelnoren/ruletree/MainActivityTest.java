/*
 * Builds MainActivity over rules placed in the store beforehand and checks the rule list, card
 * summaries, the per-card switch and the long-press menu. It also covers the numbered menu items,
 * import and export through document intents, and the permission card. The helpers walk
 * listContainer's direct children, where group headers are plain TextViews and rule cards are
 * found by their tvName text. Menu clicks go through the shadow followed by idling the main
 * looper, so dialogs and toasts exist before the test reads them. Most assertions read RuleStore
 * or RunLog back to see what the UI saved.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 主界面：列表、开关、长按菜单、右上角菜单、权限卡片。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        // setup takes the activity through create, start and resume, so the list is already built
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** 列表里的每一行：分组标题是 TextView，规则是卡片 */
    private static List<View> rows(MainActivity a) {
        LinearLayout list = a.findViewById(R.id.listContainer);
        List<View> out = new ArrayList<>();
        // Only direct children: each group header followed by that group's cards.
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    private static View card(MainActivity a, String name) {
        for (View v : rows(a)) {
            TextView n = v.findViewById(R.id.tvName);
            // Headers have no tvName, so findViewById returns null for them and they are skipped.
            if (n != null && name.equals(n.getText().toString())) return v;
        }
        // Throwing names the missing rule in the failure instead of passing null on.
        throw new AssertionError("没有这条规则：" + name);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static void menu(MainActivity a, int id) {
        shadowOf(a).clickMenuItem(id);
        // Runs queued main-thread work so the menu's effect is visible to the next assertion.
        idle();
    }

    @Test
    public void listGroupsRulesWithTheirSummaries() {
        Model.Node root = new Model.Node();
        root.type = "if";
        root.condition = new Model.Cond();
        root.condition.type = "wifi_connected";
        root.condition.params = obj("ssid", "Home-5G");
        root.then.add(act("ringer_mode", "mode", "silent"));
        root.otherwise.add(act("ringer_mode", "mode", "normal"));
        Model.Rule home = rule("回家", "wifi_state", obj("watch", "connected"), root);
        home.group = "家";
        // Upserting after the group is set stores the rule under that group.
        RuleStore.upsert(ctx(), home);
        Model.Rule loose = rule("随手", "manual", obj(), seq(act("torch_on"), act("vibrate", "ms", 300)));
        // A failed run on record, so this card's last-run line shows the note in the missing
        // colour.
        RunLog.record(ctx(), loose.id, false, 12, "1 步失败（共 2 步）");

        MainActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.emptyTip).getVisibility());
        List<View> rows = rows(a);
        // "~未分组" 排在汉字组名前面
        assertEquals("未分组（1）", ((TextView) rows.get(0)).getText().toString());
        // Index 2, because index 1 is the single ungrouped card under the first header.
        assertEquals("家（1）", ((TextView) rows.get(2)).getText().toString());
        View c = card(a, "回家");
        assertEquals("触发：连上 Wi-Fi 时", text(c, R.id.tvTrigger));
        // The if node's condition and both branches are summarised, with the SSID quoted.
        assertEquals("条件：连着 Wi-Fi「Home-5G」", text(c, R.id.tvCond));
        assertEquals("则：铃声切到静音　否则：铃声切到正常", text(c, R.id.tvThen));
        assertEquals("还没运行过", text(c, R.id.tvLast));
        View d = card(a, "随手");
        // A plain sequence has no condition, so tvCond is hidden and the actions are joined into
        // one line.
        assertEquals(View.GONE, d.findViewById(R.id.tvCond).getVisibility());
        assertEquals("做：打开手电筒、振动 300 毫秒", text(d, R.id.tvThen));
        TextView last = d.findViewById(R.id.tvLast);
        assertTrue(last.getText().toString().contains("1 步失败"));
        // A failed last run is drawn in the perm_missing colour.
        assertEquals(ContextCompat.getColor(a, R.color.perm_missing), last.getCurrentTextColor());
    }

    @Test
    public void emptyStoreShowsTheTip() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyTip).getVisibility());
        assertTrue(rows(a).isEmpty());
    }

    @Test
    public void switchSavesEnabled() {
        Model.Rule r = rule("开关", "manual", obj(), seq());
        MainActivity a = start();
        ((MaterialSwitch) card(a, "开关").findViewById(R.id.swEnabled)).setChecked(false);
        assertFalse(RuleStore.find(ctx(), r.id).enabled);
    }

    @Test
    public void longPressMenuMovesCopiesGroupsAndDeletes() {
        // Neither rule is upserted here, yet the activity lists them, so these tests rely on
        // rule() storing each one.
        rule("甲", "manual", obj(), seq());
        rule("乙", "manual", obj(), seq());
        MainActivity a = start();
        card(a, "乙").performLongClick();
        pick("上移");
        // After moving up, 乙 is first in the store.
        assertEquals("乙", RuleStore.load(ctx()).get(0).name);
        card(a, "甲").performLongClick();
        pick("复制一条");
        // The copy is appended at the end of the store, so it sits at index 2 with the suffix
        // added to its name.
        assertEquals("甲 副本", RuleStore.load(ctx()).get(2).name);
        card(a, "甲 副本").performLongClick();
        pick("设置分组");
        // The group dialog's EditText is found by walking its decor view.
        findEdit(dialog().getWindow().getDecorView()).setText("公司");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("公司", RuleStore.load(ctx()).get(2).group);
        // Rows run ungrouped header, 乙, 甲, then the new group's header at index 3.
        assertEquals("公司（1）", ((TextView) rows(a).get(3)).getText().toString());
        card(a, "甲").performLongClick();
        pick("删除");
        // Delete asks first: the store still has three rules until the positive button is pressed.
        assertEquals(3, RuleStore.load(ctx()).size());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<String> names = new ArrayList<>();
        for (Model.Rule r : RuleStore.load(ctx())) names.add(r.name);
        assertEquals(List.of("乙", "甲 副本"), names);
    }

    private static android.widget.EditText findEdit(View v) {
        // Depth-first search returning the first EditText, or null if the tree has none.
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void buttonsOpenEditorAndPermissions() {
        Model.Rule r = rule("编辑我", "manual", obj(), seq());
        MainActivity a = start();
        a.findViewById(R.id.fab).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(EditRuleActivity.class.getName(), i.getComponent().getClassName());
        // The FAB opens the editor without rid, while the card's edit button passes the rule's id.
        assertFalse(i.hasExtra("rid"));
        card(a, "编辑我").findViewById(R.id.btnEdit).performClick();
        assertEquals(r.id, shadowOf(a).getNextStartedActivity().getStringExtra("rid"));
        a.findViewById(R.id.permCard).performClick();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Menu item 1 also opens the permissions screen.
        menu(a, 1);
        assertEquals(PermissionsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runButtonRunsTheRuleNow() throws Exception {
        Model.Rule r = rule("马上", "manual", obj(), seq(act("copy_text", "text", "跑了")));
        MainActivity a = start();
        card(a, "马上").findViewById(R.id.btnRun).performClick();
        // The run button offers a menu; choosing to run now starts the rule in the background,
        // which awaitRun waits for.
        pick("立刻运行");
        assertTrue(awaitRun(r.id).ok);
        assertEquals("跑了", clip());
    }

    @Test
    public void demoRuleIsAddedOnce() {
        MainActivity a = start();
        // Item 2 adds the demo rule; a second press leaves one rule and only shows a toast.
        menu(a, 2);
        assertEquals("演示：回家静音", RuleStore.load(ctx()).get(0).name);
        assertEquals("条件：连着 Wi-Fi", text(card(a, "演示：回家静音"), R.id.tvCond));
        menu(a, 2);
        assertEquals(1, RuleStore.load(ctx()).size());
        assertEquals("示例已经加过了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logIsShownAndCleared() {
        Logx.i(ctx(), "第一行");
        MainActivity a = start();
        // Item 3 shows the log. Item 4 clears it after confirmation by deleting rt.log, after
        // which the log shows a placeholder and clearing again only toasts.
        menu(a, 3);
        assertEquals("运行日志", shadowOf(dialog()).getTitle().toString());
        assertTrue(((TextView) shadowOf(dialog()).getView()).getText().toString().contains("第一行"));
        menu(a, 4);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(ctx().getFilesDir(), "rt.log").exists());
        menu(a, 3);
        assertEquals("(暂无日志)", ((TextView) shadowOf(dialog()).getView()).getText().toString());
        menu(a, 4);
        assertEquals("没有日志可清除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity a = start();
        menu(a, 5);
        assertEquals("关于", shadowOf(dialog()).getTitle().toString());
        // The about message ends with the version text.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("版本  0.1"));
    }

    @Test
    public void runRecordsAreShownAndCleared() {
        Model.Rule r = rule("记录", "manual", obj(), seq());
        RunLog.record(ctx(), r.id, true, 5, "");
        MainActivity a = start();
        // Item 6 lists run records. Its negative button clears them, and the card is refreshed to
        // show it has never run.
        menu(a, 6);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("成功 · 5ms"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(RunLog.last(ctx(), r.id));
        assertEquals("还没运行过", text(card(a, "记录"), R.id.tvLast));
    }

    @Test
    public void exportWritesTheStoreJson() throws Exception {
        rule("导出", "manual", obj(), seq());
        MainActivity a = start();
        menu(a, 7);
        // Export starts CREATE_DOCUMENT. Answering with a file URI must write exactly
        // RuleStore.rawJson as UTF-8 and report the rule count.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.getAction());
        File out = new File(ctx().getCacheDir(), "out.json");
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        idle();
        assertEquals(RuleStore.rawJson(ctx()), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("已导出 1 条规则", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importAddsRulesOrSaysWhyNot() throws Exception {
        MainActivity a = start();
        File in = new File(ctx().getCacheDir(), "in.json");
        // The smallest import: one rule with a name and a seq tree.
        Files.write(in.toPath(), "{\"rules\":[{\"name\":\"外来\",\"tree\":{\"type\":\"seq\"}}]}".getBytes(StandardCharsets.UTF_8));
        importFile(a, in);
        assertEquals("导入 1 条规则", ShadowToast.getTextOfLatestToast());
        assertEquals("外来", text(card(a, "外来"), R.id.tvName));
        // JSON without a rules array gives an error dialog and leaves the single imported rule
        // untouched.
        Files.write(in.toPath(), "{\"list\":[]}".getBytes(StandardCharsets.UTF_8));
        importFile(a, in);
        assertEquals("导入失败", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("缺少 rules 数组"));
        assertEquals(1, RuleStore.load(ctx()).size());
    }

    private static void importFile(MainActivity a, File f) {
        menu(a, 8);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    @Test
    public void permissionCardSummarizesWhatIsMissing() {
        MainActivity a = start();
        TextView tv = a.findViewById(R.id.tvPerm);
        // With Robolectric's defaults, location, Do Not Disturb access and notifications are all
        // missing.
        assertEquals("还差 3 项：定位、勿扰访问、通知", tv.getText().toString());
        shadowOf((Application) ctx()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        // A new activity reads the card after location, notification and policy access are
        // granted, and shows everything present in the perm_ok colour.
        MainActivity b = start();
        assertEquals("都齐了", ((TextView) b.findViewById(R.id.tvPerm)).getText().toString());
        assertEquals(ContextCompat.getColor(b, R.color.perm_ok), ((TextView) b.findViewById(R.id.tvPerm)).getCurrentTextColor());
    }
}
