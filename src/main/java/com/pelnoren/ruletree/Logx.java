/*
 * Appends timestamped lines to rt.log in the app's files folder and to logcat. When rt.log grows
 * past MAX_BYTES it is renamed to rt.old.log, replacing the older one, so at most two files are
 * kept. read returns the older file first, then the current one. Engine threads, receivers and the
 * UI all log, so every file access goes through one lock.
 */
package com.pelnoren.ruletree;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 日志：rt.log，超过大小就转成 rt.old.log。 */
public class Logx {
    private static final String TAG = "RuleTree";
    private static final String FILE = "rt.log";
    private static final String OLD = "rt.old.log";
    /** rt.log 超过这么大就轮换 */
    static final long MAX_BYTES = 256 * 1024;
    private static final Object LOCK = new Object();

    public static void i(Context ctx, String msg) {
        Log.i(TAG, msg);
        if (ctx == null) return;
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date())
                + " " + msg + "\n";
        synchronized (LOCK) {
            try {
                File dir = ctx.getFilesDir();
                File f = new File(dir, FILE);
                if (f.length() > MAX_BYTES) {
                    File old = new File(dir, OLD);
                    old.delete();
                    f.renameTo(old);
                }
                try (FileOutputStream fos = new FileOutputStream(f, true)) {
                    fos.write(line.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.w(TAG, "写日志失败: " + e);
            }
        }
    }

    /** 全部日志文字，旧文件在前；没有日志返回 "" */
    public static String read(Context ctx) {
        synchronized (LOCK) {
            StringBuilder sb = new StringBuilder();
            for (String name : new String[]{OLD, FILE}) {
                File f = new File(ctx.getFilesDir(), name);
                if (!f.exists()) continue;
                try {
                    sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.w(TAG, "读日志失败: " + e);
                }
            }
            return sb.toString();
        }
    }
}
