/*
 * Integration tests for HttpService against an embedded JDK HttpServer on localhost port 18091,
 * started once for the whole class. The handler echoes the path, method, query, URL-decoded body
 * and Cookie header as JSON, answers /fail with 500, and guards /d with HTTP Digest authentication
 * for user u and password p in realm test. Replies are gzip-compressed whenever the client accepts
 * gzip, which makes the client decompress them. The tests parse each echo to check how each
 * HttpService method encodes parameters, adds the key k, builds URLs and handles failures.
 */
package cn.ps1.aolai;

import static org.junit.Assert.*;

import cn.ps1.aolai.service.HttpService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.Digest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/** 测试服务器在app.core、sso.url所指的18091端口 */
@RunWith(SpringRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class HttpTest {

    static final String URL = "http://localhost:18091";
    static HttpServer server;

    @Autowired
    HttpService httpSvc;
    @Autowired
    UtilsService utilsSvc;

    /**
     * Compression must happen before sendResponseHeaders, because the length passed there has to
     * be the final byte count.
     */
    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // 客户端接受gzip时压缩应答
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
                gz.write(bytes);
            }
            bytes = buf.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** /fail答500，/d要求Digest认证（u/p），其余回显请求 */
    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The body is URL-decoded before it is echoed, so a form value sent as 1+2 shows up as 1
        // 2.
        String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
        if (path.equals("/fail")) {
            reply(ex, 500, "failed");
        } else if (path.equals("/d")) {
            Map<String, String> p = new HashMap<>();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Collects the key=value pairs of the Authorization header, quoted or not; with no
            // header there are no pairs, so the check below fails.
            Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth == null ? "" : auth);
            while (m.find()) p.put(m.group(1), m.group(2));
            // Recomputes the HTTP Digest qop=auth response: HA1 hashes u:test:p, HA2 hashes
            // method:uri, and the expected value hashes HA1:nonce:nc:cnonce:qop:HA2.
            String ha1 = Digest.md5id("u:test:p"), ha2 = Digest.md5id(ex.getRequestMethod() + ":" + p.get("uri"));
            if (Digest.md5id(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
                    + p.get("qop") + ":" + ha2).equals(p.get("response"))) {
                // A request with no body gets secret back, and the download test saves it to a
                // file.
                reply(ex, 200, body.isEmpty() ? "secret" : body);
            } else {
                // The challenge with nonce n1 and qop auth prompts the client to retry with
                // credentials.
                ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", nonce=\"n1\", qop=\"auth\"");
                reply(ex, 401, "denied");
            }
        } else {
            Map<String, String> echo = new HashMap<>();
            echo.put("path", path);
            echo.put("method", ex.getRequestMethod());
            echo.put("query", ex.getRequestURI().getQuery());
            echo.put("body", body);
            echo.put("cookie", ex.getRequestHeaders().getFirst("Cookie"));
            reply(ex, 200, new ObjectMapper().writeValueAsString(echo));
        }
    }

    @BeforeClass
    public static void start() throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 18091), 0);
        server.createContext("/", HttpTest::handle);
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * a holds a space and b is empty, which shows how each method encodes values and whether it
     * drops empty ones.
     */
    static Map<String, String> parms() {
        Map<String, String> map = new HashMap<>();
        map.put("a", "1 2");
        map.put("b", "");
        return map;
    }

    @Test
    public void plainCalls() {
        Map<String, String> echo = utilsSvc.json2Map(httpSvc.doGet(URL + "/get?", parms()));
        // GET appends the parameters to a URL ending in ?, encodes the space as + and keeps the
        // empty b.
        assertEquals("a=1+2&b=", echo.get("query"));
        echo = utilsSvc.json2Map(httpSvc.doPost(URL + "/post", parms()));
        // The decoded POST body holds only a, so the empty b is not sent in a form post.
        assertEquals("a=1 2", echo.get("body"));
        // The three-argument doPost sends its second argument as the Cookie header, and the next
        // line shows that the plain form sends none.
        echo = utilsSvc.json2Map(httpSvc.doPost(URL + "/post", "sid=s1", parms()));
        assertEquals("sid=s1", echo.get("cookie"));
        assertNull(utilsSvc.json2Map(httpSvc.doPost(URL + "/post", parms())).get("cookie"));
        echo = httpSvc.jsonPost(URL + "/json", parms());
        // jsonPost sends the whole map as a single jsonstr form field and parses the JSON reply
        // into a map.
        assertEquals("jsonstr=" + utilsSvc.obj2Json(parms()), echo.get("body"));
        echo = utilsSvc.json2Map(httpSvc.urlConnect(URL + "/conn?", parms()));
        assertEquals("a=1+2&b=", echo.get("query"));
        assertEquals("GET", echo.get("method"));
        assertNull(echo.get("cookie"));
        // Given a string body and a method, urlConnect sends the text as the raw body.
        echo = utilsSvc.json2Map(httpSvc.urlConnect(URL + "/conn", "text", "PUT"));
        assertEquals("text", echo.get("body"));
        // A 500 reply makes both doGet and doPost return null.
        assertNull(httpSvc.doGet(URL + "/fail", null));
        assertNull(httpSvc.doPost(URL + "/fail", parms()));
    }

    @Test
    public void remoteCalls() {
        // ssoPost puts /sso/ in front of the name and adds k=aolaiKey to the body.
        Map<String, String> echo = httpSvc.ssoPost("login", parms());
        assertEquals("/sso/login", echo.get("path"));
        assertEquals("a=1 2&k=aolaiKey", echo.get("body"));
        // getMaster maps data to /aolai/wdata and, with no parameters, sends only the key.
        echo = utilsSvc.json2Map(httpSvc.getMaster("data", new HashMap<>()));
        assertEquals("/aolai/wdata", echo.get("path"));
        assertEquals("k=aolaiKey", echo.get("body"));
        MockHttpServletRequest req = new MockHttpServletRequest();
        // forward takes its parameters from the json request attribute and posts them to /sso/
        // plus the name.
        req.setAttribute("json", new HashMap<>(parms()));
        assertEquals("/sso/fwd", httpSvc.forward("fwd", req).get("path"));
    }

    @Test
    public void digestCalls() throws IOException {
        // With the right password the JSON body comes back unchanged; with a wrong one the request
        // is rejected and the method returns null.
        assertEquals("{\"x\":1}", httpSvc.digestJsonRequest("u", "p", URL + "/d", "{\"x\":1}", "POST"));
        assertNull(httpSvc.digestJsonRequest("u", "wrong", URL + "/d", "{\"x\":1}", "PUT"));
        File file = File.createTempFile("down", ".txt");
        // digestDownload writes the reply body to the file and returns false when authentication
        // fails.
        assertTrue(httpSvc.digestDownload("u", "p", URL + "/d", file.getPath()));
        assertEquals("secret", new String(Files.readAllBytes(file.toPath())));
        assertFalse(httpSvc.digestDownload("u", "wrong", URL + "/d", file.getPath()));
    }
}
