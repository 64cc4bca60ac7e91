/*
 * Drives Engine through its entry points and checks the outcome in RunLog records, the Logx text
 * and the clipboard. Synchronous, async and confirm runs show three things: a failed step is
 * recorded but later steps still run, stop skips the rest of its own branch, and a declined
 * confirm cancels the rest of the run. The fire methods are checked for matching on trigger type,
 * watch value, the enabled flag, device address, package and keyword. Fired rules run in the
 * background, so tests wait with awaitRun or a short sleep before asserting that a rule did not
 * run.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 引擎：入口、树的语义、触发匹配。 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void runRecordsSuccessAndFailedSteps() {
        // A single copy step, so a clean run must record ok with an empty note.
        Model.Rule ok = rule("好", "manual", obj(), seq(act("copy_text", "text", "a")));
        Engine.run(ctx(), ok);
        RunLog.Rec r = RunLog.last(ctx(), ok.id);
        assertTrue(r.ok);
        assertEquals("", r.note);

        // The unknown action and the shell step with a blank command are expected to fail while
        // the copy between them still runs. So the note counts two failed steps and the clipboard
        // ends as "b".
        Model.Rule bad = rule("坏", "manual", obj(), seq(act("nope"), act("copy_text", "text", "b"), act("shell", "cmd", " ")));
        Engine.run(ctx(), bad);
        r = RunLog.last(ctx(), bad.id);
        assertFalse(r.ok);
        assertTrue(r.note, r.note.contains("2 步失败"));
        assertEquals("b", clip());
        assertTrue(RunLog.describe(ctx(), bad.id).contains("失败"));
    }

    @Test
    public void runAsyncReturnsAndRunsOnAnotherThread() throws Exception {
        // The 300 ms delay leads the steps, so a call that blocked until the end could not return
        // within the 250 ms checked below.
        Model.Rule r = rule("异步", "manual", obj(), seq(act("delay", "ms", 300), act("copy_text", "text", "后台")));
        long t0 = System.currentTimeMillis();
        Engine.runAsync(ctx(), r);
        assertTrue(System.currentTimeMillis() - t0 < 250);
        assertTrue(awaitRun(r.id).ok);
        assertEquals("后台", clip());
    }

    @Test
    public void ifElseRepeatAndStop() {
        Model.Node ifNode = new Model.Node();
        ifNode.type = "if";
        ifNode.condition = new Model.Cond();
        // A negated Cond with no type; the assertions expect it to come out false, which sends
        // control into otherwise.
        ifNode.condition.negate = true;
        ifNode.then.add(act("copy_text", "text", "then"));
        ifNode.otherwise.add(act("copy_text", "text", "else"));
        // The later checks show stop skips the rest of this branch only: the repeat after the if
        // still runs three times and the run stays ok.
        ifNode.otherwise.add(act("stop"));
        ifNode.otherwise.add(act("copy_text", "text", "stopped"));
        Model.Node rep = new Model.Node();
        rep.type = "repeat";
        rep.times = 3;
        rep.children.add(act("copy_text", "text", "repeat"));
        Model.Rule r = rule("树", "manual", obj(), seq(ifNode, rep));
        Engine.run(ctx(), r);
        String log = Logx.read(ctx());
        assertTrue(RunLog.last(ctx(), r.id).ok);
        assertTrue(log.contains("复制到剪贴板：else"));
        assertFalse(log.contains("复制到剪贴板：then"));
        assertFalse(log.contains("复制到剪贴板：stopped"));
        // Splitting with limit -1 keeps trailing empty pieces, so three matches give four pieces
        // and the count is pieces minus one.
        assertEquals(3, log.split("动作「复制到剪贴板：repeat」完成", -1).length - 1);
        assertEquals("repeat", clip());
    }

    @Test
    public void declinedConfirmCancelsTheRestAndConfirmedGoesOn() throws Exception {
        Model.Rule r = rule("确认", "manual", obj(),
                seq(act("confirm", "text", "真的吗", "sec", 10), act("copy_text", "text", "确认后")));
        // Presses the second button, the decline, so the copy after confirm must not run and the
        // note mentions cancelling.
        answer(r, 1);
        RunLog.Rec rec = RunLog.last(ctx(), r.id);
        assertFalse(rec.ok);
        assertTrue(rec.note.contains("取消"));
        // Nothing may reach the clipboard, because the declined confirm cancels the remaining
        // step.
        assertNull(clip());

        answer(r, 0);
        assertTrue(RunLog.last(ctx(), r.id).ok);
        assertEquals("确认后", clip());
    }

    /** 后台跑规则，等确认通知出来后点第 which 个按钮（0 执行，1 算了） */
    private void answer(Model.Rule r, int which) throws Exception {
        // Clearing first means RunLog.last afterwards can only come from this run.
        RunLog.clear(ctx());
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // Engine.run waits on the confirm answer, so it runs on its own thread while this thread
        // polls for the notification.
        Thread t = new Thread(() -> Engine.run(ctx(), r));
        t.start();
        Notification n = null;
        // Polls up to 200 times at 20 ms, about four seconds, keeping the last posted notification
        // that carries action buttons.
        for (int i = 0; i < 200 && n == null; i++) {
            Thread.sleep(20);
            for (Notification x : shadowOf(nm).getAllNotifications()) if (x.actions != null) n = x;
        }
        assertEquals("执行", n.actions[0].title.toString());
        assertEquals("算了", n.actions[1].title.toString());
        // Sending the button's PendingIntent and then idling the main looper delivers the answer.
        // The join then waits up to 5 s for the engine thread to finish.
        n.actions[which].actionIntent.send();
        idle();
        t.join(5000);
    }

    @Test
    public void fireMatchesTypeWatchAndEnabled() throws Exception {
        // One fire of wifi_state/connected must run only the "any" and "connected" wifi rules. The
        // power rule, the disconnected rule and the disabled rule must all stay silent.
        Model.Rule any = rule("任意", "wifi_state", obj("watch", "any"), seq());
        Model.Rule on = rule("连上", "wifi_state", obj("watch", "connected"), seq());
        Model.Rule off = rule("断开", "wifi_state", obj("watch", "disconnected"), seq());
        Model.Rule other = rule("电源", "power_state", obj("watch", "connected"), seq());
        Model.Rule disabled = rule("停用", "wifi_state", obj("watch", "connected"), seq());
        disabled.enabled = false;
        // The disabled flag is saved to the store, because fire matches against stored rules.
        RuleStore.upsert(ctx(), disabled);
        Engine.fire(ctx(), "wifi_state", "connected");
        awaitRun(any.id);
        awaitRun(on.id);
        // These are checked only after both matching rules have finished, giving the background
        // dispatch time to act.
        assertNull(RunLog.last(ctx(), off.id));
        assertNull(RunLog.last(ctx(), other.id));
        assertNull(RunLog.last(ctx(), disabled.id));
    }

    @Test
    public void fireBluetoothMatchesDevice() throws Exception {
        Model.Rule device = rule("耳机", "bluetooth_state", obj("watch", "connected", "mac", "AA:BB:CC:DD:EE:FF"), seq());
        Model.Rule anyDevice = rule("任意设备", "bluetooth_state", obj("watch", "any"), seq());
        // With no address, only the rule watching any device runs; the rule bound to a MAC does
        // not.
        Engine.fireBluetooth(ctx(), "connected", null);
        awaitRun(anyDevice.id);
        assertNull(RunLog.last(ctx(), device.id));
        // A disconnect for the matching address must not start a rule that watches connected.
        Engine.fireBluetooth(ctx(), "disconnected", "aa:bb:cc:dd:ee:ff");
        Thread.sleep(200);
        assertNull(RunLog.last(ctx(), device.id));
        // The lower-case address matches the upper-case MAC stored in the rule, so the comparison
        // ignores case.
        Engine.fireBluetooth(ctx(), "connected", "aa:bb:cc:dd:ee:ff");
        awaitRun(device.id);
    }

    @Test
    public void fireNotificationMatchesPackageAndKeyword() throws Exception {
        // The first notification has the keyword only in its title and comes from another package,
        // so only the rule with no filters runs.
        Model.Rule r = rule("快递", "notification", obj("pkg", "com.example.shop", "keyword", "快递"), seq());
        Model.Rule anyApp = rule("任意", "notification", obj(), seq());
        Engine.fireNotification(ctx(), "com.example.other", "你的快递", "");
        awaitRun(anyApp.id);
        // Right package, but neither title nor text contains the keyword, so the filtered rule
        // stays idle.
        Engine.fireNotification(ctx(), "com.example.shop", "订单", "已发货");
        Thread.sleep(200);
        assertNull(RunLog.last(ctx(), r.id));
        // The keyword appears in the text, which is enough to match.
        Engine.fireNotification(ctx(), "com.example.shop", "订单", "快递到了");
        awaitRun(r.id);
    }

    @Test
    public void fireAppForegroundMatchesPackage() throws Exception {
        Model.Rule r = rule("地图", "app_foreground", obj("pkg", "com.example.map"), seq());
        // A different package in front must not start the rule; only the exact package does.
        Engine.fire(ctx(), "app_foreground", "com.example.chat");
        Thread.sleep(200);
        assertNull(RunLog.last(ctx(), r.id));
        Engine.fire(ctx(), "app_foreground", "com.example.map");
        awaitRun(r.id);
    }
}
