/*
 * Stand-in for the game's server, which can't be had here: an HTTP server on loopback, at the port that
 * util/background.tsv's addresses name, whose answers are computed from each request. It serves the
 * session's two requests and the purchase check; the pages that only the WebView loads it does not serve.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    public static final int PORT = 18734;

    final HttpServer server;
    final SecureRandom random = new SecureRandom();
    final Set<String> nonces = ConcurrentHashMap.newKeySet();
    final Map<String, String> players = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        // First request of a session: a line with a fresh nonce.
        server.createContext("/kr/session.php", exchange -> answer(exchange, "register.php?_nonce=" + issueNonce()));
        // Second: a new player for a nonce that was issued (once), nothing for any other.
        server.createContext("/kr/register.php", exchange -> answer(exchange, register(query(exchange).get("_nonce"))));
        // Purchase check: 1 for a known player, sku 1 to 4 and a purchase token, else 0.
        server.createContext("/kr/verify.php", exchange -> {
            Map<String, String> query = query(exchange);
            String token = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("recp");
            boolean valid = players.containsKey(String.valueOf(query.get("n")))
                    && String.valueOf(query.get("sku")).matches("[1-4]") && token != null && !token.isEmpty();
            answer(exchange, valid ? "1" : "0");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    String issueNonce() {
        String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        nonces.add(nonce);
        return nonce;
    }

    String register(String nonce) {
        if (nonce == null || !nonces.remove(nonce)) {
            return "";
        }
        String name = "knight" + (players.size() + 1);
        String recipient = Integer.toHexString(random.nextInt() & Integer.MAX_VALUE);
        players.put(name, recipient);
        return "KLREG-*-" + name + "-*-" + recipient;
    }

    Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length == 2 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    void answer(HttpExchange exchange, String body) throws IOException {
        requests.incrementAndGet();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
