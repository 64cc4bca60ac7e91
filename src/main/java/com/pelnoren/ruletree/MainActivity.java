/*
 * Shows every stored rule as a card grouped by its group name, and offers per-rule toggling, test
 * runs, editing and a long-press menu, plus an options menu for the log, run records, a demo rule
 * and JSON export/import. Every render reads a fresh list from RuleStore instead of keeping a
 * copy. Any change that can alter which rules are active is followed by WatchService.sync, so the
 * background watcher matches the store. onResume redraws the list, redraws the permission card and
 * resyncs, so changes made in the editor or permission screens show up on return. The export and
 * import launchers are registered as field initializers, before the activity starts, as the
 * Activity Result API requires.
 */
package com.pelnoren.ruletree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Cleared and refilled by renderList; holds group headers and rule rows in display order.
     */
    private LinearLayout listContainer;
    private TextView emptyTip;
    /**
     * Tapping the card opens the permission screen; tvPerm holds the summary text that renderPerm
     * writes.
     */
    private MaterialCardView permCard;
    private TextView tvPerm;

    // 新的文件选择器 —— 不用 request code，回调在构造时注册。
    private final ActivityResultLauncher<Intent> exportLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                // A cancelled picker or a result without a URI leaves nothing written.
                if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                Uri uri = r.getData().getData();
                if (uri == null) return;
                try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                    // Writes the store's raw JSON text as UTF-8 rather than re-serializing loaded
                    // rules; the count in the toast comes from a separate load.
                    os.write(RuleStore.rawJson(this).getBytes(StandardCharsets.UTF_8));
                    Toast.makeText(this, "已导出 " + RuleStore.load(this).size() + " 条规则",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Any exception while opening or writing the document ends here and only shows
                    // a toast.
                    Toast.makeText(this, "导出失败：" + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });

    private final ActivityResultLauncher<Intent> importLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                Uri uri = r.getData().getData();
                if (uri == null) return;
                try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
                    if (is == null) throw new Exception("打不开这个文件");
                    // Reads into a fixed 1 MiB (1,048,576-byte) buffer; the loop stops when the
                    // buffer is full or read returns 0 or -1 at end of stream.
                    byte[] buf = new byte[1024 * 1024];
                    int len = 0, n;
                    while (len < buf.length && (n = is.read(buf, len, buf.length - len)) > 0) len += n;
                    // A completely filled buffer counts as too large, so a file of exactly
                    // 1,048,576 bytes is rejected along with larger ones; a 300 KB file leaves len
                    // at 307,200 and passes.
                    if (len >= buf.length) throw new Exception("文件太大，最多 1MB");
                    // The decoded text goes to RuleStore.importFrom, whose returned count is
                    // shown; the watcher is resynced before the redraw so imported rules take
                    // effect.
                    int count = RuleStore.importFrom(this, new String(buf, 0, len, StandardCharsets.UTF_8));
                    WatchService.sync(this);
                    renderList();
                    Toast.makeText(this, "导入 " + count + " 条规则", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Failures use a dialog instead of a toast so longer messages stay readable;
                    // String.valueOf turns a null message into the text "null".
                    new AlertDialog.Builder(this)
                            .setTitle("导入失败")
                            .setMessage(String.valueOf(e.getMessage()))
                            .setPositiveButton("知道了", null)
                            .show();
                }
            });

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.app_name);

        listContainer = findViewById(R.id.listContainer);
        emptyTip = findViewById(R.id.emptyTip);
        permCard = findViewById(R.id.permCard);
        tvPerm = findViewById(R.id.tvPerm);

        // Returning from the permission screen triggers onResume, which redraws this card.
        permCard.setOnClickListener(v -> startActivity(new Intent(this, PermissionsActivity.class)));

        FloatingActionButton fab = findViewById(R.id.fab);
        // Opens the editor without a "rid" extra, unlike the row's edit button, which passes the
        // rule id.
        fab.setOnClickListener(v -> startActivity(new Intent(this, EditRuleActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // List and permission card are redrawn first, then the watcher is resynced against the
        // current store.
        renderList();
        renderPerm();
        WatchService.sync(this);
    }

    // ---------- 右上角菜单 ----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1–8 must match the cases in onOptionsItemSelected; the third argument sets the
        // display order.
        menu.add(0, 1, 0, "权限");
        menu.add(0, 2, 1, "添加示例规则");
        menu.add(0, 3, 2, "查看日志");
        menu.add(0, 4, 3, "清除日志");
        menu.add(0, 5, 4, "关于");
        menu.add(0, 6, 5, "运行记录");
        menu.add(0, 7, 6, "导出规则");
        menu.add(0, 8, 7, "导入规则");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem it) {
        switch (it.getItemId()) {
            case 1: startActivity(new Intent(this, PermissionsActivity.class)); return true;
            case 2: addDemoRule(); return true;
            case 3: showLog(); return true;
            case 4: clearLog(); return true;
            case 5: showAbout(); return true;
            case 6: showRuns(); return true;
            case 7: exportRules(); return true;
            case 8: importRules(); return true;
        }
        // Ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(it);
    }

    /** 加一条带「否则」分支的演示规则 */
    private void addDemoRule() {
        // 不重复加
        for (Model.Rule r : RuleStore.load(this)) {
            // Duplicates are detected by exact name only, so a renamed demo rule lets another one
            // be added.
            if ("演示：回家静音".equals(r.name)) {
                Toast.makeText(this, "示例已经加过了", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Builds a rule fired by any Wi-Fi state change whose root if-node checks the connected
        // SSID and sets the ringer to silent when it matches and to normal otherwise.
        Model.Rule r = new Model.Rule();
        r.name = "演示：回家静音";
        r.trigger.type = "wifi_state";
        // JSONObject.put declares a checked JSONException; it is swallowed, which would leave the
        // parameter unset.
        try { r.trigger.params.put("watch", "any"); } catch (Exception ignore) {}
        Model.Cond c = new Model.Cond();
        c.type = "wifi_connected";
        try {
            c.params.put("ssid", "Home-5G");
            c.params.put("matchAny", true);
        } catch (Exception ignore) {}
        Model.Node root = new Model.Node();
        root.type = "if";
        root.condition = c;
        root.then.add(action("ringer_mode", "mode", "silent"));
        root.otherwise.add(action("ringer_mode", "mode", "normal"));
        r.tree = root;
        // Saved first, then the watcher resynced, then the screen redrawn, so the new rule is
        // watched right away.
        RuleStore.upsert(this, r);
        WatchService.sync(this);
        renderList();
        renderPerm();
        Toast.makeText(this, "示例已添加，切换 Wi-Fi 就能看到效果", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a leaf action node whose params hold a single key/value pair.
     */
    private Model.Node action(String type, String key, String val) {
        Model.Node n = new Model.Node();
        n.type = "action";
        n.action = type;
        try {
            org.json.JSONObject p = new org.json.JSONObject();
            p.put(key, val);
            n.params = p;
        } catch (Exception ignore) {}
        return n;
    }

    /** 只展示日志末尾这么多行，末尾就是最新的 */
    private static final int LOG_TAIL_LINES = 100;

    private void showLog() {
        String text = Logx.read(this);
        String[] all = text.isEmpty() ? new String[0] : text.split("\n");
        int from = Math.max(0, all.length - LOG_TAIL_LINES);
        StringBuilder tail = new StringBuilder();
        for (int i = from; i < all.length; i++) tail.append(all[i]).append("\n");

        TextView tv = new TextView(this);
        tv.setPadding(48, 32, 48, 32);
        tv.setTextSize(11);
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        // Lets the TextView scroll inside the dialog when the tail is taller than the screen.
        tv.setMovementMethod(new android.text.method.ScrollingMovementMethod());
        tv.setText(tail.length() == 0 ? "(暂无日志)" : tail.toString());
        // The dialog's clear button goes through clearLog, so deleting still asks for
        // confirmation.
        new AlertDialog.Builder(this)
                .setTitle("运行日志")
                .setView(tv)
                .setPositiveButton("关闭", null)
                .setNegativeButton("清除", (d, w) -> clearLog())
                .show();
    }

    /** 先问一声再删，连同旧日志一起删 */
    private void clearLog() {
        // Only the size of rt.log decides whether there is anything to clear, although confirming
        // also deletes rt.old.log.
        java.io.File f = new java.io.File(getFilesDir(), "rt.log");
        // The KB figure uses integer division, so 5,000 bytes shows as 4 KB and anything under
        // 1,024 bytes shows as 0 KB.
        long size = f.exists() ? f.length() : 0;
        if (size <= 0) {
            Toast.makeText(this, "没有日志可清除", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("清除日志")
                .setMessage("共 " + (size / 1024) + " KB，确定删除？")
                .setPositiveButton("删除", (d, w) -> {
                    // Results of both deletes are ignored; the toast appears either way.
                    new java.io.File(getFilesDir(), "rt.old.log").delete();
                    f.delete();
                    Toast.makeText(this, "已清除", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ---------- 导出 / 导入 ----------

    private void exportRules() {
        // An empty store never opens the picker.
        if (RuleStore.load(this).isEmpty()) {
            Toast.makeText(this, "还没有规则可以导出", Toast.LENGTH_SHORT).show();
            return;
        }
        // Suggested file name with minute resolution in the pattern yyyyMMdd-HHmm; the user can
        // change it in the picker.
        String name = "ruletree-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA)
                .format(new java.util.Date()) + ".json";
        // CREATE_DOCUMENT lets the user choose the location; the chosen URI arrives in
        // exportLauncher's callback.
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/json");
        i.putExtra(Intent.EXTRA_TITLE, name);
        try {
            // launch throws when no app handles the intent; the exception is caught and shown.
            exportLauncher.launch(i);
        } catch (Exception e) {
            Toast.makeText(this, "这台机器没有文件选择器：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void importRules() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any MIME type so JSON files stored under another type can still be picked; the
        // content itself is checked by RuleStore.importFrom.
        i.setType("*/*");
        try {
            importLauncher.launch(i);
        } catch (Exception e) {
            Toast.makeText(this, "这台机器没有文件选择器：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ---------- 调顺序 ----------

    private void showRuleMenu(Model.Rule r) {
        // The index of each item is the 'which' value handled by the switch below, 0 through 4.
        String[] items = {"上移", "下移", "复制一条", "设置分组", "删除"};
        new AlertDialog.Builder(this)
                .setTitle(r.name)
                .setItems(items, (d, which) -> {
                    switch (which) {
                        case 0: case 1:
                            // A delta of -1 moves the rule up and +1 moves it down; a false result
                            // only shows a toast, and the list is redrawn in both cases.
                            if (!RuleStore.move(this, r.id, which == 0 ? -1 : 1)) {
                                Toast.makeText(this, "到头了，或者同组里没有别的规则",
                                        Toast.LENGTH_SHORT).show();
                            }
                            renderList();
                            break;
                        case 2:
                            // duplicate returns null on failure; the watcher is resynced so a new
                            // copy is watched like the original.
                            Model.Rule dup = RuleStore.duplicate(this, r.id);
                            WatchService.sync(this);
                            renderList();
                            Toast.makeText(this, dup != null ? "已复制" : "复制失败",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            askGroup(r);
                            break;
                        case 4:
                            new AlertDialog.Builder(this)
                                    .setTitle("删除规则")
                                    .setMessage("确定删除「" + r.name + "」？")
                                    .setPositiveButton("删除", (d2, w) -> {
                                        // Removal happens only after this second confirmation
                                        // dialog.
                                        RuleStore.remove(this, r.id);
                                        WatchService.sync(this);
                                        renderList();
                                    })
                                    .setNegativeButton("取消", null).show();
                            break;
                    }
                }).show();
    }

    private void askGroup(Model.Rule r) {
        EditText et = new EditText(this);
        et.setHint("比如「家」「公司」，留空就是不分组的");
        // A null group is shown as an empty field.
        et.setText(r.group == null ? "" : r.group);
        new AlertDialog.Builder(this)
                .setTitle("分组")
                .setMessage("同一分组的规则会排在一起，列表里带一个小标题。")
                .setView(et)
                .setPositiveButton("保存", (d, w) -> {
                    // The trimmed text is stored even when empty; groupOf treats empty and null
                    // alike as ungrouped.
                    r.group = et.getText().toString().trim();
                    RuleStore.upsert(this, r);
                    renderList();
                })
                .setNegativeButton("取消", null).show();
    }

    // ---------- 运行记录 ----------

    private void showRuns() {
        // Each rule's line comes from RunLog.describe for its id, in store order.
        List<Model.Rule> all = RuleStore.load(this);
        if (all.isEmpty()) {
            Toast.makeText(this, "还没有规则", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Model.Rule r : all) {
            sb.append("· ").append(r.name).append("\n")
              .append("   ").append(RunLog.describe(this, r.id)).append("\n\n");
        }
        new AlertDialog.Builder(this)
                .setTitle("运行记录")
                .setMessage(sb.toString().trim())
                .setPositiveButton("关闭", null)
                .setNegativeButton("清除记录", (d, w) -> {
                    // After clearing, the list is redrawn so each row's last-run line updates too.
                    RunLog.clear(this);
                    renderList();
                    Toast.makeText(this, "已清除运行记录", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void showAbout() {
        String msg = "把「如果……则……否则……」做成可复用的规则。"
                + "触发器和动作分开，条件成立走一边，不成立走另一边。\n\n"
                + "· 规则存成 JSON 树，支持任意层级嵌套\n"
                + "· 触发器：Wi-Fi、电源、蓝牙、收到通知、每天定时、手动\n"
                + "· 条件：Wi-Fi、充电、电量、时间段、星期、屏幕与锁屏、"
                + "免打扰、铃声模式、深色模式、蓝牙、耳机、当前应用是；"
                + "都能取反，也能组合成「并且 / 或者」\n"
                + "· 动作：铃声与各路音量、免打扰、媒体键、手电筒、打开网址、"
                + "复制、朗读、HTTP 请求、打开应用、发通知、等待、确认、等解锁、停止，"
                + "无障碍那组（返回/主屏/锁屏/点击/滑动/截屏/录手势），"
                + "以及要走 root 的系统开关（飞行模式、移动数据、Wi-Fi、蓝牙、亮度等）\n\n"
                + "作者  Example Dev · B站 @example_dev\n"
                + "仓库  git.example/example-dev/RuleTree\n\n"
                + "版本  " + versionName();
        new AlertDialog.Builder(this)
                .setTitle("关于")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Falls back to "0.1" when the package info cannot be read.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0.1";
        }
    }

    private void renderList() {
        // Rebuilds every view from a fresh load, so it can be called after any change to the
        // store.
        listContainer.removeAllViews();
        List<Model.Rule> rules = RuleStore.load(this);
        emptyTip.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
        // 同组的排一起；组内保持原有顺序（sort 是稳定的）
        List<Model.Rule> sorted = new java.util.ArrayList<>(rules);
        // Collections.sort is stable, so rules in one group keep their store order, which is the
        // order that move changes. compareTo compares UTF-16 code units, so the "~" key sorts
        // after group names starting with ASCII letters or digits but before names starting with
        // CJK characters.
        java.util.Collections.sort(sorted, (a, b) -> groupOf(a).compareTo(groupOf(b)));
        LayoutInflater inflater = LayoutInflater.from(this);
        String lastGroup = null;
        for (Model.Rule r : sorted) {
            String g = groupOf(r);
            // Since the list is sorted by key, each group gets exactly one header; lastGroup
            // starts as null, so the first row always gets one.
            if (!g.equals(lastGroup)) { addGroupHeader(g); lastGroup = g; }
            View row = inflater.inflate(R.layout.item_rule, listContainer, false);
            TextView tvName = row.findViewById(R.id.tvName);
            TextView tvTrigger = row.findViewById(R.id.tvTrigger);
            TextView tvCond = row.findViewById(R.id.tvCond);
            TextView tvThen = row.findViewById(R.id.tvThen);
            TextView tvLast = row.findViewById(R.id.tvLast);
            com.google.android.material.materialswitch.MaterialSwitch sw = row.findViewById(R.id.swEnabled);

            tvName.setText(r.name);
            tvTrigger.setText("触发：" + r.trigger.describe());

            // A root counts as an if-node only when it also has a condition; otherwise its
            // children are summarized instead.
            boolean isIf = "if".equals(r.tree.type) && r.tree.condition != null;
            tvCond.setVisibility(isIf ? View.VISIBLE : View.GONE);
            if (isIf) tvCond.setText("条件：" + r.tree.condition.describe());

            // if 根：摘要里带上否则；其他根直接列出子节点
            List<Model.Node> branch = isIf ? r.tree.then : r.tree.children;
            // With two then-actions A and B and an empty otherwise list, the text is "则：A、B"; a
            // non-empty otherwise list adds its own summary after it.
            tvThen.setText(isIf
                    ? "则：" + summarize(branch)
                    + (r.tree.otherwise.isEmpty() ? "" : "　否则：" + summarize(r.tree.otherwise))
                    : "做：" + summarize(branch));

            // 最近一次运行失败或异常时标红
            String s = RunLog.describe(this, r.id);
            // The red colour is picked by substring match on the description text, not by a status
            // field.
            tvLast.setText(s);
            tvLast.setTextColor(ContextCompat.getColor(this,
                    s.contains("失败") || s.contains("异常")
                            ? R.color.perm_missing : R.color.perm_unknown));

            // The state is set before the listener is attached, so drawing the row does not
            // trigger a save.
            sw.setChecked(r.enabled);
            // Toggling writes the whole rule object captured at render time back to the store and
            // resyncs the watcher.
            sw.setOnCheckedChangeListener((b, on) -> {
                r.enabled = on;
                RuleStore.upsert(this, r);
                WatchService.sync(this);
            });
            row.findViewById(R.id.btnRun).setOnClickListener(v ->
                    TestRunner.ask(this, () -> r, fired -> true));
            row.findViewById(R.id.btnEdit).setOnClickListener(v -> {
                Intent i = new Intent(this, EditRuleActivity.class);
                // The "rid" extra tells the editor which stored rule to open.
                i.putExtra("rid", r.id);
                startActivity(i);
            });
            // 长按打开菜单：上下移、复制、改组、删
            row.setOnLongClickListener(v -> { showRuleMenu(r); return true; });
            listContainer.addView(row);
        }
    }

    /**
     * Null and blank groups share the key "~未分组"; addGroupHeader drops the tilde when showing it.
     */
    private String groupOf(Model.Rule r) {
        if (r.group == null) return "~未分组";
        String g = r.group.trim();
        return g.isEmpty() ? "~未分组" : g;
    }

    private void addGroupHeader(String g) {
        TextView h = new TextView(this);
        String name = "~未分组".equals(g) ? "未分组" : g;
        // countIn loads the store again and counts rules with the same key, so three rules in one
        // group show as that name followed by "（3）".
        h.setText(name + "（" + countIn(g) + "）");
        h.setTextSize(12);
        h.setTextColor(ContextCompat.getColor(this, R.color.perm_unknown));
        h.setPadding(8, 14, 8, 6);
        listContainer.addView(h);
    }

    private int countIn(String g) {
        int n = 0;
        for (Model.Rule r : RuleStore.load(this)) if (groupOf(r).equals(g)) n++;
        return n;
    }

    private String summarize(List<Model.Node> n) {
        // A null or empty list shows a placeholder; otherwise each node's describe text is joined
        // with "、".
        if (n == null || n.isEmpty()) return "（空）";
        List<String> parts = new java.util.ArrayList<>();
        for (Model.Node x : n) parts.add(x.describe());
        return String.join("、", parts);
    }

    private void renderPerm() {
        boolean loc = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not granted.
        boolean dnd = nm != null && nm.isNotificationPolicyAccessGranted();
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        boolean notif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        List<String> miss = new java.util.ArrayList<>();
        if (!loc)   miss.add("定位");
        if (!dnd)   miss.add("勿扰访问");
        if (!notif) miss.add("通知");
        if (miss.isEmpty()) {
            tvPerm.setText("都齐了");
            tvPerm.setTextColor(ContextCompat.getColor(this, R.color.perm_ok));
        } else {
            // When location and notification are missing, this shows "还差 2 项：定位、通知", with names in
            // check order.
            tvPerm.setText("还差 " + miss.size() + " 项：" + String.join("、", miss));
            tvPerm.setTextColor(ContextCompat.getColor(this, R.color.perm_missing));
        }
    }
}
