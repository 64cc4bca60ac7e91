/*
 * Edits one rule: its name, its trigger and its action tree, with if-conditions, custom action
 * forms and app or Bluetooth pickers. The rule is loaded from RuleStore by the "rid" extra, or
 * made new with an empty sequence as its root, and every change stays in memory until save, so
 * leaving without saving keeps the store as it was. render redraws the trigger line and the whole
 * tree as indented rows after each change; tapping a row opens its menu. Forms are built from
 * Capabilities.Arg specs, so catalogue actions, custom actions, triggers and conditions share one
 * form. Saving stamps updatedAt, upserts the rule, resyncs the watcher and closes the screen.
 */
package com.pelnoren.ruletree;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialogs are chained through callbacks, and the model changes only in the last callback of a
 * chain, so backing out of a dialog part way leaves the rule as it was.
 */
public class EditRuleActivity extends AppCompatActivity {

    /**
     * TRIGGER_TYPES and TRIGGER_NAMES are parallel arrays of 11 entries each: pickTrigger shows
     * the names and uses the tapped index to pick the type, so both must keep the same order and
     * length.
     */
    private static final String[] TRIGGER_TYPES = {"manual", "time_daily", "time_monthly", "sun_event",
            "wifi_state", "bluetooth_state", "headset_state", "power_state", "screen_state",
            "notification", "app_foreground"};
    private static final String[] TRIGGER_NAMES = {"手动运行", "每天定时", "每月定时", "日出日落",
            "Wi-Fi", "蓝牙", "耳机", "电源", "屏幕", "收到通知", "打开应用"};
    /**
     * COND_TYPES and COND_NAMES are parallel arrays of 18 entries each, read by index in pickCond;
     * "group" is the one type that becomes a combination node instead of opening a parameter form.
     */
    private static final String[] COND_TYPES = {"always", "wifi_connected", "bt_connected", "headset",
            "charging", "battery_above", "battery_below", "screen_on", "keyguard_locked", "ringer_silent",
            "ringer_vibrate", "ringer_normal", "dnd_on", "dark_mode", "day_of_week", "time_between",
            "app_foreground", "group"};
    private static final String[] COND_NAMES = {"总是成立", "连着 Wi-Fi", "连着蓝牙设备", "插着有线耳机",
            "正在充电", "电量高于…", "电量低于…", "屏幕亮着", "处于锁屏", "铃声是静音",
            "铃声是振动", "铃声正常响", "免打扰开着", "深色模式开着", "星期几", "时间段",
            "当前应用是", "组合（全部满足 / 任一满足）"};
    /**
     * Monday comes first, so pickDays turns index i into day number i + 1: Monday is 1 and Sunday
     * is 7, which matches the "6,7" weekend preset.
     */
    private static final String[] DAY_NAMES = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private Model.Rule rule;
    private EditText etName;
    private TextView tvTrigger;
    private LinearLayout treeContainer;
    /** 正在等录制结果的手势节点，和录好之后要做的事 */
    private Model.Node macroTarget;
    private Runnable macroDone;

    // 录手势：完成时 steps 是 JSON 数组字符串；取消就什么都不改
    private final ActivityResultLauncher<Intent> macroLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                // The pending node and callback are read and cleared before the result is checked,
                // so a cancelled or failed recording never leaves a stale target behind for the
                // next launch.
                Model.Node n = macroTarget;
                Runnable done = macroDone;
                macroTarget = null;
                macroDone = null;
                // On cancel the node is left alone and done is not run, so a gesture action picked
                // from the add menu is never added to the tree.
                if (n == null || r.getResultCode() != RESULT_OK || r.getData() == null) return;
                try {
                    // A result that does not parse as a JSON array ends up in the catch below, and
                    // the node keeps its old params.
                    JSONArray steps = new JSONArray(r.getData().getStringExtra("steps"));
                    JSONObject p = new JSONObject();
                    p.put("steps", steps);
                    // The params are replaced as a whole with {"steps": [...]}, so any other keys
                    // the node had are dropped.
                    n.params = p;
                    done.run();
                } catch (Exception e) {
                    toast("录制结果读不出来：" + e.getMessage());
                }
            });

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_edit_rule);
        setSupportActionBar(findViewById(R.id.toolbar));
        String rid = getIntent().getStringExtra("rid");
        // With a rid, the rule must still be in the store; otherwise the screen closes before any
        // view is bound, and render is never reached.
        if (rid != null) {
            rule = RuleStore.find(this, rid);
            if (rule == null) {
                toast("这条规则已经不在了");
                finish();
                return;
            }
        } else {
            rule = new Model.Rule();
            // A new rule's root is made a sequence, so render draws it through nodes() on its
            // children list.
            rule.tree.type = "seq";
        }
        setTitle(rid == null ? "新建规则" : "编辑规则");
        etName = findViewById(R.id.etName);
        tvTrigger = findViewById(R.id.tvTrigger);
        treeContainer = findViewById(R.id.treeContainer);
        etName.setText(rule.name);
        tvTrigger.setOnClickListener(v -> pickTrigger());
        render();
    }

    // ---------- 右上角：测试运行、保存 ----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "测试运行").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 1, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem it) {
        switch (it.getItemId()) {
            // TestRunner is handed current and store as callbacks, so it sees the name as typed
            // now and saves through the same empty-name check as the save button.
            case 1: TestRunner.ask(this, this::current, this::store); return true;
            // finish runs only when store reports success, so an empty name keeps the screen open
            // with its edits.
            case 2: if (store(current())) finish(); return true;
        }
        return super.onOptionsItemSelected(it);
    }

    /** 编辑中的规则，名字取输入框里的 */
    private Model.Rule current() {
        // Trimming means a name of only spaces becomes empty, and store then refuses it.
        rule.name = etName.getText().toString().trim();
        return rule;
    }

    /** 落库并重新同步监听；名字空着就不存 */
    private boolean store(Model.Rule r) {
        if (r.name.isEmpty()) {
            toast("先给规则起个名字");
            return false;
        }
        // updatedAt is stamped before the upsert so it is saved along with the rule, and the
        // watcher is resynced only after the store holds the new version.
        r.updatedAt = System.currentTimeMillis();
        RuleStore.upsert(this, r);
        WatchService.sync(this);
        // Success means the store can find the rule by id again after the upsert.
        return RuleStore.find(this, r.id) != null;
    }

    // ---------- 画树 ----------

    private void render() {
        // Every row is rebuilt from the model on each call, and the click lambdas capture the
        // actual list, node and condition objects, so a menu always edits the object its row was
        // drawn from.
        tvTrigger.setText(rule.trigger.describe());
        treeContainer.removeAllViews();
        Model.Node root = rule.tree;
        // Only an "if" root gets the condition / then / otherwise layout; any other root type is
        // drawn as its children list.
        boolean isIf = "if".equals(root.type);
        row(0, isIf ? "整体：如果……则……否则……" : "整体：按顺序执行", v -> rootMenu());
        if (isIf) ifBody(root, 1);
        else nodes(root.children, 1);
    }

    private void ifBody(Model.Node n, int depth) {
        // A node that reaches render with no condition gets an empty one here, so cond() and
        // condMenu never see null.
        if (n.condition == null) n.condition = new Model.Cond();
        cond(n, null, n.condition, depth, "如果 ");
        label(depth, "则：");
        nodes(n.then, depth + 1);
        label(depth, "否则：");
        nodes(n.otherwise, depth + 1);
    }

    /**
     * Action nodes are leaves, "if" nodes get ifBody one level deeper, and every other type (seq,
     * repeat) is drawn as a container of children.
     */
    private void nodes(List<Model.Node> list, int depth) {
        for (Model.Node n : list) {
            row(depth, n.describe(), v -> nodeMenu(list, n));
            if ("if".equals(n.type)) ifBody(n, depth + 1);
            else if (!"action".equals(n.type)) nodes(n.children, depth + 1);
        }
        // Each list, empty ones included, ends with its own add row at the same depth, which
        // appends to that exact list.
        row(depth, "＋ 添加", v -> addMenu(list));
    }

    /**
     * Groups are drawn as their operator, prefixed when negated; leaves use describe(). Each child
     * is passed c as its parent, so condMenu can replace or remove it within that group.
     */
    private void cond(Model.Node owner, Model.Cond parent, Model.Cond c, int depth, String prefix) {
        String text = c.isGroup()
                ? (c.negate ? "不满足：" : "") + ("any".equals(c.op) ? "任一满足" : "全部满足")
                : c.describe();
        row(depth, prefix + text, v -> condMenu(owner, parent, c));
        if (!c.isGroup()) return;
        for (Model.Cond ch : c.children) cond(owner, c, ch, depth + 1, "");
        // pickCond gets null as the old condition, so the new child's form starts from the specs'
        // defaults.
        row(depth + 1, "＋ 添加条件", v -> pickCond(null, n -> { c.children.add(n); render(); }));
    }

    /** 一行可点的，缩进 depth 层 */
    private void row(int depth, String text, View.OnClickListener click) {
        // Only rows made here react to taps; label rows have no listener.
        line(depth, text).setOnClickListener(click);
    }

    /** 一行灰字小标题 */
    private void label(int depth, String text) {
        line(depth, text).setTextColor(ContextCompat.getColor(this, R.color.perm_unknown));
    }

    private TextView line(int depth, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(15);
        // Indentation is 20 dp per level plus a 4 dp base. For example, depth 2 on a density of 3
        // gives 3 × (4 + 40) = 132 px of left padding.
        int dp = Math.round(getResources().getDisplayMetrics().density);
        tv.setPadding(dp * (4 + depth * 20), dp * 8, dp * 4, dp * 8);
        treeContainer.addView(tv);
        return tv;
    }

    // ---------- 树上的菜单 ----------

    private void rootMenu() {
        Model.Node root = rule.tree;
        if ("if".equals(root.type)) {
            // Going back to a sequence moves the then list object into children and discards the
            // otherwise branch and the condition's effect on the run.
            menu("整体", new String[]{"改成按顺序执行（保留「则」里的步骤）"}, () -> {
                root.type = "seq";
                root.children = root.then;
                root.then = new ArrayList<>();
                root.otherwise = new ArrayList<>();
                render();
            });
        } else {
            // The current children list becomes the then branch as is, with a new empty condition
            // and an empty otherwise list.
            menu("整体", new String[]{"改成如果分支（步骤放进「则」）"}, () -> {
                root.type = "if";
                root.condition = new Model.Cond();
                root.then = root.children;
                root.children = new ArrayList<>();
                render();
            });
        }
    }

    private void nodeMenu(List<Model.Node> list, Model.Node n) {
        // A LinkedHashMap keeps insertion order, so the names array below lines up with the dialog
        // index used to look up each action.
        Map<String, Runnable> items = new LinkedHashMap<>();
        Capabilities.Def def = Capabilities.findAction(n.action);
        // "修改" is offered only for action nodes whose catalogue entry is custom or has arguments,
        // because editAction does nothing for any other kind.
        if ("action".equals(n.type) && def != null && (def.custom || !def.args.isEmpty())) {
            items.put("修改", () -> editAction(n, this::render));
        }
        if ("repeat".equals(n.type)) items.put("修改次数", () -> askTimes(n, this::render));
        items.put("上移", () -> move(list, n, -1));
        items.put("下移", () -> move(list, n, 1));
        items.put("删除", () -> { list.remove(n); render(); });
        String[] names = items.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(n.describe())
                .setItems(names, (d, i) -> items.get(names[i]).run())
                .show();
    }

    private void move(List<Model.Node> list, Model.Node n, int step) {
        // The position is found with indexOf, and moving past either end only shows a toast. For
        // example, in a list of 3, moving index 2 down gives j = 3, which is at least size.
        int i = list.indexOf(n), j = i + step;
        if (j < 0 || j >= list.size()) {
            toast("到头了");
            return;
        }
        Collections.swap(list, i, j);
        render();
    }

    private void addMenu(List<Model.Node> list) {
        // The four runnables match the four labels by position; each one adds to the list only
        // once its picker or form has finished.
        menu("添加", new String[]{"动作", "如果分支", "重复几次", "按顺序执行"},
                () -> pickAction(n -> { list.add(n); render(); }),
                () -> {
                    Model.Node n = node("if");
                    n.condition = new Model.Cond();
                    list.add(n);
                    render();
                },
                () -> {
                    Model.Node n = node("repeat");
                    // A new repeat node is added only after the count form is confirmed, so
                    // cancelling it adds nothing.
                    askTimes(n, () -> { list.add(n); render(); });
                },
                () -> { list.add(node("seq")); render(); });
    }

    private Model.Node node(String type) {
        Model.Node n = new Model.Node();
        n.type = type;
        return n;
    }

    private void askTimes(Model.Node n, Runnable done) {
        JSONObject start = new JSONObject();
        // The form starts from the node's current count, and the result falls back to 2 when
        // "times" is missing.
        put(start, "times", n.times);
        form("重复几次", start, p -> { n.times = p.optInt("times", 2); done.run(); }, args("times|次数|int|2"));
    }

    // ---------- 动作 ----------

    private void pickAction(Consumer<Model.Node> done) {
        // Two dialogs in a row: first a group, then the actions in it, with each action's hint on
        // a second line of its label.
        List<String> groups = Capabilities.actionGroups();
        new AlertDialog.Builder(this)
                .setTitle("选一组")
                .setItems(groups.toArray(new String[0]), (d, g) -> {
                    List<Capabilities.Def> defs = Capabilities.actionsIn(groups.get(g));
                    String[] labels = new String[defs.size()];
                    for (int i = 0; i < labels.length; i++) {
                        Capabilities.Def def = defs.get(i);
                        labels[i] = def.label + (def.hint == null ? "" : "\n" + def.hint);
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(groups.get(g))
                            .setItems(labels, (d2, i) -> {
                                Capabilities.Def def = defs.get(i);
                                Model.Node n = new Model.Node();
                                n.action = def.key;
                                // A new action starts from its catalogue defaults; actions that
                                // take input go through editAction first and reach done only if
                                // that finishes.
                                n.params = Capabilities.defaults(def);
                                if (def.custom || !def.args.isEmpty()) editAction(n, () -> done.accept(n));
                                else done.accept(n);
                            })
                            .show();
                })
                .show();
    }

    /** 动作的参数：目录里的按 Arg 出表单，自定义动作各有各的 */
    private void editAction(Model.Node n, Runnable done) {
        // Each branch replaces params with the form or picker result, and done runs only on
        // confirm.
        Consumer<JSONObject> set = p -> { n.params = p; done.run(); };
        switch (n.action) {
            case "open_app":
                // The app picker here has no "any app" entry, so an open_app action always gets a
                // specific package.
                pickApp(false, set);
                return;
            case "notify":
                form("发通知", n.params, set, args("title|标题|text|规则树", "text|内容|text|"));
                return;
            case "confirm":
                form("执行前确认", n.params, set, args("text|要确认的话|text|继续？", "sec|最多等几秒|int|15"));
                return;
            case "delay": {
                JSONObject start = new JSONObject();
                // Delay is stored in milliseconds but edited in whole seconds, so integer division
                // drops the remainder: 1500 ms shows as 1 and is saved back as 1000.
                put(start, "sec", n.params.optLong("ms", 1000) / 1000);
                form("等待一会儿", start, p -> {
                    JSONObject ms = new JSONObject();
                    put(ms, "ms", p.optLong("sec", 1) * 1000L);
                    set.accept(ms);
                }, args("sec|等几秒|int|1"));
                return;
            }
            case "gesture_seq":
                // The node and callback are parked in fields because the recording result comes
                // back asynchronously through macroLauncher.
                macroTarget = n;
                macroDone = done;
                macroLauncher.launch(new Intent(this, MacroActivity.class));
                return;
        }
        Capabilities.Def def = Capabilities.findAction(n.action);
        // Actions with no catalogue entry or no arguments finish at once and keep their params.
        if (def == null || def.args.isEmpty()) {
            done.run();
            return;
        }
        form(def.label, n.params, set, def.args);
    }

    // ---------- 触发器 ----------

    private void pickTrigger() {
        new AlertDialog.Builder(this)
                .setTitle("什么时候触发")
                .setItems(TRIGGER_NAMES, (d, i) -> triggerParams(TRIGGER_TYPES[i]))
                .show();
    }

    private void triggerParams(String type) {
        // Old params are reused only when the same trigger type is chosen again, so its form opens
        // with the saved values; a new type starts from the arg defaults.
        JSONObject old = type.equals(rule.trigger.type) ? rule.trigger.params : new JSONObject();
        // The trigger's type and params are set together only when the last step of each branch
        // confirms, so cancelling anywhere keeps the old trigger.
        Consumer<JSONObject> set = p -> {
            rule.trigger.type = type;
            rule.trigger.params = p;
            render();
        };
        switch (type) {
            case "time_daily":
                // The form result p is a copy of the old params, so pickDays can still read the
                // previously saved days for its custom choice.
                form("每天定时", old, p -> pickDays(p.optString("days", ""), days -> {
                    put(p, "days", days);
                    set.accept(p);
                }), args("hhmm|时间（HH:MM）|text|07:00"));
                break;
            case "time_monthly":
                form("每月定时", old, set, args("day|几号|int|1", "hhmm|时间（HH:MM）|text|07:00"));
                break;
            case "sun_event":
                form("日出日落", old, set, args("event|哪个|choice|sunrise|sunrise=日出,sunset=日落",
                        "offset|推后几分钟（负数是提前）|int|0"));
                break;
            case "wifi_state":
                watch(old, set, "connected=连上 Wi-Fi 时,disconnected=断开 Wi-Fi 时");
                break;
            case "bluetooth_state":
                // The device picker opens only after the watch form is confirmed, and its address
                // and label are added to that form's result. An empty address is what
                // Engine.fireBluetooth treats as any device.
                watch(old, p -> pickBluetooth((mac, label) -> {
                    put(p, "mac", mac);
                    put(p, "label", label);
                    set.accept(p);
                }), "connected=连上蓝牙设备时,disconnected=断开蓝牙设备时");
                break;
            case "headset_state":
                watch(old, set, "plugged=插上耳机时,unplugged=拔掉耳机时");
                break;
            case "power_state":
                watch(old, set, "connected=插上电源时,disconnected=拔掉电源时");
                break;
            case "screen_state":
                watch(old, set, "on=屏幕亮起时,off=屏幕熄灭时");
                break;
            case "notification":
                // The app is picked first, with "any app" allowed; the keyword form then starts
                // from that choice plus the old keyword, so the stored params hold pkg, label and
                // keyword.
                pickApp(true, app -> {
                    put(app, "keyword", old.optString("keyword"));
                    form("收到通知", app, set, args("keyword|内容含（空着=不限）|text|"));
                });
                break;
            case "app_foreground":
                pickApp(true, set);
                break;
            default:
                // Triggers without settings, such as manual, get empty params.
                set.accept(new JSONObject());
        }
    }

    private void watch(JSONObject old, Consumer<JSONObject> set, String alias) {
        // The choice defaults to "any", and Engine.watches counts a watch value of "any" as
        // matching either change.
        form("什么时候", old, set, args("watch|什么时候|choice|any|any=两种变化都算," + alias));
    }

    /** 星期：空=每天，"1,2,3,4,5"=工作日，"6,7"=周末，或自己勾 */
    private void pickDays(String cur, Consumer<String> done) {
        // cur only preselects the custom picker; the three presets return fixed strings.
        menu("哪几天", new String[]{"每天", "工作日", "周末", "自己选…"},
                () -> done.accept(""),
                () -> done.accept("1,2,3,4,5"),
                () -> done.accept("6,7"),
                () -> {
                    // The loop below reads indexes 0–6, so the array from parseDays needs at least
                    // seven entries.
                    boolean[] on = TimeScheduler.parseDays(cur);
                    new AlertDialog.Builder(this)
                            .setTitle("选星期")
                            .setMultiChoiceItems(DAY_NAMES, on, (d, i, checked) -> on[i] = checked)
                            .setPositiveButton("确定", (d, w) -> {
                                List<String> days = new ArrayList<>();
                                // Checked boxes become 1-based day numbers, so Mon, Wed and Fri
                                // give "1,3,5". Leaving all boxes unchecked gives "", the same
                                // string as the every-day preset.
                                for (int i = 0; i < 7; i++) if (on[i]) days.add(String.valueOf(i + 1));
                                done.accept(String.join(",", days));
                            })
                            .setNegativeButton("取消", null)
                            .show();
                });
    }

    // ---------- 条件 ----------

    private void condMenu(Model.Node owner, Model.Cond parent, Model.Cond c) {
        // The four labels map by position to change or edit, toggle negation, wrap in a group, and
        // delete.
        menu("条件", new String[]{c.isGroup() ? "改成全部满足 / 任一满足" : "修改", c.negate ? "取消取反" : "取反",
                        "放进一个组合", "删除"},
                () -> {
                    // A replacement leaf takes over the old one's negate flag and is put in the
                    // same slot, in the group or at the top.
                    if (c.isGroup()) askOp(c, this::render);
                    else pickCond(c, n -> { n.negate = c.negate; replace(owner, parent, c, n); render(); });
                },
                () -> { c.negate = !c.negate; render(); },
                () -> {
                    // The new group takes c's place and holds c as its only child, so c and its
                    // negate flag stay as they were, one level down.
                    Model.Cond g = new Model.Cond();
                    g.type = "group";
                    replace(owner, parent, c, g);
                    g.children.add(c);
                    render();
                },
                () -> {
                    // A top-level condition is reset to an empty one instead of removed, so the if
                    // node keeps a condition.
                    if (parent != null) parent.children.remove(c);
                    else owner.condition = new Model.Cond();
                    render();
                });
    }

    private void replace(Model.Node owner, Model.Cond parent, Model.Cond old, Model.Cond now) {
        // With no parent the condition is the node's own; otherwise it is swapped at old's
        // position in the group's list.
        if (parent == null) owner.condition = now;
        else parent.children.set(parent.children.indexOf(old), now);
    }

    private void askOp(Model.Cond g, Runnable done) {
        menu("怎么组合", new String[]{"全部满足", "任一满足"},
                () -> { g.op = "all"; done.run(); },
                () -> { g.op = "any"; done.run(); });
    }

    /** old 是要修改的那个条件：选回同一种时表单从它原来的值开始 */
    private void pickCond(Model.Cond old, Consumer<Model.Cond> done) {
        new AlertDialog.Builder(this)
                .setTitle("选条件")
                .setItems(COND_NAMES, (d, i) -> {
                    Model.Cond c = new Model.Cond();
                    c.type = COND_TYPES[i];
                    if (c.isGroup()) askOp(c, () -> done.accept(c));
                    else condParams(c.type, old != null && c.type.equals(old.type) ? old.params : new JSONObject(),
                            p -> { c.params = p; done.accept(c); });
                })
                .show();
    }

    private void condParams(String type, JSONObject old, Consumer<JSONObject> done) {
        // none serves as the result for types without a form, and as the fresh object for
        // day_of_week; only one branch runs per call.
        JSONObject none = new JSONObject();
        switch (type) {
            case "wifi_connected":
                form("连着 Wi-Fi", old, p -> {
                    // matchAny is derived from the SSID field: an empty name stores true, a typed
                    // name stores false.
                    put(p, "matchAny", p.optString("ssid").isEmpty());
                    done.accept(p);
                }, args("ssid|Wi-Fi 名称（空着=任意 Wi-Fi）|text|"));
                break;
            case "battery_above":
                form("电量高于", old, done, args("pct|百分比|int|80"));
                break;
            case "battery_below":
                form("电量低于", old, done, args("pct|百分比|int|20"));
                break;
            case "day_of_week":
                pickDays(old.optString("days", ""), days -> {
                    put(none, "days", days);
                    done.accept(none);
                });
                break;
            case "time_between":
                form("时间段", old, done, args("start|开始（HH:MM）|text|22:00", "end|结束（HH:MM）|text|07:00"));
                break;
            case "app_foreground":
                // No "any app" entry here, so this condition always names a package.
                pickApp(false, done);
                break;
            default:
                done.accept(none);
        }
    }

    // ---------- 选应用、选蓝牙设备 ----------

    /** 能从桌面打开的应用，按名字排，选中的交回 {pkg, label}；any 时第一项是「任意应用」（两个都空） */
    private void pickApp(boolean any, Consumer<JSONObject> done) {
        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Keyed by package name, so several launcher activities from one package merge into one
        // entry, with the label seen last.
        Map<String, String> apps = new LinkedHashMap<>();
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            apps.put(ri.activityInfo.packageName, String.valueOf(ri.loadLabel(pm)));
        }
        List<String> pkgs = new ArrayList<>(apps.keySet());
        // Sorting compares labels with plain String.compareTo, so it is case sensitive.
        pkgs.sort((a, b) -> apps.get(a).compareTo(apps.get(b)));
        if (any) {
            // The empty "any app" key is inserted after sorting, so it stays first. An empty pkg
            // is what Engine.fire and fireNotification treat as matching every app.
            pkgs.add(0, "");
            apps.put("", "任意应用");
        }
        String[] labels = new String[pkgs.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = apps.get(pkgs.get(i));
        new AlertDialog.Builder(this)
                .setTitle("选应用")
                .setItems(labels, (d, i) -> {
                    JSONObject app = new JSONObject();
                    put(app, "pkg", pkgs.get(i));
                    put(app, "label", pkgs.get(i).isEmpty() ? "" : labels[i]);
                    done.accept(app);
                })
                .show();
    }

    /** 已配对的蓝牙设备；第一项「任意设备」的地址和名字都空 */
    private void pickBluetooth(BiConsumer<String, String> done) {
        // macs and names are parallel lists, and the dialog index reads both.
        List<String> macs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        macs.add("");
        names.add("任意设备");
        try {
            BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            for (BluetoothDevice dev : bm.getAdapter().getBondedDevices()) {
                macs.add(dev.getAddress());
                names.add(dev.getName() != null ? dev.getName() : dev.getAddress());
            }
        } catch (Exception e) {
            toast("读不到已配对的蓝牙设备（缺蓝牙权限？）");
        }
        new AlertDialog.Builder(this)
                .setTitle("选蓝牙设备")
                .setItems(names.toArray(new String[0]),
                        (d, i) -> done.accept(macs.get(i), i == 0 ? "" : names.get(i)))
                .show();
    }

    // ---------- 表单和小工具 ----------

    /**
     * One field per Arg: a number field for int, radio buttons for choice (labelled with
     * choiceLabel, stored as the key), a text field otherwise. Each input is tagged with its key.
     * The result starts as a copy of start, so keys the form does not show are kept.
     */
    private void form(String title, JSONObject start, Consumer<JSONObject> ok, List<Capabilities.Arg> args) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int dp = Math.round(getResources().getDisplayMetrics().density);
        box.setPadding(dp * 24, dp * 8, dp * 24, 0);
        List<View> inputs = new ArrayList<>();
        for (Capabilities.Arg a : args) {
            TextView l = new TextView(this);
            l.setText(a.label);
            box.addView(l);
            View input;
            if (a.isChoice()) {
                RadioGroup g = new RadioGroup(this);
                // A choice starts from the saved value, or from the spec's default when the key is
                // absent.
                String cur = start.optString(a.key, a.def);
                for (String c : a.choices()) {
                    RadioButton b = new RadioButton(this);
                    // Each button needs an id because RadioGroup.check selects by id; the tag
                    // carries the stored value.
                    b.setId(View.generateViewId());
                    b.setText(a.choiceLabel(c));
                    b.setTag(c);
                    g.addView(b);
                    if (c.equals(cur)) g.check(b.getId());
                }
                input = g;
            } else {
                EditText e = new EditText(this);
                if (a.isInt()) {
                    // Signed numbers are allowed so fields like the sun-event offset can take
                    // negative minutes.
                    e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    e.setText(String.valueOf(start.optInt(a.key, Capabilities.parseInt(a.def, 0))));
                } else {
                    e.setText(start.optString(a.key, a.def));
                }
                input = e;
            }
            // Inputs are kept in arg order, and the OK handler reads inputs.get(i) for
            // args.get(i).
            input.setTag(a.key);
            inputs.add(input);
            box.addView(input);
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton("确定", (d, w) -> {
                    // Working on a copy means cancelling, or a later step in the chain, never
                    // changes the passed-in object, which may be the rule's live params.
                    JSONObject p = copy(start);
                    for (int i = 0; i < args.size(); i++) {
                        Capabilities.Arg a = args.get(i);
                        View v = inputs.get(i);
                        if (a.isChoice()) {
                            RadioGroup g = (RadioGroup) v;
                            View b = g.findViewById(g.getCheckedRadioButtonId());
                            // With no button checked, the spec's default value is stored.
                            put(p, a.key, b == null ? a.def : b.getTag());
                        } else {
                            String t = ((EditText) v).getText().toString().trim();
                            // Number fields that do not parse fall back to the spec's default,
                            // read through the same parseInt.
                            put(p, a.key, a.isInt() ? Capabilities.parseInt(t, Capabilities.parseInt(a.def, 0)) : t);
                        }
                    }
                    ok.accept(p);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private List<Capabilities.Arg> args(String... specs) {
        List<Capabilities.Arg> out = new ArrayList<>();
        // Specs in this file are pipe-separated: key, label, type and default, plus value=label
        // pairs for choices.
        for (String s : specs) out.add(new Capabilities.Arg(s));
        return out;
    }

    /**
     * acts are matched to items by position, so callers pass one runnable per label.
     */
    private void menu(String title, String[] items, Runnable... acts) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, (d, i) -> acts[i].run())
                .show();
    }

    private static JSONObject copy(JSONObject o) {
        // Round-tripping through the JSON text gives an independent copy; if that fails, an empty
        // object comes back.
        try { return new JSONObject(o.toString()); } catch (Exception e) { return new JSONObject(); }
    }

    private static void put(JSONObject o, String k, Object v) {
        // If put throws, the value is dropped without a message.
        try { o.put(k, v); } catch (Exception ignored) {}
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
