/*
 * Defines a rule as a trigger plus an action tree, whose nodes are plain actions, sequences,
 * repeats or if-branches with nested condition groups, and converts each piece to and from JSON.
 * The fromJson methods fall back to defaults for missing keys. The toJson methods write only the
 * fields that belong to each type, so fields of other types are dropped on a round trip. The
 * describe methods turn nodes, conditions and triggers into short Chinese phrases for display,
 * handing leaf actions and conditions to Capabilities.
 */
package com.pelnoren.ruletree;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 数据模型：规则 = 触发器 + 动作树（含 If 分支），全部可 JSON 序列化。 */
public class Model {

    /** 动作树节点。type: action / seq / if / repeat。 */
    public static class Node {
        /**
         * One class serves every node kind; type decides which of the fields below are meaningful,
         * and the rest keep their defaults.
         */
        public String type = "action";
        public String action = "";
        public JSONObject params = new JSONObject();
        public Cond condition;                 // if
        public List<Node> then = new ArrayList<>();
        public List<Node> otherwise = new ArrayList<>();
        public List<Node> children = new ArrayList<>();  // seq / repeat
        /**
         * Default repeat count, also used by fromJson when "times" is absent.
         */
        public int times = 2;                  // repeat 次数

        /**
         * A null object yields a default action node with an empty action, so a rule without a
         * "tree" still loads. Branches and children are parsed recursively through nodeList.
         */
        public static Node fromJson(JSONObject o) throws JSONException {
            Node n = new Node();
            if (o == null) return n;
            n.type = o.optString("type", "action");
            n.action = o.optString("action", "");
            n.params = o.optJSONObject("params") != null ? o.optJSONObject("params") : new JSONObject();
            // Parsed for every node type; a missing "condition" gives an "always" Cond rather than
            // null.
            n.condition = Cond.fromJson(o.optJSONObject("condition"));
            n.then = nodeList(o.optJSONArray("then"));
            // The otherwise list is stored under the JSON key "else".
            n.otherwise = nodeList(o.optJSONArray("else"));
            n.children = nodeList(o.optJSONArray("children"));
            n.times = o.optInt("times", 2);
            return n;
        }

        /**
         * Non-object entries come back from optJSONObject as null and become default action nodes
         * through fromJson(null), so the list length matches the array.
         */
        private static List<Node> nodeList(JSONArray a) throws JSONException {
            List<Node> out = new ArrayList<>();
            if (a == null) return out;
            for (int i = 0; i < a.length(); i++) out.add(Node.fromJson(a.optJSONObject(i)));
            return out;
        }

        /**
         * Writes only the keys for the node's own type; an unknown type produces just {"type":
         * ...}.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("type", type);
            if ("action".equals(type)) {
                o.put("action", action);
                o.put("params", params);
            } else if ("if".equals(type)) {
                o.put("condition", condition.toJson());
                o.put("then", nodeArray(then));
                o.put("else", nodeArray(otherwise));
            } else if ("seq".equals(type)) {
                o.put("children", nodeArray(children));
            } else if ("repeat".equals(type)) {
                o.put("times", times);
                o.put("children", nodeArray(children));
            }
            return o;
        }

        private static JSONArray nodeArray(List<Node> list) throws JSONException {
            JSONArray a = new JSONArray();
            for (Node n : list) a.put(n.toJson());
            return a;
        }

        /** 单句口语化描述。 */
        public String describe() {
            if ("action".equals(type)) return describeAction(action, params);
            // Each branch shows only its first step, with 等 N 步 appended when there are more; a
            // then-list of 3 nodes reads as the first node's text followed by 等 3 步.
            if ("if".equals(type)) {
                StringBuilder sb = new StringBuilder();
                sb.append("如果").append(condition == null ? "?" : condition.describe()).append("，则");
                sb.append(then.isEmpty() ? "什么也不做" : then.get(0).describe()
                    + (then.size() > 1 ? "等 " + then.size() + " 步" : ""));
                sb.append("，否则").append(otherwise.isEmpty() ? "什么也不做"
                    : otherwise.get(0).describe() + (otherwise.size() > 1 ? "等 " + otherwise.size() + " 步" : ""));
                return sb.toString();
            }
            if ("repeat".equals(type)) return "重复 " + times + " 次（" + children.size() + " 步）";
            // Every type other than action, if and repeat, including unknown ones, is described as
            // a sequence.
            return "按顺序执行 " + children.size() + " 步";
        }

        public static String describeAction(String action, JSONObject params) {
            return Capabilities.describeAction(action, params);
        }
    }

    /** 条件节点。type: always / group 等。 */
    public static class Cond {
        /**
         * As in Node, type chooses between a leaf condition using params and a "group" that
         * combines children under op.
         */
        public String type = "always";
        public JSONObject params = new JSONObject();
        public boolean negate = false;
        // group
        public String op = "all";
        /**
         * In descriptions, op "any" reads as 任一满足 and every other value as 全部满足.
         */
        public List<Cond> children = new ArrayList<>();

        public boolean isGroup() { return "group".equals(type); }

        /**
         * Children are parsed whatever the type, but toJson writes them back only for groups.
         */
        public static Cond fromJson(JSONObject o) throws JSONException {
            Cond c = new Cond();
            if (o == null) return c;
            c.type = o.optString("type", "always");
            c.params = o.optJSONObject("params") != null ? o.optJSONObject("params") : new JSONObject();
            c.negate = o.optBoolean("negate", false);
            c.op = o.optString("op", "all");
            JSONArray a = o.optJSONArray("children");
            if (a != null) {
                for (int i = 0; i < a.length(); i++) c.children.add(Cond.fromJson(a.optJSONObject(i)));
            }
            return c;
        }

        /**
         * negate is written for every condition. params is written only for leaves, and op with
         * children only for groups.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("negate", negate);
            if (isGroup()) {
                o.put("op", op);
                JSONArray a = new JSONArray();
                for (Cond c : children) a.put(c.toJson());
                o.put("children", a);
            } else {
                o.put("params", params);
            }
            return o;
        }

        /** 口语化描述。组合按语义改写（任一 / 全部），不混排运算符。 */
        public String describe() { return describe(0); }

        /**
         * depth counts group nesting so groupDescribe can stop recursing; negation wraps a group
         * in （） and a leaf in 「」.
         */
        private String describe(int depth) {
            if (isGroup()) {
                String s = groupDescribe(depth);
                return negate ? "不满足（" + s + "）" : s;
            }
            String s = Capabilities.describeCond(type, params);
            return negate ? "不满足「" + s + "」" : s;
        }

        /**
         * Summarizes at most the first two children and adds 等 N 项 for the rest, so three children
         * read "全部满足：A、B 等 3 项". Past depth 6 a nested group collapses to "…".
         */
        private String groupDescribe(int depth) {
            if (children.isEmpty()) return "组合条件（还空着）";
            if (depth > 6) return "…";
            String join = "any".equals(op) ? "任一满足：" : "全部满足：";
            StringBuilder sb = new StringBuilder(join);
            int shown = 0;
            for (Cond c : children) {
                if (shown >= 2) break;
                if (shown > 0) sb.append("、");
                sb.append(c.describe(depth + 1));
                shown++;
            }
            if (children.size() > 2) sb.append(" 等 ").append(children.size()).append(" 项");
            String r = sb.toString();
            // A 70-character summary is cut to its first 58 characters plus an ellipsis.
            return r.length() > 60 ? r.substring(0, 58) + "…" : r;
        }
    }

    /** 触发器。type: manual / time_daily / bluetooth_state / headset_state / sun_event 等。 */
    public static class Trigger {
        /**
         * Selects the case in describe; unknown types read as 手动运行.
         */
        public String type = "manual";
        public JSONObject params = new JSONObject();

        /**
         * Names which state change fires the trigger, or "any" when absent.
         */
        public String watch() { return params.optString("watch", "any"); }

        public static Trigger fromJson(JSONObject o) throws JSONException {
            Trigger t = new Trigger();
            if (o == null) return t;
            t.type = o.optString("type", "manual");
            t.params = o.optJSONObject("params") != null ? o.optJSONObject("params") : new JSONObject();
            return t;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("params", params);
            return o;
        }

        public String describe() {
            switch (type) {
                case "time_daily": {
                    // Missing params default to 07:00 every day.
                    String hhmm = params.optString("hhmm", "07:00");
                    String days = params.optString("days", "");
                    if (days.isEmpty()) return "每天 " + hhmm;
                    return daysText(days) + " " + hhmm;
                }
                case "sun_event": {
                    String ev = params.optString("event", "sunrise");
                    // Offset is in minutes, positive meaning after and negative before; sunset
                    // with -15 reads 日落前 15 分钟.
                    int offset = params.optInt("offset", 0);
                    String name = "sunset".equals(ev) ? "日落" : "日出";
                    if (offset == 0) return name + "时";
                    return name + (offset > 0 ? "后 " : "前 ") + Math.abs(offset) + " 分钟";
                }
                case "bluetooth_state": {
                    String w = watch();
                    String label = params.optString("label", "");
                    String act = "connected".equals(w) ? "连上蓝牙设备时"
                        : "disconnected".equals(w) ? "断开蓝牙设备时" : "蓝牙连接变化时";
                    return label.isEmpty() ? act : act + "（" + label + "）";
                }
                case "wifi_state": {
                    String w = watch();
                    return "connected".equals(w) ? "连上 Wi-Fi 时"
                         : "disconnected".equals(w) ? "断开 Wi-Fi 时" : "Wi-Fi 状态变化时";
                }
                case "headset_state": {
                    String w = watch();
                    return "plugged".equals(w) ? "插上耳机时"
                         : "unplugged".equals(w) ? "拔掉耳机时" : "耳机插拔时";
                }
                case "power_state": {
                    String w = watch();
                    return "connected".equals(w) ? "插上电源时"
                         : "disconnected".equals(w) ? "拔掉电源时" : "电源状态变化时";
                }
                case "screen_state": {
                    String w = watch();
                    return "on".equals(w) ? "屏幕亮起时"
                         : "off".equals(w) ? "屏幕熄灭时" : "屏幕亮灭时";
                }
                case "time_monthly": {
                    int day = params.optInt("day", 1);
                    String hhmm = params.optString("hhmm", "07:00");
                    return "每月 " + day + " 号 " + hhmm;
                }
                case "notification": {
                    // The shown source comes from "label", and a non-empty "keyword" adds the
                    // content clause.
                    String label = params.optString("label", "");
                    String kw = params.optString("keyword", "");
                    String head = label.isEmpty() ? "收到任意通知时" : "收到「" + label + "」的通知时";
                    return kw.isEmpty() ? head : head + "，内容含「" + kw + "」";
                }
                case "app_foreground": {
                    String label = params.optString("label", "");
                    String pkg = params.optString("pkg", "");
                    // label wins over pkg; when both are empty the phrase uses 任意应用.
                    return "打开 " + (label.isEmpty() ? (pkg.isEmpty() ? "任意应用" : pkg) : label) + " 时";
                }
                case "manual":
                default:
                    return "手动运行";
            }
        }

        /** days 为 "6,7"(周末)/"1,2,3,4,5"(工作日)/"1,3,5"等 ISO 1~7；空=每天。 */
        public static String daysText(String days) {
            // Only the exact strings "1,2,3,4,5" and "6,7" get group names; others are listed day
            // by day in the given order. "1,3,5" gives 每周一、三、五 and "1,1" gives 每周一、一. Tokens that
            // are non-numeric or outside 1..7 are skipped, and if none remain the result is 每天.
            if (days == null || days.isEmpty()) return "每天";
            if ("1,2,3,4,5".equals(days)) return "工作日";
            if ("6,7".equals(days)) return "周末";
            String[] names = {"一","二","三","四","五","六","日"};
            StringBuilder sb = new StringBuilder("每周");
            boolean any = false;
            for (String p : days.split(",")) {
                try {
                    int d = Integer.parseInt(p.trim());
                    if (d >= 1 && d <= 7) { if (any) sb.append("、"); sb.append(names[d - 1]); any = true; }
                } catch (Exception ignored) {}
            }
            return any ? sb.toString() : "每天";
        }
    }

    /** 规则本身。 */
    public static class Rule {
        /**
         * Each instance gets a fresh random id, which fromJson keeps only when the JSON has no
         * "id".
         */
        public String id = UUID.randomUUID().toString();
        public String name = "";
        public boolean enabled = true;
        public String group = "";
        /**
         * Epoch milliseconds; fromJson substitutes the current time when the key is absent.
         */
        public long createdAt = System.currentTimeMillis();
        public long updatedAt = System.currentTimeMillis();
        public Trigger trigger = new Trigger();
        public Node tree = new Node();

        /**
         * A missing trigger or tree falls back to a manual trigger or a default action node.
         */
        public static Rule fromJson(JSONObject o) throws JSONException {
            Rule r = new Rule();
            r.id = o.optString("id", r.id);
            r.name = o.optString("name", "");
            r.enabled = o.optBoolean("enabled", true);
            r.group = o.optString("group", "");
            r.createdAt = o.optLong("createdAt", System.currentTimeMillis());
            r.updatedAt = o.optLong("updatedAt", System.currentTimeMillis());
            r.trigger = Trigger.fromJson(o.optJSONObject("trigger"));
            r.tree = Node.fromJson(o.optJSONObject("tree"));
            return r;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("enabled", enabled);
            o.put("group", group);
            o.put("createdAt", createdAt);
            o.put("updatedAt", updatedAt);
            o.put("trigger", trigger.toJson());
            o.put("tree", tree.toJson());
            return o;
        }
    }
}
