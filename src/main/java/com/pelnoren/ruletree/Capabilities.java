/*
 * Builds a fixed catalogue of rule actions when the class loads, and turns stored JSON parameters
 * back into short readable Chinese sentences. The static block fills ACTIONS in display order,
 * parsing each compact argument spec into an Arg. actionGroups, actionsIn and findAction all scan
 * that list in insertion order. describeAction handles the custom actions by hand, then fills the
 * Def's format template with one value per Arg, in declared order. defaults builds a starting
 * parameter object from the same specs, and describeCond renders condition kinds on its own,
 * separate from the action list.
 */
package com.pelnoren.ruletree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 所有动作的定义都在这里：键名、显示名、分组、人话模板、说明和参数。
 *
 * 一行 addAction 就是一个动作，参数依次是：
 *   键名、显示名、分组、人话模板（%s 按顺序填下面的参数）、说明（可为 null）、是否自定义、参数若干。
 *
 * 每个参数写成 key|标签|类型|默认值|别名。
 * 参数类型：text（文字框）、int（数字框）、choice（选项列表，第五段写「存的键=看到的名」逗号分开）
 */
public class Capabilities {

    /**
     * One parameter parsed from a "key|label|type|default|alias" spec. All fields are fixed once
     * the constructor runs.
     */
    public static class Arg {
        public final String key, label, type, def;
        /**
         * 别名列表，格式 "键1=显示1,键2=显示2"。
         * 比如 "silent=静音,vibrate=振动,normal=正常"——存的是前面那个键，给人看的是后面的字。
         * choice 类型靠它列出选项；别的类型有它也会用来显示。
         */
        public final String alias;
        Arg(String spec){
            // 按 | 切开，少几段就用默认值
            String[] p = spec.split("\\|", -1);
            key = p.length>0 ? p[0] : "";
            // A missing label falls back to the key rather than to an empty string.
            label = p.length>1 ? p[1] : key;
            type = p.length>2 ? p[2] : "text";
            def = p.length>3 ? p[3] : "";
            alias = p.length>4 ? p[4] : "";
        }
        /**
         * Both checks compare exactly and are case-sensitive, so any other type string is handled
         * as plain text.
         */
        public boolean isInt(){ return "int".equals(type); }
        public boolean isChoice(){ return "choice".equals(type); }

        /**
         * 这几个动作手一滑，轻则强停软件，重则黑屏，描述前面会加个 ⚠。
         */
        public static boolean isDanger(String key){
            // Only these four action keys count as dangerous. describeAction calls this with the
            // action key, not with an argument key.
            return "shell".equals(key) || "force_stop".equals(key)
                    || "sys_resolution".equals(key) || "sys_density".equals(key);
        }

        /** 选项的「存的键」列表 */
        public String[] choices(){
            // The guard is needed because "".split(",") would give one empty choice instead of
            // none.
            if(alias.isEmpty()) return new String[0];
            String[] part = alias.split(",");
            String[] out = new String[part.length];
            // The limit of 2 keeps any later '=' inside the label, and a pair with no '=' becomes
            // its own key. For example, "on=打开,off=关闭" gives ["on","off"].
            for(int i=0;i<part.length;i++) out[i] = part[i].split("=",2)[0];
            return out;
        }
        /** 存的键 → 给人看的字；找不到就看原样 */
        public String choiceLabel(String value){
            // pretty already returns the value itself when nothing matches, so this gives the same
            // result, and a null value gives null.
            String label = pretty(value);
            return label != null ? label : value;
        }
        /** 按别名把存的键换成给人看的字，没有对应的就原样返回 */
        public String pretty(String value){
            // Matching is exact and case-sensitive, the first matching pair wins, and pairs
            // without '=' are skipped. For example, "vibrate" with the ringer alias gives "振动".
            if(alias.isEmpty() || value==null) return value;
            for(String pair : alias.split(",")){
                String[] kv = pair.split("=",2);
                if(kv.length==2 && kv[0].equals(value)) return kv[1];
            }
            return value;
        }
    }

    /**
     * One action definition. args keeps spec order, and that order decides which %s in fmt each
     * value fills.
     */
    public static class Def {
        public final String key, label, group, fmt, hint;
        public final boolean custom; // 自定义动作：没有通用模板，人话在 describeAction 里单独写
        public final List<Arg> args = new ArrayList<>();
        Def(String key,String label,String group,String fmt,String hint,boolean custom,String... argSpecs){
            this.key=key; this.label=label; this.group=group; this.fmt=fmt; this.hint=hint; this.custom=custom;
            // With no specs passed, args stays empty, and describeAction then returns the label
            // without formatting.
            for(String s : argSpecs) args.add(new Arg(s));
        }
    }

    /**
     * Filled once by the static block and never cleared. The order of the addAction calls is the
     * order of the groups and of the actions within each group. If two actions shared a key,
     * findAction would return the first one.
     */
    public static final List<Def> ACTIONS = new ArrayList<>();
    private static void addAction(String key,String label,String group,String fmt,String hint,boolean custom,String... a){
        ACTIONS.add(new Def(key,label,group,fmt,hint,custom,a));
    }
    static {

        /* ============ 声音 ============ */
        addAction("ringer_mode","铃声模式","声音",
                "铃声切到%s",null,false,
                "mode|模式|text|silent|silent=静音,vibrate=振动,normal=正常");
        // %% prints a literal percent sign, so value 50 renders as "媒体音量设为 50%".
        addAction("media_volume","媒体音量","声音",
                "媒体音量设为 %s%%",null,false,
                "value|音量 0-100|int|50");
        addAction("volume_ring","铃声音量","声音",
                "铃声音量设为 %s%%",null,false,
                "value|音量 0-100|int|60");
        addAction("volume_alarm","闹钟音量","声音",
                "闹钟音量设为 %s%%",null,false,
                "value|音量 0-100|int|60");
        addAction("volume_notification","通知音量","声音",
                "通知音量设为 %s%%",null,false,
                "value|音量 0-100|int|60");
        // For an action without args, describeAction returns the label, e.g. "打开免打扰", and does not
        // format fmt.
        addAction("dnd_on","打开免打扰","声音",
                "打开免打扰",null,false);
        addAction("dnd_off","关闭免打扰","声音",
                "关闭免打扰",null,false);
        addAction("vibrate","振动一下","声音",
                "振动 %s 毫秒",null,false,
                "ms|时长（毫秒）|int|300");
        addAction("media_play_pause","播放 / 暂停","声音",
                "播放或暂停媒体",null,false);
        addAction("media_next","下一首","声音",
                "切下一首",null,false);
        addAction("media_prev","上一首","声音",
                "切上一首",null,false);

        /* ============ 显示 ============ */
        addAction("torch_on","打开手电筒","显示",
                "打开手电筒",null,false);
        addAction("torch_off","关闭手电筒","显示",
                "关闭手电筒",null,false);

        /* ============ 文字与网络 ============ */
        addAction("open_url","打开网址","文字与网络",
                "打开网址 %s",
                "会在浏览器里打开",false,
                "url|网址|text|https://");
        addAction("copy_text","复制到剪贴板","文字与网络",
                "复制到剪贴板：%s",null,false,
                "text|要复制的文字|text|");
        addAction("tts","朗读文本","文字与网络",
                "朗读：%s",
                "用系统 TTS 念出来",false,
                "text|要朗读的文字|text|");
        addAction("http_request","发 HTTP 请求","文字与网络",
                "请求 %s",
                "不填内容就是 GET，填了就是 POST。返回码记进日志。",false,
                "url|网址|text|https://",
                "body|请求体（可空）|text|");

        /* ============ 应用 ============ */
        addAction("open_app","打开应用","应用","",null,true);

        /* ============ 手势（需要无障碍服务） ============ */
        addAction("g_back","返回键","手势","按返回键",
                "需要「无障碍」权限",false);
        addAction("g_home","回到主屏","手势","回到主屏",
                "需要「无障碍」权限",false);
        addAction("g_recents","最近任务","手势","打开最近任务",
                "需要「无障碍」权限",false);
        addAction("g_notifications","下拉通知栏","手势","下拉通知栏",
                "需要「无障碍」权限",false);
        addAction("g_quick_settings","快捷设置面板","手势","打开快捷设置",
                "需要「无障碍」权限",false);
        addAction("g_lock","锁屏","手势","锁屏",
                "需要「无障碍」权限",false);
        // The two int args fill the %s slots as x then y, so the defaults render "点击 (540, 1200)".
        addAction("g_tap","点击坐标","手势","点击 (%s, %s)",
                "屏幕坐标，左上角是 0,0",false,
                "x|横坐标|int|540",
                "y|纵坐标|int|1200");
        addAction("g_swipe","滑动","手势","从 (%s, %s) 滑到 (%s, %s)",
                "屏幕坐标，左上角是 0,0",false,
                "x1|起点 X|int|540","y1|起点 Y|int|1800",
                "x2|终点 X|int|540","y2|终点 Y|int|600");
        // This is custom with an empty fmt; describeAction describes it by its recorded step
        // count.
        addAction("gesture_seq","手势序列（录制）","手势",
                "",
                "录一段点击和滑动，触发时按顺序回放",true);
        addAction("screenshot","截屏","手势",
                "截一张图存到相册",
                "需要「无障碍」权限，Android 11 以上",false);

        /* ============ 系统（Root） ============ */
        addAction("sys_airplane","飞行模式","系统（root）",
                "飞行模式%s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_mobile_data","移动数据","系统（root）",
                "移动数据%s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_wifi","Wi-Fi 开关","系统（root）",
                "Wi-Fi %s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_bluetooth","蓝牙开关","系统（root）",
                "蓝牙%s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_nfc","NFC 开关","系统（root）",
                "NFC %s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_location","定位开关","系统（root）",
                "定位%s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        // fmt has one %s but three args. String.format ignores the extra ssid and pass, so only
        // the mode shows, e.g. "热点打开".
        addAction("sys_hotspot","个人热点","系统（root）",
                "热点%s",
                "开热点要填 SSID 和密码；关的时候不用",false,
                "mode|开关|choice|on|on=打开,off=关闭",
                "ssid|热点名称|text|RuleTree",
                "pass|热点密码|text|");
        addAction("sys_brightness","屏幕亮度","系统（root）",
                "亮度设为 %s%%",
                "需要 root",false,
                "value|亮度 0-100|int|50");
        addAction("sys_timeout","屏幕超时","系统（root）",
                "屏幕 %s 秒后自动熄",
                "需要 root",false,
                "sec|秒数（0=永不）|int|60");
        addAction("sys_auto_rotate","自动旋转","系统（root）",
                "自动旋转%s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_dark_mode","深色模式","系统（root）",
                "深色模式%s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_font_scale","字体大小","系统（root）",
                "字体缩放到 %s%%",
                "100 是默认，需要 root",false,
                "value|百分比 85-150|int|115");
        addAction("sys_density","屏幕密度","系统（root）",
                "屏幕密度设为 %s",
                "填 0 恢复默认，需要 root",false,
                "value|dpi（0=重置）|int|420");
        // The dimensions render as w then h, e.g. "⚠ 分辨率设为 1080x2400", because this key is in
        // isDanger.
        addAction("sys_resolution","分辨率","系统（root）",
                "分辨率设为 %sx%s",
                "宽高都填 0 恢复默认，改错可能黑屏，需要 root",false,
                "w|宽（0=重置）|int|1080",
                "h|高（0=重置）|int|2400");
        addAction("sys_stay_awake","充电时不息屏","系统（root）",
                "充电时不息屏%s",
                "需要 root",false,
                "mode|开关|choice|on|on=打开,off=关闭");
        addAction("sys_screen_off","立刻熄屏","系统（root）",
                "立刻熄屏","需要 root",false);

        /* ============ 强停 / Shell ============ */
        addAction("force_stop","强行停止应用","系统（root）",
                "强行停止 %s",
                "填包名，比如 com.tencent.mm，需要 root",false,
                "pkg|包名|text|");
        addAction("shell","执行 shell 命令","系统（root）",
                "执行命令：%s",
                "用 root 跑，超时 15 秒，输出进日志",false,
                "cmd|命令|text|");

        /* ============ 流程 ============ */
        addAction("notify","发通知","流程","",null,true);
        // delay and confirm have no args and no template; their text comes from the switch in
        // describeAction.
        addAction("delay","等待一会儿","流程","",null,true);
        addAction("confirm","执行前确认","流程","",null,true);
        addAction("wait_unlock","等到解锁","流程",
                "等待解锁，最多 %s 秒",
                "锁屏时先停住，解锁后再继续",false,
                "sec|最多等几秒|int|60");
        // The choice value is mapped through its alias before formatting, so the defaults give "等到
        // 连上 Wi-Fi，最多 60 秒".
        addAction("wait_until","等某个状态","流程",
                "等到 %s，最多 %s 秒",
                "每半秒查一次，等到了再往下走；等不到就到超时",false,
                "what|等什么|choice|wifi|wifi=连上 Wi-Fi,charging=开始充电,screen_on=屏幕亮着,unlocked=已解锁",
                "sec|最多等几秒|int|60");
        addAction("stop","停止这一支","流程",
                "停止这一支剩下的动作",null,false);
    }

    /** 按组出现的顺序给一份列表 */
    public static List<String> actionGroups(){
        // LinkedHashSet drops repeats but keeps first-appearance order, so groups come out as 声音,
        // 显示, 文字与网络 and so on.
        Set<String> s = new LinkedHashSet<>();
        for(Def d : ACTIONS) s.add(d.group);
        return new ArrayList<>(s);
    }
    public static List<Def> actionsIn(String group){
        List<Def> r = new ArrayList<>();
        // Matches the exact group string; an unknown group gives an empty list.
        for(Def d : ACTIONS) if(d.group.equals(group)) r.add(d);
        return r;
    }
    public static Def findAction(String key){
        // A linear scan returning the first match, or null for an unknown or null key.
        for(Def d : ACTIONS) if(d.key.equals(key)) return d;
        return null;
    }

    /** 把动作渲染成人话 */
    public static String describeAction(String action, JSONObject p){
        if(action==null) return "未知动作";
        // Null params are treated as an empty object, so every lookup below falls back to its
        // default.
        JSONObject o = p!=null ? p : new JSONObject();
        switch(action){
            // The custom actions read their own keys here rather than any Arg spec.
            case "notify": return "发通知："+o.optString("title","提示");
            case "open_app": {
                String name = o.optString("label","");
                // Prefers a non-empty label, then pkg, then "?".
                return "打开 "+(name.isEmpty()?o.optString("pkg","?"):name);
            }
            case "gesture_seq": {
                JSONArray st = o.optJSONArray("steps");
                // A missing or non-array steps value counts as 0 steps.
                return "回放手势 "+(st!=null?st.length():0)+" 步";
            }
            case "delay": {
                long ms = o.optLong("ms", 0);
                // ms takes priority; when it is zero or negative, sec (default 1) is used times
                // 1000. {"sec":3} gives 3000 and "等待 3 秒", {"ms":1500} rounds to "等待 2 秒", and
                // {"ms":250} gives "等待 250 毫秒".
                if(ms<=0) ms = o.optLong("sec",1)*1000L;
                if(ms<1000) return "等待 "+ms+" 毫秒";
                return "等待 "+Math.round(ms/1000.0)+" 秒";
            }
            case "confirm":
                // Defaults to the text "继续？" and 15 seconds.
                return "执行前确认："+o.optString("text","继续？")+"（"+o.optInt("sec",15)+" 秒内）";
        }
        Def d = findAction(action);
        if(d==null) return "未知动作 "+action;
        // An empty label falls back to the raw action key.
        String n = d.label.isEmpty()?action:d.label;
        if(Arg.isDanger(action)) n = "⚠ "+n;
        // With no args or an empty template, the name (with any ⚠) is the whole description.
        if(d.args.isEmpty()||d.fmt.isEmpty()) return n;
        Object[] vals = new Object[d.args.size()];
        for(int i=0;i<d.args.size();i++){
            Arg a = d.args.get(i);
            // A missing key falls back to the spec default. Int args are read again through optInt
            // so numbers print as whole integers, and an unparsable default becomes 0.
            String v = o.optString(a.key, a.def);
            if(a.isInt()) v = String.valueOf(o.optInt(a.key, parseInt(a.def,0)));
            // Choice keys become display words, so sys_wifi with {"mode":"off"} renders "Wi-Fi
            // 关闭".
            vals[i] = a.pretty(v);
        }
        try{
            // A template needing more values than it gets throws; the catch then returns the name,
            // which already carries any ⚠.
            String out = String.format(d.fmt, vals);
            // The prefix is added here again because out is built from fmt, not from n. For
            // example, shell with {"cmd":"ls"} gives "⚠ 执行命令：ls".
            return Arg.isDanger(action) ? "⚠ "+out : out;
        }catch(Exception e){ return n; }
    }

    /** 按参数列表取默认值 */
    public static JSONObject defaults(Def d){
        JSONObject o = new JSONObject();
        try{
            // Int defaults are stored as numbers (unparsable gives 0) and all others as strings.
            // The try is there because JSONObject.put declares a checked JSONException.
            for(Arg a : d.args) o.put(a.key, a.isInt() ? parseInt(a.def,0) : a.def);
        }catch(Exception ignored){}
        return o;
    }

    static int parseInt(String s, int def){
        // Trims before parsing. A null or non-numeric string returns def.
        try{ return Integer.parseInt(s.trim()); }catch(Exception e){ return def; }
    }

    /** 条件节点的人话描述 */
    public static String describeCond(String kind, JSONObject cfg){
        JSONObject c = cfg!=null ? cfg : new JSONObject();
        // kind must not be null, since a switch on a null String throws NullPointerException.
        switch(kind){
            case "wifi_connected":
                String ssid = c.optString("ssid","");
                boolean any = c.optBoolean("matchAny", false);
                // matchAny or an empty ssid both give the generic wording.
                if(any || ssid.isEmpty()) return "连着 Wi-Fi";
                return "连着 Wi-Fi「"+ssid+"」";
            case "bt_connected": return "连着蓝牙设备";
            case "headset": return "插着有线耳机";
            case "charging": return "正在充电";
            case "battery_above": return "电量高于 "+c.optInt("pct",80)+"%";
            case "battery_below": return "电量低于 "+c.optInt("pct",20)+"%";
            case "screen_on": return "屏幕亮着";
            case "keyguard_locked": return "处于锁屏";
            case "ringer_silent": return "铃声是静音";
            case "ringer_vibrate": return "铃声是振动";
            case "ringer_normal": return "铃声正常响";
            case "dnd_on": return "免打扰开着";
            case "dark_mode": return "深色模式开着";
            // The days string is handed to Model.Trigger.daysText for its text.
            case "day_of_week": return Model.Trigger.daysText(c.optString("days",""));
            case "time_between": return "时间在 "+c.optString("start","00:00")+" 到 "+c.optString("end","23:59")+" 之间";
            case "app_foreground": return "当前应用是 "+
                    c.optString("label", c.optString("pkg","?"));
            // Any unrecognised kind is described the same as "always".
            case "always": default: return "总是成立";
        }
    }
}
