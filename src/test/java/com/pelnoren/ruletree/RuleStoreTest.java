/*
 * Exercises RuleStore's persistence in the Robolectric app's files directory. It covers recovery
 * from a deleted or corrupt rules.json through rules.bak.json, in-place upsert, moves bounded by
 * group, duplication, and import validation. Rules are created with TestKit.rule, which saves them
 * at once. Order is read back through load, so the stored list order is what nearly every
 * assertion checks.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 规则库：备份、坏文件、upsert、组内移动、复制、导入。 */
@RunWith(RobolectricTestRunner.class)
public class RuleStoreTest {

    /**
     * Reloads from storage on every call rather than reading in-memory objects, so the assertions
     * see the persisted order.
     */
    private static List<String> names() {
        List<String> out = new ArrayList<>();
        for (Model.Rule r : RuleStore.load(ctx())) out.add(r.name);
        return out;
    }

    /**
     * rule() has already saved the rule once without a group. The second upsert carries the same
     * id, so it replaces that entry in place and the rule keeps its position.
     */
    private static Model.Rule grouped(String name, String group) {
        Model.Rule r = rule(name, "manual", obj(), seq());
        r.group = group;
        RuleStore.upsert(ctx(), r);
        return r;
    }

    @Test
    public void missingOrDamagedFileFallsBackToBackup() throws Exception {
        rule("一", "manual", obj(), seq());
        rule("二", "manual", obj(), seq());
        File main = new File(ctx().getFilesDir(), "rules.json");
        assertTrue(main.delete());
        // Two saves have happened, yet with the main file gone only "一" comes back. The
        // expectation is that the backup holds the list as it stood before the latest save.
        assertEquals(List.of("一"), names());
        Files.write(main.toPath(), "{不是 JSON".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("一"), names());
        // This save builds on the list recovered from the backup, so "二" is gone for good. The
        // expected result is 一, 三.
        rule("三", "manual", obj(), seq());
        assertEquals(List.of("一", "三"), names());
        Files.write(main.toPath(), "{不是 JSON".getBytes(StandardCharsets.UTF_8));
        // Both files are now unusable: the main file is corrupt and the backup is a valid but
        // empty array. load must return an empty list, not throw, and the failure must appear in
        // the log.
        Files.write(new File(ctx().getFilesDir(), "rules.bak.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        assertTrue(RuleStore.load(ctx()).isEmpty());
        assertTrue(Logx.read(ctx()).contains("规则读取失败"));
    }

    @Test
    public void upsertReplacesInPlaceOrAppends() {
        Model.Rule a = rule("甲", "manual", obj(), seq());
        rule("乙", "manual", obj(), seq());
        a.name = "甲改";
        RuleStore.upsert(ctx(), a);
        // upsert matches by id, so the renamed rule stays first instead of being appended after
        // "乙".
        assertEquals(List.of("甲改", "乙"), names());
    }

    @Test
    public void moveStaysInsideTheGroup() {
        Model.Rule a = grouped("A1", "A");
        grouped("B1", "B");
        Model.Rule a2 = grouped("A2", "A");
        // The order starts as A1, B1, A2. Moving A1 down by one skips B1 from group B and swaps A1
        // with A2, giving A2, B1, A1.
        assertTrue(RuleStore.move(ctx(), a.id, 1));
        assertEquals(List.of("A2", "B1", "A1"), names());
        // A2 is now the first rule of group A, so moving it up has nowhere to go and returns
        // false. An unknown id also returns false.
        assertFalse(RuleStore.move(ctx(), a2.id, -1));
        assertFalse(RuleStore.move(ctx(), "没有这个", 1));
    }

    @Test
    public void duplicateInsertsACopyAfterTheOriginal() {
        Model.Rule a = rule("原", "wifi_state", obj("watch", "connected"), seq(act("torch_on")));
        rule("后", "manual", obj(), seq());
        // The copy goes directly after the original and gets the " 副本" suffix and a fresh id. The
        // wifi_state trigger is carried over, which the describe text checks.
        Model.Rule copy = RuleStore.duplicate(ctx(), a.id);
        assertEquals(List.of("原", "原 副本", "后"), names());
        assertNotEquals(a.id, copy.id);
        assertEquals("连上 Wi-Fi 时", RuleStore.find(ctx(), copy.id).trigger.describe());
        assertNull(RuleStore.duplicate(ctx(), "没有这个"));
    }

    @Test
    public void importRenamesClashesAndSkipsBadEntries() throws Exception {
        Model.Rule mine = rule("本地", "manual", obj(), seq());
        // There are five entries: one reusing the local rule's id, one with a blank name and id
        // "x", one reusing "x", one with no tree, and one that is a plain string rather than an
        // object.
        JSONArray arr = new JSONArray()
                .put(new JSONObject().put("id", mine.id).put("name", "撞了").put("tree", obj("type", "seq")))
                .put(new JSONObject().put("id", "x").put("name", " ").put("tree", obj("type", "seq")))
                .put(new JSONObject().put("id", "x").put("name", "同 id").put("tree", obj("type", "seq")))
                .put(new JSONObject().put("name", "没有树"))
                .put("不是对象");
        // Three entries count as imported. The tree-less entry and the string are skipped instead
        // of aborting the whole import.
        assertEquals(3, RuleStore.importFrom(ctx(), new JSONObject().put("rules", arr).toString()));
        List<Model.Rule> all = RuleStore.load(ctx());
        // The blank name becomes "导入的规则". The first "x" keeps its id. The clash with the local id
        // and the clash with the "x" imported just before both get new ids, so clashes are checked
        // against earlier entries of the same batch too.
        assertEquals(List.of("本地", "撞了", "导入的规则", "同 id"), names());
        assertEquals(mine.id, all.get(0).id);
        assertNotEquals(mine.id, all.get(1).id);
        assertEquals("x", all.get(2).id);
        assertNotEquals("x", all.get(3).id);
    }

    @Test
    public void importRefusesWrongFiles() throws Exception {
        // There are three refusals: no rules array; an array with nothing usable; and 501 entries,
        // one over the limit named in the message.
        String[] bad = {"{}", "{\"rules\":[{\"name\":\"无树\"}]}", big()};
        String[] why = {"缺少 rules 数组", "没有可识别的规则", "最多导入 500 条"};
        for (int i = 0; i < bad.length; i++) {
            try {
                RuleStore.importFrom(ctx(), bad[i]);
                fail("应当拒绝");
            } catch (Exception e) {
                // Passing the actual message as the assertion text shows what was thrown when the
                // expected phrase is missing.
                assertTrue(e.getMessage(), e.getMessage().contains(why[i]));
            }
        }
        // Every refused import must leave the store exactly as it was, which here means still
        // empty.
        assertTrue(RuleStore.load(ctx()).isEmpty());
    }

    private static String big() throws Exception {
        JSONArray a = new JSONArray();
        // Each entry is a minimal valid rule, so only the count of 501 can cause the refusal.
        for (int i = 0; i < 501; i++) a.put(new JSONObject().put("tree", obj("type", "seq")));
        return new JSONObject().put("rules", a).toString();
    }
}
