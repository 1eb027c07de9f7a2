// Stand-in for the SMS gateway that SendSms posts to (sms.url); the real gateway can't be had.
// It sends nothing: it checks the form fields mobile (11 digits) and vcode (digits), prints the
// message it would send, and answers {"status":"1"}, or {"status":"0"} for a bad mobile or code.
// Run: java stubs/SmsGateway.java [port]   (default 18090)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sms", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String mobile = form.getOrDefault("mobile", ""), vcode = form.getOrDefault("vcode", "");
            boolean ok = mobile.matches("\\d{11}") && vcode.matches("\\d+");
            if (ok) System.out.println("SMS to " + mobile + ": your verification code is " + vcode);
            byte[] out = ("{\"status\":\"" + (ok ? "1" : "0") + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("SMS gateway stand-in on port " + port);
    }
}
