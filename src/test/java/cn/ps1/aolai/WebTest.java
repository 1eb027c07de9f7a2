/*
 * Integration tests for Interceptor.preHandle and the UtilsService web helpers, using Spring mock
 * requests, Redis and the app configuration. They cover the three ways a request gets through: a
 * session whose cookies match the token and duty stored in Redis, an app key given raw or as its
 * MD5, and a content parameter encrypted with a ticket-based cert. JUnit creates a new instance
 * for each test, so req and rsp start out fresh, and login replaces rsp so that the cookies it
 * issued reach only the request it returns.
 */
package cn.ps1.aolai;

import static org.junit.Assert.*;

import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.Interceptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class WebTest {

    @Autowired
    Interceptor interceptor;
    @Autowired
    UtilsService utilsSvc;
    @Autowired
    RedisService redisSvc;

    MockHttpServletRequest req = new MockHttpServletRequest();
    MockHttpServletResponse rsp = new MockHttpServletResponse();

    /** 登录：会话令牌t.<userid>与职责u.<userid>，返回浏览器带回的Cookie请求 */
    MockHttpServletRequest login(String duty) {
        req.addHeader("Referer", "http://www.ps1.cn/login");
        // newToken writes the session cookies into rsp and returns the token fields stored under
        // t.u1; its third argument is the encrypted userid.
        redisSvc.hmset("t.u1", utilsSvc.newToken(req, rsp, Digest.encrypt("u1")), 60);
        // userduty is a JSON object keyed by duty, and session shows that aolai passes while other
        // is refused.
        redisSvc.hmset("u.u1", Collections.singletonMap("userduty", "{\"" + duty + "\":\"1\"}"), 60);
        MockHttpServletRequest next = new MockHttpServletRequest();
        // Copying the issued cookies stands in for the browser's next request.
        next.setCookies(rsp.getCookies());
        // A fresh response keeps later status and body checks clear of what login wrote.
        rsp = new MockHttpServletResponse();
        return next;
    }

    @Test
    public void session() throws Exception {
        MockHttpServletRequest next = login("aolai");
        assertTrue(interceptor.preHandle(next, rsp, null));
        // On success, the decrypted userid and the certid cookie are set as request attributes.
        assertEquals("u1", next.getAttribute("userid"));
        assertEquals(utilsSvc.getCookie(next, "certid"), next.getAttribute("certid"));
        next = login("other");
        assertFalse(interceptor.preHandle(next, rsp, null));
        // A duty other than aolai is refused with 403.
        assertEquals(403, rsp.getStatus());
        next = login("aolai");
        for (Cookie c : next.getCookies()) if (c.getName().equals("token")) c.setValue("wrong");
        assertFalse(interceptor.preHandle(next, rsp, null));
        // A token mismatch writes status 3 into the response body.
        assertEquals("{\"status\":\"3\"}", rsp.getContentAsString());
    }

    @Test
    public void appKey() throws Exception {
        // The key is accepted both raw and as its MD5 hash.
        for (String k : new String[] { "aolaiKey", Digest.md5id("aolaiKey") }) {
            req = new MockHttpServletRequest();
            req.addParameter("k", k);
            req.addParameter("jsonstr", "{\"a\":\"1\"}");
            req.addPreferredLocale(Locale.ENGLISH);
            assertTrue(interceptor.preHandle(req, rsp, null));
            assertEquals("1", utilsSvc.certParms(req).get("a"));
            // certParms merges the jsonstr fields with an i18n taken from the preferred locale, EN
            // for English.
            assertEquals("EN", utilsSvc.certParms(req).get("i18n"));
        }
        req.setParameter("k", "badKey");
        // An unknown key is refused.
        assertFalse(interceptor.preHandle(req, rsp, null));
    }

    @Test
    public void ticket() throws Exception {
        String ticket = Digest.randKey(), k = "uncopyrightable", cert = ticket + k;
        // A ticket needs both Redis entries, k.<key> holding the ticket and a.<ticket> holding the
        // key; the cert is the ticket followed by the key.
        redisSvc.set("k." + k, ticket, 60);
        redisSvc.set("a." + ticket, k, 60);
        req.addParameter("k", k);
        req.addParameter("content", Digest.encrypt("{\"ticket\":\"" + ticket + "\",\"a\":\"1\"}", cert));
        assertTrue(interceptor.preHandle(req, rsp, null));
        // The interceptor stores the cert so that replies can be encrypted with it.
        assertEquals(cert, req.getAttribute("cert"));
        assertEquals("1", utilsSvc.certParmsObj(req).get("a"));
        Map<String, String> result = utilsSvc.success(Collections.singletonMap("b", 2), req);
        // success with a request encrypts info with that cert, and successObj produces the same
        // ciphertext.
        assertEquals("{\"b\":2}", Digest.decrypt(result.get("info"), cert));
        assertEquals(result.get("info"), utilsSvc.successObj(Collections.singletonMap("b", 2), req).get("info"));
    }

    @Test
    public void helpers() {
        req.addHeader("Referer", "http://www.ps1.cn/login");
        utilsSvc.newToken(req, rsp, "id");
        // The cookie domain comes from the Referer host with its first label dropped.
        assertEquals("ps1.cn", rsp.getCookie("token").getDomain());
        req.setCookies(rsp.getCookies());
        assertEquals(utilsSvc.getCookies(req).get("token"), utilsSvc.getCookie(req, "token"));
        utilsSvc.clearCookies(req, rsp = new MockHttpServletResponse());
        // clearCookies expires the cookies by setting max age 0.
        assertEquals(0, rsp.getCookie("userid").getMaxAge());
        // 无Referer时Cookie不设域
        utilsSvc.newToken(new MockHttpServletRequest(), rsp = new MockHttpServletResponse(), "id");
        assertNull(rsp.getCookie("token").getDomain());
        // JSON参数与普通参数
        req.addPreferredLocale(Locale.CHINA);
        req.addParameter("jsonstr", "{\"baseid\":\"1\",\"i18n\":\"EN\"}");
        // base is derived from baseid by prefixing base, and the i18n in jsonstr overrides the
        // CHINA locale.
        assertEquals("{baseid=1, i18n=EN, base=base1}", utilsSvc.jsonParms(req).toString());
        req.removeParameter("jsonstr");
        req.addParameter("baseid", "2");
        req.addParameter("x", "");
        // Without jsonstr the plain parameters are used, the empty x is dropped, and i18n comes
        // from the CHINA locale as ZH.
        assertEquals("{baseid=2, i18n=ZH, base=base2}", utilsSvc.jsonParms(req).toString());
        // The Obj variant leaves out the derived base entry.
        assertEquals("{baseid=2, i18n=ZH}", utilsSvc.jsonParmsObj(req).toString());
        // Without a baseid, getBaseObj returns the bare prefix base.
        assertEquals("base", utilsSvc.getBaseObj(new HashMap<>()));
        req.setParameter("jsonstr", "{\"baseid\":3}");
        // A numeric baseid gives the same kind of base name.
        assertEquals("base3", utilsSvc.jsonParms(req).get("base"));
        // This request never went through the interceptor, so certParmsObj gives null.
        assertNull(utilsSvc.certParmsObj(req));
    }

    @Test
    public void clientIp() {
        // 本机代理追加的末个地址
        req.addHeader("X-Forwarded-For", "10.0.0.1, 10.9.8.7");
        // From the mock's default local remote address, the last X-Forwarded-For entry is taken as
        // the client.
        assertEquals("10.9.8.7", utilsSvc.clientIp(req));
        req.setRemoteAddr("203.0.113.9");
        // From a non-local remote address the header is ignored and that address is returned.
        assertEquals("203.0.113.9", utilsSvc.clientIp(req));
        req.setRemoteAddr("127.0.0.1");
        redisSvc.del("d.10.9.8.7");
        // With no d.<ip> entry for the forwarded client, the request is not denied.
        assertFalse(utilsSvc.denyIp(req, redisSvc));
        redisSvc.set("d.10.9.8.7", "999");
        // With the stored value at 999, one call still passes and the next call is denied.
        assertFalse(utilsSvc.denyIp(req, redisSvc));
        assertTrue(utilsSvc.denyIp(req, redisSvc));
    }
}
