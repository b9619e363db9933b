// Stand-in for the CRM server that Net calls, which can't be had here. It is not the real
// server: it keeps the reports it is sent, stores uploaded recordings in a folder and answers
// from what it received. It transcribes nothing and says so.
// Run: java stubs/CrmServer.java <port> (0 picks a free port; the first line names it).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrmServer {
    // Each call has its own endpoint path, so reports are kept by path.
    private static final Map<String, String> REPORTS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Path folder = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "crm-stub-recordings"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try { handle(exchange, folder); } catch (Exception error) { answer(exchange, 500, "error", String.valueOf(error)); }
        });
        server.start();
        System.out.println("CRM stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + ", recordings in " + folder);
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            answer(exchange, 401, "error", "Missing bearer token");
        } else if (query != null && query.startsWith("action=upload&name=")) {
            String name = java.net.URLDecoder.decode(query.substring(19), StandardCharsets.UTF_8);
            Path file = folder.resolve(path.replaceAll("[^A-Za-z0-9]", "_") + "-" + Path.of(name).getFileName());
            Files.write(file, body);
            String report = REPORTS.get(path);
            answer(exchange, 200,
                    "summary", "Recording " + name + " (" + body.length + " bytes) received; this stand-in transcribes nothing.",
                    "next_action", report == null ? "Report the call before its recording."
                            : "Follow up the " + field(report, "outcome") + " call of " + field(report, "duration") + " s.",
                    "note", "Stored as " + file);
        } else if ("report".equals(field(text, "action"))) {
            REPORTS.put(path, text);
            answer(exchange, 200, "note", "Logged " + field(text, "outcome") + " call of " + field(text, "duration") + " s.");
        } else {
            answer(exchange, 400, "error", "Unknown action");
        }
    }

    // Reads one top-level field of a flat JSON object, string or plain value.
    private static String field(String json, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        return !value.find() ? "" : value.group(2) != null ? value.group(2) : value.group(1);
    }

    private static void answer(HttpExchange exchange, int code, String... pairs) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
                    .append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        byte[] bytes = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println("  -> " + code + " " + new String(bytes, StandardCharsets.UTF_8));
    }
}
