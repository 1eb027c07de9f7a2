/*
 * Integration tests for ConfService, UtilsService and RedisService inside the Spring context,
 * needing a reachable Redis server. They pin down config lookups, JSON and list helpers, date and
 * number helpers, and the status and info result maps. They also cover Redis expiry and hash
 * handling, cookie token checks and verification-code sending.
 */
package cn.ps1.aolai;

import static org.junit.Assert.*;

import cn.ps1.aolai.service.ConfService;
import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.Digest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ServiceTest {

    @Autowired
    ConfService confSvc;
    @Autowired
    UtilsService utilsSvc;
    @Autowired
    RedisService redisSvc;

    @Test
    public void conf() {
        assertEquals("aolai", confSvc.getConf("app.code"));
        // A missing key yields an empty string, not null.
        assertEquals("", confSvc.getConf("no.such.key"));
        assertEquals("parmkey|parmval", confSvc.getParm("getParmList"));
        assertEquals(120000, confSvc.timeOut());
    }

    @Test
    public void jsonAndLists() {
        Map<String, Object> map = utilsSvc.json2Map("{\"a\":\"1\",\"b\":{\"c\":[1,2]}}");
        assertEquals("1", map.get("a"));
        assertEquals("{\"a\":\"1\"}", utilsSvc.obj2Json(utilsSvc.json2Map("{\"a\":\"1\"}")));
        // Text that is not JSON yields an empty map instead of an exception.
        assertTrue(utilsSvc.json2Map("not json").isEmpty());
        // json2Obj returns the value of one key, and the nested list stays a list.
        assertEquals("{c=[1, 2]}", utilsSvc.json2Obj("{\"b\":{\"c\":[1,2]}}", "b").toString());
        List<Map<String, String>> list = utilsSvc.json2List("[{\"k\":\"x\",\"v\":\"1\"},{\"k\":\"y\",\"v\":\"2\"}]");
        // With two key names, list2Map maps k to v; with one, it maps k to the whole row.
        assertEquals("2", utilsSvc.list2Map(list, "k", "v").get("y"));
        assertEquals("1", utilsSvc.list2Map(list, "k").get("x").get("v"));
        assertEquals("y", utilsSvc.findIn(list, "v", "2").get("k"));
        assertTrue(utilsSvc.availParms(list.get(0), new String[] { "k", "v" }));
        // availParms fails when any listed key, here w, is absent.
        assertFalse(utilsSvc.availParms(list.get(0), new String[] { "k", "w" }));
    }

    @Test
    public void datesAndNumbers() {
        assertTrue(utilsSvc.isInteger("-12") && !utilsSvc.isInteger("1.5"));
        // A trailing dot with no digits after it is not numeric.
        assertTrue(utilsSvc.isNumeric("-1.5") && !utilsSvc.isNumeric("1."));
        assertTrue(utilsSvc.isDatetime("2026-12-17 10:00:00") && !utilsSvc.isDatetime("2026-12-17"));
        // timeDiff is in milliseconds: 90 seconds apart gives 90000.
        assertEquals(90000, utilsSvc.timeDiff("2026-12-17 10:00:00", "2026-12-17 10:01:30"));
        // Months are yyyyMM strings, so December rolls over to January of the next year, and
        // prevMonth steps back the given count.
        assertEquals("202701", utilsSvc.nextMonth("202612"));
        assertEquals("202610", utilsSvc.prevMonth("202612", 2));
        // intArray gives running sums of the digits: 1, 1+2=3, 3+3=6.
        assertArrayEquals(new int[] { 1, 3, 6 }, utilsSvc.intArray("123"));
        // matcher returns the first match as an int: \d+ in ab12cd gives 12.
        assertEquals(12, utilsSvc.matcher("ab12cd", "\\d+"));
        assertArrayEquals(new String[] { "a.b.cn", "8080" }, utilsSvc.getHost("http://a.b.cn:8080/x"));
        // The literal text null counts as blank, but 0 does not.
        assertTrue(utilsSvc.isBlank("null") && !utilsSvc.isBlank("0"));
    }

    @Test
    public void results() {
        // result with a code gives a map holding only status.
        assertEquals("{\"status\":\"2\"}", utilsSvc.obj2Json(utilsSvc.result("2")));
        assertEquals("0", utilsSvc.result(false).get("status"));
        // success stores info as JSON text, while successObj keeps the object itself.
        assertEquals("[1]", utilsSvc.success(Arrays.asList(1)).get("info"));
        assertEquals("err", utilsSvc.failed("err").get("info"));
        assertEquals(Arrays.asList(1), utilsSvc.successObj(Arrays.asList(1)).get("info"));
    }

    @Test
    public void redis() throws Exception {
        redisSvc.set("test.ttl", "1", 1);
        // This write keeps the 1-second TTL from the line above, so after 1.5 seconds the key is
        // gone even though its value was replaced.
        redisSvc.set("test.ttl", "2");
        assertEquals("2", redisSvc.get("test.ttl"));
        Thread.sleep(1500);
        assertNull(redisSvc.get("test.ttl"));
        Map<String, String> hash = new HashMap<>();
        hash.put("a", "1");
        hash.put("b", null);
        redisSvc.hmset("test.hash", hash, 60);
        // The null value b is not stored.
        assertEquals("{a=1}", redisSvc.hmget("test.hash").toString());
        redisSvc.del("test.hash");
        // After del, hmget turns the empty reply into null.
        assertNull(redisSvc.hmget("test.hash"));
    }

    @Test
    public void checkToken() {
        Map<String, String> token = new HashMap<>();
        token.put("token", "tk1");
        // t.u1 is the token hash that checkToken reads for user u1.
        redisSvc.hmset("t.u1", token, 60);
        Map<String, String> cookies = new HashMap<>();
        // The userid is encrypted without a certificate, yet with a random certid checkToken still
        // recovers u1 and matches.
        cookies.put("userid", Digest.encrypt("u1"));
        cookies.put("certid", Digest.randKey());
        cookies.put("token", "tk1");
        assertTrue(redisSvc.checkToken(cookies));
        cookies.put("token", "tk2");
        assertFalse(redisSvc.checkToken(cookies));
        // Without certid the check fails before any decryption.
        cookies.remove("certid");
        assertFalse(redisSvc.checkToken(cookies));
    }

    @Test
    public void sendVcode() {
        // Sending succeeds for a full-length mobile number and fails for a short one.
        assertTrue(utilsSvc.sendVcode("13800138000", "123456"));
        assertFalse(utilsSvc.sendVcode("138", "123456"));
    }
}
