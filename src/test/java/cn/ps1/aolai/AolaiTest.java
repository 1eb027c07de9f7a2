/*
 * Integration tests for AolaiService against a live database configured in applicationContext.xml,
 * run under SpringRunner. Before each test, setUp registers metadata for four TTEST columns,
 * rebuilds base1.TTEST and seeds it with row 1 in ZH and EN and row 2 in ZH. Each test then covers
 * one area against that seed: metadata, DDL, insert, read, update, delete, parameter and config
 * lookup, and role menus. Outcomes are read from the status field, where the asserts show 1 for
 * success, 0 when no row matched and 2 when required input is missing.
 */
package cn.ps1.aolai;

import static org.junit.Assert.*;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FzlbHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class AolaiTest {

    /**
     * TTEST is dropped and recreated before every test, so each test starts from the same
     * three-step seed whatever the run order.
     */
    static final String BASE = "base1", TABLE = "TTEST";

    @Autowired
    AolaiService aolaiSvc;
    @Autowired
    UtilsService utilsSvc;

    /**
     * Builds a map from alternating key and value arguments; an odd count throws on the last key,
     * and a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /**
     * String-only form of map, used for request arguments and expected rows.
     */
    static Map<String, String> strMap(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    /**
     * Registers one column's metadata; the pkey value is also passed as the null flag, and i18n
     * "1" marks a column that is stored once per language, as the tables test shows.
     */
    void meta(String table, String field, String alias, String type, String i18n, String pkey, int sort) {
        aolaiSvc.addMetaData(map("table", table, "field", field, "alias", alias, "type", type, "i18n", i18n,
                "pkey", pkey, "null", pkey, "sort", sort, "default", ""), true);
    }

    /**
     * Creates the table only if it is missing; for the name aolai, null is passed as the base,
     * which matches the base-less addRecord and queryOne calls in read.
     */
    void table(String base, String table) {
        if (!aolaiSvc.tableExists(base, table)) aolaiSvc.createTable(base.equals("aolai") ? null : base, table);
    }

    @Before
    public void setUp() {
        // createTable needs the base to exist, and IF NOT EXISTS lets every setUp run repeat this
        // without error.
        aolaiSvc.query("CREATE DATABASE IF NOT EXISTS " + BASE);
        meta(TABLE, "TT_ID", "id", "VARCHAR(32)", "0", "1", 1);
        meta(TABLE, "TT_NAME", "name", "VARCHAR(64)", "1", "0", 2);
        meta(TABLE, "TT_NUM", "num", "INT", "0", "0", 3);
        meta(TABLE, "TT_TIME", "time", "TIMESTAMP", "0", "0", 4);
        // Dropping first removes rows left by earlier tests, so the seed below is the entire table
        // content.
        if (aolaiSvc.tableExists(BASE, TABLE)) aolaiSvc.dropTable(BASE, TABLE);
        aolaiSvc.createTable(BASE, TABLE);
        aolaiSvc.addRecord(BASE, TABLE, map("id", "1", "name", "苹果", "num", "5", "time", "2026-12-17 10:00:00", "i18n", "ZH"));
        // With true, the EN name merges into the existing row 1 instead of adding a row; the
        // insert test's count of 252 (250 batch rows plus 2) relies on this.
        aolaiSvc.addRecord(BASE, TABLE, map("id", "1", "name", "Apple", "i18n", "EN"), true);
        aolaiSvc.addRecord(BASE, TABLE, map("id", "2", "name", "梨", "num", "8", "i18n", "ZH"));
    }

    @Test
    public void metadata() {
        // Columns come back in sort order, so index 1 is the name column registered with sort 2.
        List<Map<String, String>> list = aolaiSvc.getMetaList(TABLE);
        assertEquals(4, list.size());
        assertEquals("TT_NAME", list.get(1).get("field"));
        assertEquals("1", list.get(1).get("i18n"));
        assertEquals(2, aolaiSvc.getMetaData("getParmList").size());
        assertTrue(aolaiSvc.getMetaTable().contains(strMap("table", TABLE)));
        assertArrayEquals(new String[] { "id", "table" }, aolaiSvc.getDtoKeys(TABLE));
        assertEquals(11, aolaiSvc.getDtoKeys().length);
        // An empty metadata definition is refused with status 2.
        assertEquals("2", aolaiSvc.addMetaData(new HashMap<>(), false).get("status"));
        // 辅助核算字段
        meta("JZPZ", "JZPZ_ID", "id", "VARCHAR(32)", "0", "1", 1);
        List<Map<String, String>> fzlb = new ArrayList<>();
        fzlb.add(strMap("fzlbm", "Ab"));
        // With auxiliary category Ab set, getMetaList for JZPZ adds a JZPZ_AB column aliased
        // jzpzab after JZPZ_ID.
        FzlbHolder.set(fzlb);
        list = aolaiSvc.getMetaList("JZPZ");
        assertEquals(strMap("field", "JZPZ_AB", "alias", "jzpzab"), list.get(1));
        // getMetaList consumes the holder, which is left empty.
        assertTrue(FzlbHolder.get().isEmpty());
        meta("TDEL", "TD_X", "x", "INT", "0", "0", 1);
        List<Map<String, Object>> del = new ArrayList<>();
        del.add(map("table", "TDEL", "field", "TD_X"));
        // delMetaData takes table and field pairs; after it runs, TDEL has no metadata left.
        assertEquals("1", aolaiSvc.delMetaData(del).get("status"));
        assertTrue(aolaiSvc.getMetaList("TDEL").isEmpty());
    }

    @Test
    public void tables() {
        assertTrue(aolaiSvc.tableExists(BASE, TABLE));
        // The per-language name column exists only as the suffixed TT_NAME_ZH and TT_NAME_EN,
        // never as plain TT_NAME.
        assertTrue(aolaiSvc.columnExists(BASE, "TT_NAME_ZH") && aolaiSvc.columnExists(BASE, "TT_NAME_EN"));
        assertFalse(aolaiSvc.columnExists(BASE, "TT_NAME"));
        // Reads the key columns from information_schema to confirm that TT_ID, registered with
        // pkey 1, became the primary key.
        assertEquals("TT_ID", aolaiSvc.query("SELECT COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE"
                + " WHERE TABLE_SCHEMA='base1' AND TABLE_NAME='TTEST'").get(0).get("COLUMN_NAME"));
        aolaiSvc.dropTable(BASE, TABLE);
        assertFalse(aolaiSvc.tableExists(BASE, TABLE));
    }

    @Test
    public void insert() {
        // The EN name merges into the existing row 2 and succeeds, while an insert carrying
        // nothing but i18n is refused with 2.
        assertEquals("1", aolaiSvc.addRecord(BASE, TABLE, map("id", "2", "name", "Pear", "i18n", "EN"), true).get("status"));
        assertEquals("2", aolaiSvc.addRecord(BASE, TABLE, map("i18n", "ZH")).get("status"));
        List<Map<String, Object>> rows = new ArrayList<>();
        // The 250 rows reach batchAdd as a single JSON array in the fields argument, with num
        // passed as an int.
        for (int i = 0; i < 250; i++) rows.add(map("id", "b" + i, "name", "n" + i, "num", i));
        Map<String, String> args = strMap("base", BASE, "table", TABLE, "i18n", "EN", "fields", utilsSvc.obj2Json(rows));
        assertEquals("1", aolaiSvc.batchAdd(args).get("status"));
        // The count is cast to CHAR so that it compares equal to the string 252: 250 new rows plus
        // the 2 seeded rows.
        assertEquals("252", aolaiSvc.query("SELECT CAST(COUNT(*) AS CHAR) AS n FROM base1.TTEST").get(0).get("n"));
        assertEquals("n249", aolaiSvc.findOne(BASE, TABLE, map("id", "b249", "i18n", "EN")).get("name"));
        assertEquals("Pear", aolaiSvc.findOne(BASE, TABLE, map("id", "2", "i18n", "EN")).get("name"));
    }

    @Test
    public void read() {
        Map<String, String> args = strMap("base", BASE, "table", TABLE);
        // Sorted by num descending, row 2 (num 8) comes before row 1 (num 5); row 1 comes back
        // with its EN name and with num and time taken from the ZH seed.
        List<Map<String, String>> list = aolaiSvc.findList(args, map("i18n", "EN"), strMap("num", "DESC"));
        assertEquals("2", list.get(0).get("id"));
        assertEquals(strMap("id", "1", "name", "Apple", "num", "5", "time", "2026-12-17 10:00:00"), list.get(1));
        // 无排序时按主键
        args.put("limit", "1");
        // With limit 1 and no order given, the first row by primary key is row 1, the same as list
        // entry 1 above.
        assertEquals(list.get(1), aolaiSvc.findList(args, map("i18n", "EN")).get(0));
        args.put("joint", "like");
        // joint=like makes the conditions use LIKE, so the %梨% pattern finds row 2.
        assertEquals("梨", aolaiSvc.findList(args, map("name", "%梨%", "i18n", "ZH")).get(0).get("name"));
        assertEquals("苹果", aolaiSvc.findOne(BASE, TABLE, map("id", "1", "i18n", "ZH"), null).get("name"));
        // Status 0 means no row matched id x, and the next line's 2 means no condition besides
        // i18n was given.
        assertEquals("0", aolaiSvc.findOne(BASE, TABLE, map("id", "x", "i18n", "ZH")).get("status"));
        assertEquals("2", aolaiSvc.findOne(BASE, TABLE, map("i18n", "ZH")).get("status"));
        assertTrue(aolaiSvc.exists(BASE, TABLE, map("id", "1")));
        // This args form takes the where clause as a JSON string.
        assertFalse(aolaiSvc.exists(strMap("base", BASE, "table", TABLE, "where", "{\"id\":\"x\"}")));
        // 主库中的表
        table("aolai", TABLE);
        // The base-less overloads work on the main base's TTEST, which table() above created if it
        // was missing.
        aolaiSvc.addRecord(TABLE, map("id", "9", "num", "3"), true);
        // queryOne takes a raw select expression, so TT_ID AS id returns the key under the alias
        // id.
        assertEquals("9", aolaiSvc.queryOne(TABLE, "TT_ID AS id", map("num", "3")).get("id"));
    }

    @Test
    public void update() {
        Map<String, String> args = strMap("base", BASE, "table", TABLE, "where", "{\"id\":\"1\"}");
        args.put("fields", "{\"name\":\"Red apple\",\"num\":\"7\"}");
        // The where and fields values are JSON strings; the name is written in EN, and num, which
        // is not per-language, is written as well.
        assertEquals("1", aolaiSvc.update(args, "EN").get("status"));
        Map<String, String> row = aolaiSvc.findOne(BASE, TABLE, map("id", "1", "i18n", "EN"));
        assertEquals("Red apple", row.get("name"));
        assertEquals("7", row.get("num"));
        assertEquals("0", aolaiSvc.update(BASE, TABLE, map("num", "1"), map("id", "x")).get("status"));
        assertEquals("2", aolaiSvc.update(BASE, TABLE, map(), map("id", "1")).get("status"));
    }

    @Test
    public void delete() {
        // An empty condition is refused with 2 instead of clearing the table.
        assertEquals("2", aolaiSvc.delete(BASE, TABLE, map()).get("status"));
        assertEquals("1", aolaiSvc.delete(strMap("base", BASE, "table", TABLE, "where", "{\"id\":\"1\"}")).get("status"));
        // Row 1 was removed on the line above, so this call matches nothing and returns 0.
        assertEquals("0", aolaiSvc.delete(BASE, TABLE, map("id", "1")).get("status"));
        aolaiSvc.addRecord(BASE, TABLE, map("id", "3", "i18n", "ZH"));
        // batchDelete takes a JSON array of conditions; removing rows 2 and 3 leaves the table
        // empty, which exists with an empty condition confirms.
        assertEquals("1", aolaiSvc.batchDelete(BASE, TABLE, "[{\"id\":\"2\"},{\"id\":\"3\"}]").get("status"));
        assertFalse(aolaiSvc.exists(BASE, TABLE, map()));
    }

    @Test
    public void parmAndConf() {
        // PARM and CONF are not rebuilt by setUp, so table() creates them only once and later runs
        // add to the existing rows.
        table(BASE, "PARM");
        table(BASE, "CONF");
        aolaiSvc.addRecord(BASE, "PARM", map("parmkey", "color", "parmval", "红", "i18n", "ZH"), true);
        aolaiSvc.addRecord(BASE, "PARM", map("parmkey", "color", "parmval", "red", "i18n", "EN"), true);
        // The form without a language returns the ZH value here, and the three-argument form picks
        // EN.
        assertEquals("红", aolaiSvc.getParm(BASE, "color"));
        assertEquals("red", aolaiSvc.getParm(BASE, "EN", "color"));
        aolaiSvc.addRecord(BASE, "CONF", map("conftag", "wx", "confkey", "wx.appid", "confval", "a1"), true);
        // getConf gathers the confkey and confval pairs stored under one conftag.
        assertEquals(strMap("wx.appid", "a1"), aolaiSvc.getConf(BASE, "wx"));
    }

    @Test
    public void roles() {
        for (String t : new String[] { "PAGE", "ACTION", "ROLE" }) table(BASE, t);
        aolaiSvc.addRecord(BASE, "PAGE", map("pageid", "p1", "pagename", "首页", "pageurl", "/home", "i18n", "ZH"), true);
        aolaiSvc.addRecord(BASE, "PAGE", map("pageid", "p1", "pagename", "Home", "i18n", "EN"), true);
        aolaiSvc.addRecord(BASE, "PAGE", map("pageid", "p2", "pagename", "Admin", "i18n", "EN"), true);
        aolaiSvc.addRecord(BASE, "ACTION", map("actionid", "a1", "actionpage", "p1", "actionname", "Add", "i18n", "EN"), true);
        // ROLE survives between runs, so r1 is deleted first to keep the insert below from adding
        // a second copy.
        aolaiSvc.delete(BASE, "ROLE", map("roleid", "r1"));
        aolaiSvc.addRecord(BASE, "ROLE", map("roleid", "r1", "rolepage", "p1", "roleaction", "a1"));
        Map<String, String> args = strMap("base", BASE, "roleid", "r1", "i18n", "EN");
        // Only p1 belongs to r1, so p2 is absent; p1 comes back with its EN name and the pageurl
        // that was stored with the ZH row.
        assertEquals(Arrays.asList(strMap("pageid", "p1", "pagename", "Home", "pageurl", "/home")), aolaiSvc.getMenuRole(args));
        assertEquals(Arrays.asList(strMap("actionid", "a1", "actionpage", "p1", "actionname", "Add")), aolaiSvc.getActionRole(args));
    }
}
