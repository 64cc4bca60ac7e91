/*
 * Keeps only the latest run result of each rule in a separate JSON file keyed by rule id, so a new
 * record replaces the previous one for that rule. record reads the whole file, sets one entry and
 * writes it back through a temporary file that is synced and then renamed; last and describe read
 * it back for display. A missing or unparsable file is read as an empty object.
 */
package com.pelnoren.ruletree;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 规则的"上次运行"记录，跟 rules.json 分开存。格式：
 *   { "<ruleId>": { "ts": 毫秒, "ok": true, "ms": 耗时, "note": "..." } }
 */
public class RunLog {
    private static final String FILE = "runs.json";

    /**
     * One parsed entry; fields absent from the file come back as 0, false or an empty note.
     */
    public static class Rec {
        public long ts;
        public boolean ok;
        public long ms;
        public String note = "";
    }

    /**
     * Synchronized so two records made at once in this process do not both start from the same old
     * content and lose one entry; the timestamp is taken at write time, not passed in.
     */
    public static synchronized void record(Context ctx, String ruleId, boolean ok, long ms, String note) {
        try {
            JSONObject all = read(ctx);
            JSONObject r = new JSONObject();
            r.put("ts", System.currentTimeMillis());
            r.put("ok", ok);
            r.put("ms", ms);
            r.put("note", note == null ? "" : note);
            all.put(ruleId, r);
            write(ctx, all);
        } catch (Exception e) {
            Logx.i(ctx, "运行记录写入失败: " + e);
        }
    }

    public static Rec last(Context ctx, String ruleId) {
        try {
            JSONObject all = read(ctx);
            JSONObject r = all.optJSONObject(ruleId);
            if (r == null) return null;
            Rec rec = new Rec();
            rec.ts = r.optLong("ts");
            rec.ok = r.optBoolean("ok");
            rec.ms = r.optLong("ms");
            rec.note = r.optString("note", "");
            return rec;
        } catch (Exception e) { return null; }
    }

    /** 上次运行的一行描述 */
    public static String describe(Context ctx, String ruleId) {
        Rec r = last(ctx, ruleId);
        if (r == null) return "还没运行过";
        String when = new SimpleDateFormat("M-d HH:mm", Locale.CHINA).format(new Date(r.ts));
        // The middle part shows 成功 for a success; for a failure it shows the recorded note, or 失败
        // when the note is empty.
        return "上次 " + when + " · " + (r.ok ? "成功" : (r.note.isEmpty() ? "失败" : r.note)) + " · " + r.ms + "ms";
    }

    public static void clear(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        if (f.exists()) f.delete();
    }

    /**
     * Any read or parse error gives an empty object, which record then fills with its single entry
     * and writes back.
     */
    private static JSONObject read(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (!f.exists()) return new JSONObject();
            byte[] b = Files.readAllBytes(f.toPath());
            return new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (Exception e) { return new JSONObject(); }
    }

    private static void write(Context ctx, JSONObject obj) throws Exception {
        File target = new File(ctx.getFilesDir(), FILE);
        File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(obj.toString().getBytes(StandardCharsets.UTF_8));
            fos.getFD().sync();
        }
        // If the rename fails the content is written straight to the target and the temporary file
        // removed.
        if (!tmp.renameTo(target)) {
            Files.write(target.toPath(), obj.toString().getBytes(StandardCharsets.UTF_8));
            tmp.delete();
        }
    }
}
