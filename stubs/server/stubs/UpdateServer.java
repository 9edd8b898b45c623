/*
 * Stand-in for the update server behind LocatorConstant.AUTO_LOCATOR_UPDATE_URL, on 127.0.0.1.
 * It answers the newest version and url for a package and channel from a data file with lines
 * "package channel version url", as JSON {"ver": version, "url": url}; 404 for one it does not know.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer implements HttpHandler {

    private final Path data;
    private HttpServer server;

    public UpdateServer(Path data) {
        this.data = data;
    }

    public UpdateServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String answer = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && f[0].equals(query.get("package")) && f[1].equals(query.get("channel"))) {
                answer = "{\"ver\": " + Integer.parseInt(f[2]) + ", \"url\": \"" + f[3] + "\"}";
            }
        }
        byte[] body = (answer == null ? "unknown package or channel" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 38009;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/updates.txt");
        new UpdateServer(data).start(port);
        System.out.println("update server stand-in on 127.0.0.1:" + port + " from " + data);
    }
}
