/*
 * Plain JUnit checks of Model's JSON round trip and defaults, the summaries that describe builds
 * for nodes, conditions and triggers, and Capabilities.describeAction with and without params. The
 * round trip serialises the parsed rule again and compares strings, so any field that is lost or
 * changes shows up.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** 模型的 JSON 往返、各种人话描述，以及 Capabilities 的动作描述。 */
public class ModelTest {

    @Test
    public void ruleRoundTripsThroughJson() throws Exception {
        Model.Rule r = new Model.Rule();
        r.name = "往返";
        r.group = "家";
        r.trigger.type = "time_daily";
        r.trigger.params = obj("hhmm", "07:00", "days", "6,7");
        Model.Node root = new Model.Node();
        root.type = "if";
        Model.Cond g = cond("group");
        g.op = "any";
        g.negate = true;
        g.children.add(cond("battery_below", "pct", 15));
        root.condition = g;
        Model.Node rep = new Model.Node();
        rep.type = "repeat";
        rep.times = 4;
        rep.children.add(act("vibrate", "ms", 200));
        root.then.add(rep);
        root.otherwise.add(act("notify", "title", "好"));
        r.tree = root;
        // The whole rule is compared as a string after fromJson and a second toJson.
        String json = r.toJson().toString();
        Model.Rule back = Model.Rule.fromJson(new JSONObject(json));
        assertEquals(json, back.toJson().toString());
        assertEquals(4, back.tree.then.get(0).times);
        assertTrue(back.tree.condition.negate);

        Model.Node action = act("torch_on");
        action.children.add(act("torch_off"));
        // An action node does not write children even when some are set.
        assertFalse(action.toJson().has("children"));
        // An empty object falls back to a manual trigger and an action tree.
        Model.Rule empty = Model.Rule.fromJson(new JSONObject());
        assertEquals("manual", empty.trigger.type);
        assertEquals("action", empty.tree.type);
    }

    @Test
    public void nodeAndConditionDescriptions() {
        Model.Node n = new Model.Node();
        n.type = "if";
        n.condition = cond("charging");
        n.then.add(act("torch_on"));
        n.then.add(act("torch_off"));
        n.then.add(act("vibrate"));
        // Three then steps are summarised as the first step plus a count, and an empty otherwise
        // is spelled out as doing nothing.
        assertEquals("如果正在充电，则打开手电筒等 3 步，否则什么也不做", n.describe());
        n.type = "repeat";
        n.times = 3;
        // The node is reused: repeat and seq count children, which is still empty, so the three
        // then steps do not count.
        assertEquals("重复 3 次（0 步）", n.describe());
        n.type = "seq";
        assertEquals("按顺序执行 0 步", n.describe());

        Model.Cond leaf = cond("wifi_connected", "ssid", "Home");
        leaf.negate = true;
        // A negated leaf wraps its text in quote marks, while a negated group further down uses
        // parentheses.
        assertEquals("不满足「连着 Wi-Fi「Home」」", leaf.describe());
        Model.Cond g = cond("group");
        g.op = "any";
        g.children.add(cond("charging"));
        g.children.add(cond("dark_mode"));
        g.children.add(cond("dnd_on"));
        // Names the first two children, then gives the total count.
        assertEquals("任一满足：正在充电、深色模式开着 等 3 项", g.describe());
        g.negate = true;
        assertEquals("不满足（任一满足：正在充电、深色模式开着 等 3 项）", g.describe());
        assertEquals("组合条件（还空着）", cond("group").describe());
    }

    @Test
    public void triggerDescriptions() {
        Model.Trigger t = new Model.Trigger();
        // Each case is type, params JSON and expected text. A missing hhmm shows 07:00, days 1 to
        // 5 read as weekdays, a negative offset reads as before sunset, and an unknown type reads
        // as manual.
        String[][] cases = {
                {"time_daily", "{\"hhmm\":\"08:15\",\"days\":\"1,3,5\"}", "每周一、三、五 08:15"},
                {"time_daily", "{\"days\":\"1,2,3,4,5\"}", "工作日 07:00"},
                {"sun_event", "{\"event\":\"sunset\",\"offset\":-15}", "日落前 15 分钟"},
                {"bluetooth_state", "{\"watch\":\"connected\",\"label\":\"耳机\"}", "连上蓝牙设备时（耳机）"},
                {"notification", "{\"label\":\"淘宝\",\"keyword\":\"快递\"}", "收到「淘宝」的通知时，内容含「快递」"},
                {"app_foreground", "{\"pkg\":\"com.x\"}", "打开 com.x 时"},
                {"time_monthly", "{\"day\":5}", "每月 5 号 07:00"},
                {"whatever", "{}", "手动运行"},
        };
        for (String[] c : cases) {
            t.type = c[0];
            try { t.params = new JSONObject(c[1]); } catch (Exception e) { throw new RuntimeException(e); }
            assertEquals(c[2], t.describe());
        }
        // A days string with nothing valid, as with "x,9", reads as every day.
        assertEquals("每天", Model.Trigger.daysText("x,9"));
    }

    @Test
    public void describeActionFillsTemplates() throws Exception {
        // Null params fall back to defaults, giving 50% here.
        assertEquals("媒体音量设为 50%", Capabilities.describeAction("media_volume", null));
        assertEquals("Wi-Fi 关闭", Capabilities.describeAction("sys_wifi", obj("mode", "off")));
        assertEquals("铃声切到振动", Capabilities.describeAction("ringer_mode", obj("mode", "vibrate")));
        assertEquals("等到 连上 Wi-Fi，最多 60 秒", Capabilities.describeAction("wait_until", obj()));
        // Shell and resolution summaries are prefixed with a warning sign.
        assertEquals("⚠ 执行命令：ls", Capabilities.describeAction("shell", obj("cmd", "ls")));
        assertEquals("⚠ 分辨率设为 1080x2400", Capabilities.describeAction("sys_resolution", obj()));
        assertEquals("热点打开", Capabilities.describeAction("sys_hotspot", obj()));
        assertEquals("打开免打扰", Capabilities.describeAction("dnd_on", obj()));
        assertEquals("未知动作 fly", Capabilities.describeAction("fly", obj()));
    }

    @Test
    public void describeActionCustomActions() throws Exception {
        assertEquals("等待 3 秒", Capabilities.describeAction("delay", obj("sec", 3)));
        // 1500 ms shows as 2 seconds, while 250 ms stays in milliseconds.
        assertEquals("等待 2 秒", Capabilities.describeAction("delay", obj("ms", 1500)));
        assertEquals("等待 250 毫秒", Capabilities.describeAction("delay", obj("ms", 250)));
        assertEquals("打开 微信", Capabilities.describeAction("open_app", obj("pkg", "com.tencent.mm", "label", "微信")));
        assertEquals("打开 com.x", Capabilities.describeAction("open_app", obj("pkg", "com.x")));
        // gesture_seq is summarised by the number of entries in steps.
        assertEquals("回放手势 2 步", Capabilities.describeAction("gesture_seq", obj("steps", new JSONArray("[{},{}]"))));
        assertEquals("执行前确认：继续？（15 秒内）", Capabilities.describeAction("confirm", obj()));
        assertEquals("发通知：提示", Capabilities.describeAction("notify", obj()));
    }
}
