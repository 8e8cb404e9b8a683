/*
 * Stand-in for the licence (authentication) server that the game asks every 30th launch
 * (Game.authenticate, at UrlConfig.registUrl). The real server cannot be had; this one ALWAYS
 * refuses. The game reaches it through the JDK's proxy settings:
 *
 *     java stubs/LicenceServer.java [port]          (prints "listening on PORT"; port 0 = any)
 *     ... -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 *
 * Every request gets "403" and the body "NG\n<reason>", the reason naming the product id and
 * user the request carried.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            String reason = "no licence for product " + query.getOrDefault("pid", "?") + " (user "
                    + query.getOrDefault("uid", "?") + ")";
            System.out.println("refused " + exchange.getRequestURI() + ": " + reason);
            byte[] body = ("NG\n" + reason + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }
}
