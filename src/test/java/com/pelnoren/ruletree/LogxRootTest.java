/*
 * Checks that Logx moves rt.log to rt.old.log once the current file passes MAX_BYTES, and that
 * read returns the older file's lines first. Also checks that Root.run is ok only for exit code 0
 * and logs the code with the output.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 日志的轮换和读取；root 命令的成功和失败。 */
@RunWith(RobolectricTestRunner.class)
public class LogxRootTest {

    @Test
    public void logRotatesAndReadsOlderFirst() {
        assertEquals("", Logx.read(ctx()));
        char[] fill = new char[1000];
        java.util.Arrays.fill(fill, 'x');
        Logx.i(ctx(), "最早");
        while (new File(ctx().getFilesDir(), "rt.log").length() <= Logx.MAX_BYTES) Logx.i(ctx(), new String(fill));
        Logx.i(ctx(), "轮换后");
        File old = new File(ctx().getFilesDir(), "rt.old.log");
        assertTrue(old.exists());
        // After rotation the current file holds only the single short line written since.
        assertTrue(new File(ctx().getFilesDir(), "rt.log").length() < 100);
        String all = Logx.read(ctx());
        assertTrue(all.indexOf("最早") < all.indexOf("轮换后"));
        assertTrue(all.trim().endsWith("轮换后"));
        Logx.i(ctx(), "再来");
        while (new File(ctx().getFilesDir(), "rt.log").length() <= Logx.MAX_BYTES) Logx.i(ctx(), new String(fill));
        Logx.i(ctx(), "第二次");
        // A second rotation replaces rt.old.log, so the first line is gone and only one older file
        // is kept.
        assertFalse(Logx.read(ctx()).contains("最早"));
    }

    @Test
    public void rootOkOnlyForExitZero() {
        Root.Result ok = Root.run(ctx(), "echo 你好");
        assertTrue(ok.ok);
        assertTrue(Logx.read(ctx()).contains("root 退出码 0，输出: 你好"));
        // Output written to stderr is still captured, and exit code 3 makes the result not ok.
        Root.Result bad = Root.run(ctx(), "echo 坏了 >&2; exit 3");
        assertFalse(bad.ok);
        assertTrue(Logx.read(ctx()).contains("root 退出码 3，输出: 坏了"));
        assertFalse(Root.run(ctx(), "no_such_command_here").ok);
        assertTrue(Actions.run(ctx(), "shell", obj("cmd", "true")));
    }
}
