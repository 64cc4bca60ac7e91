/*
 * Keeps the rule list in one JSON file in the app's files directory, shaped as a version number
 * plus a "rules" array. Every public operation loads the whole list through load, changes it in
 * memory and writes it all back through save, so each call is a full read-modify-write with
 * nothing cached between calls. Writes go to a temporary file that is synced and renamed over the
 * target, after the previous non-empty file is copied to the backup name. Read and write failures
 * are logged and swallowed, so callers get an empty list or an unchanged file rather than an
 * exception.
 */
package com.pelnoren.ruletree;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规则文件 rules.json。
 *  - 原子写入：先写 .tmp，fsync，再 rename；覆盖前把旧文件备份为 .bak
 *  - 读取：找不到或解析不了就试 .bak；都不行返回空并记日志（不崩）
 *  - 版本号 version；不相识的版本做迁移（当前只有 v1）
 */
public class RuleStore {
    /**
     * Version written into every saved file; load sends any other value through migrate.
     */
    public static final int VERSION = 1;
    private static final String FILE = "rules.json";
    private static final String BAK = "rules.bak.json";

    public static List<Model.Rule> load(Context ctx) {
        List<Model.Rule> list = new ArrayList<>();
        File f = file(ctx), bak = new File(ctx.getFilesDir(), BAK);
        // The backup is read when the main file is absent or cannot be parsed; when neither can be
        // read, the catch below yields an empty list.
        if (!f.exists()) f = bak;
        if (!f.exists()) return list;
        try {
            String txt = read(f);
            JSONObject root;
            // 主文件坏了改读备份；按空处理的话，下次保存会把坏文件盖到备份上，只剩新规则
            try { root = new JSONObject(txt); }
            catch (Exception bad) {
                if (f == bak || !bak.exists()) throw bad;
                Logx.i(ctx, "规则读取失败，改读备份: " + bad);
                root = new JSONObject(read(bak));
            }
            // A file with no version field counts as version 1.
            int ver = root.optInt("version", 1);
            if (ver != VERSION) root = migrate(ctx, root, ver);
            JSONArray arr = root.optJSONArray("rules");
            if (arr != null) for (int i = 0; i < arr.length(); i++)
                list.add(Model.Rule.fromJson(arr.optJSONObject(i)));
        } catch (Exception e) {
            Logx.i(ctx, "规则读取失败，已按空处理: " + e);
        }
        return list;
    }

    public static void save(Context ctx, List<Model.Rule> list) {
        try {
            JSONObject root = new JSONObject();
            root.put("version", VERSION);
            JSONArray arr = new JSONArray();
            for (Model.Rule r : list) arr.put(r.toJson());
            root.put("rules", arr);
            atomicWrite(file(ctx), root.toString(2));
        } catch (Exception e) {
            Logx.i(ctx, "规则保存失败: " + e);
        }
    }

    /**
     * Replaces the first rule whose id matches, keeping its position; otherwise the rule is
     * appended at the end.
     */
    public static void upsert(Context ctx, Model.Rule rule) {
        List<Model.Rule> list = load(ctx);
        boolean found = false;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id.equals(rule.id)) { list.set(i, rule); found = true; break; }
        if (!found) list.add(rule);
        save(ctx, list);
    }

    public static void remove(Context ctx, String id) {
        List<Model.Rule> list = load(ctx);
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id.equals(id)) { list.remove(i); break; }
        save(ctx, list);
    }

    /**
     * Reloads the file on every call and returns null when no id matches.
     */
    public static Model.Rule find(Context ctx, String id) {
        for (Model.Rule r : load(ctx)) if (r.id.equals(id)) return r;
        return null;
    }

    // ---------- 内部 ----------
    private static File file(Context ctx) { return new File(ctx.getFilesDir(), FILE); }

    private static String read(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void atomicWrite(File target, String txt) throws IOException {
        // Only an existing non-empty file is copied to the backup, so an empty file never
        // overwrites an earlier backup; a failed copy is ignored and the write goes on.
        if (target.exists() && target.length() > 0) {
            File bak = new File(target.getParentFile(), BAK);
            try { Files.copy(target.toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            catch (Exception ignored) {}
        }
        File tmp = new File(target.getParentFile(), FILE + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(txt.getBytes(StandardCharsets.UTF_8));
            // The descriptor is synced before the rename, so the bytes are on disk before they
            // appear under the real name.
            fos.getFD().sync();                       // 真正落盘
        }
        if (!tmp.renameTo(target)) {                  // rename 失败时退化为直写
            Files.write(target.toPath(), txt.getBytes(StandardCharsets.UTF_8));
            // After the direct write the temporary file is removed so a stale copy does not stay
            // behind.
            tmp.delete();
        }
    }

    /** 旧版本格式做升级。目前只有 v1，留结构。 */
    private static JSONObject migrate(Context ctx, JSONObject root, int ver) {
        // Returns the input unchanged after logging, so a file of another version is read with the
        // v1 layout.
        Logx.i(ctx, "规则格式从 v" + ver + " 迁移到 v" + VERSION);
        return root;
    }

    /** 原始 JSON 文本 */
    public static String rawJson(Context ctx) {
        File f = file(ctx);
        // Returns the stored text without parsing it; a missing or unreadable file gives "{}".
        if (!f.exists()) return "{}";
        try { return read(f); } catch (IOException e) { return "{}"; }
    }

    /** 复制规则，副本插在原规则后面 */
    public static Model.Rule duplicate(Context ctx, String ruleId) {
        List<Model.Rule> list = load(ctx);
        for (int i = 0; i < list.size(); i++) {
            Model.Rule r = list.get(i);
            if (!r.id.equals(ruleId)) continue;
            try {
                // The copy is built by serialising the original and parsing it back, then gets a
                // fresh random id, a suffixed name and the current time for both timestamps.
                Model.Rule copy = Model.Rule.fromJson(new JSONObject(r.toJson().toString()));
                copy.id = UUID.randomUUID().toString();
                copy.name = r.name + " 副本";
                copy.createdAt = copy.updatedAt = System.currentTimeMillis();
                // Inserted right after its source; the method returns here, so only the first rule
                // with that id is copied.
                list.add(i + 1, copy);
                save(ctx, list);
                return copy;
            } catch (Exception e) {
                Logx.i(ctx, "复制规则失败: " + e);
                return null;
            }
        }
        return null;
    }

    /** 分组内移动顺序（step=-1 上移，+1 下移）。只在同组内换位 */
    public static boolean move(Context ctx, String ruleId, int step) {
        List<Model.Rule> list = load(ctx);
        int from = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(ruleId)) { from = i; break; }
        if (from < 0) return false;
        // A null group counts as the empty-string group, so ungrouped rules move among themselves.
        String g = list.get(from).group == null ? "" : list.get(from).group;
        int to = from + step;
        // Steps in the given direction past rules of other groups; e.g. with groups [A, B, A],
        // moving index 0 by +1 skips index 1 and swaps with index 2, leaving B where it was.
        while (to >= 0 && to < list.size()) {
            String g2 = list.get(to).group == null ? "" : list.get(to).group;
            if (g2.equals(g)) break;
            to += step;
        }
        // No same-group rule in that direction means the rule is already at the edge of its group;
        // nothing is saved and false is returned.
        if (to < 0 || to >= list.size()) return false;
        Collections.swap(list, from, to);
        save(ctx, list);
        return true;
    }

    /** 从外部 JSON 文本导入规则：只追加，id 冲突就换新 id。返回导入条数 */
    public static int importFrom(Context ctx, String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.optJSONArray("rules");
        if (arr == null) throw new Exception("这不是规则文件：缺少 rules 数组");
        // A single import is capped at 500 entries before anything is loaded or changed.
        if (arr.length() > 500) throw new Exception("一次最多导入 500 条");
        List<Model.Rule> mine = load(ctx);
        Set<String> ids = new HashSet<>();
        for (Model.Rule r : mine) ids.add(r.id);
        int added = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            // Entries without an object-valued "tree" field, or that fail to parse, are skipped
            // one by one instead of aborting the import.
            if (j == null || j.optJSONObject("tree") == null) continue;
            Model.Rule r;
            try { r = Model.Rule.fromJson(j); } catch (Exception e) { continue; }
            // A missing, empty or already-used id is replaced with a random one; adding every id
            // to the set also catches duplicates inside the imported text itself.
            if (r.id == null || r.id.isEmpty() || ids.contains(r.id)) r.id = UUID.randomUUID().toString();
            ids.add(r.id);
            if (r.name == null || r.name.trim().isEmpty()) r.name = "导入的规则";
            mine.add(r);
            added++;
        }
        // When no entry was accepted nothing is saved, so the stored file stays as it was and the
        // caller gets an exception.
        if (added == 0) throw new Exception("文件里没有可识别的规则");
        save(ctx, mine);
        return added;
    }
}
