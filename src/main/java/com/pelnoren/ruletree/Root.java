/*
 * Runs one shell command as root through "su -c", waits at most TIMEOUT_SEC seconds, and logs the
 * command, its exit code and its output. ok is true for exit code 0 alone; a missing su, a timeout
 * or any exception gives ok false instead of a throw.
 */
package com.pelnoren.ruletree;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** 用 su 跑命令，超时 15 秒，输出进日志。 */
public class Root {
    private static final int TIMEOUT_SEC = 15;

    /** 一次执行的结果 */
    public static class Result {
        public final boolean ok;
        Result(boolean ok) { this.ok = ok; }
    }

    public static Result run(Context ctx, String cmd) {
        Logx.i(ctx, "root 执行: " + cmd);
        Process p = null;
        try {
            p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            final InputStream is = p.getInputStream();
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Output is drained on its own thread so a chatty command cannot block on a full pipe.
            Thread reader = new Thread(() -> {
                byte[] b = new byte[4096];
                int n;
                try { while ((n = is.read(b)) > 0) synchronized (buf) { buf.write(b, 0, n); } }
                catch (Exception ignored) {}
            });
            reader.start();
            if (!p.waitFor(TIMEOUT_SEC, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                Logx.i(ctx, "root 命令超时（" + TIMEOUT_SEC + " 秒），已结束: " + cmd);
                return new Result(false);
            }
            reader.join(1000);
            String out;
            synchronized (buf) { out = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim(); }
            int code = p.exitValue();
            Logx.i(ctx, "root 退出码 " + code + (out.isEmpty() ? "" : "，输出: " + out));
            return new Result(code == 0);
        } catch (Exception e) {
            if (p != null) p.destroyForcibly();
            Logx.i(ctx, "root 执行失败（没有 su？）: " + e);
            return new Result(false);
        }
    }
}
