/*
 * Stand-in for the Valvira server, an ad service that can't be had here. It is not the real server:
 * it answers the SDK's requests on 127.0.0.1, from what each request carries, on the JDK's own HTTP server,
 * for the tests and the example (the SDK reaches it through useForDevelopment(true) and setDevDomain).
 */
package com.valvira.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValviraServer {

    /* The offers of the wall: offer_id N pays OFFER_CREDITS[N - 1] */
    private static final int[] OFFER_CREDITS = {10, 25, 50};

    /* A tracked offer: what it paid, when, and whether the wall page has reported it yet */
    private static class Conversion {
        int offerId;
        int credits;
        long time;
        boolean reported;
    }

    private final HttpServer server;
    /* Conversions by appid/user_id */
    private final Map<String, List<Conversion>> conversions = new HashMap<>();

    /** Listens on 127.0.0.1 at the given port, or a free one for 0. */
    public ValviraServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/init/", this::init);
        server.createContext("/sdk/wall/", this::wall);
        server.createContext("/sdk/offer/", ex -> answer(ex, "text/html", "<p>Offer " + query(ex).get("offer_id") + "</p>"));
        server.createContext("/sdk/track/", this::track);
        server.createContext("/sdk/get_user_conversions/", this::userConversions);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    private void init(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String wall = "";
        if (q.get("user_id").isEmpty()) {
            wall = "user_id is required";
        } else if (!q.get("appid").isEmpty() && !q.get("secretkey").isEmpty()) {
            wall = base() + "/sdk/wall/?" + ex.getRequestURI().getRawQuery().replace("type=sdk&", "");
        }
        answer(ex, "application/json", "{\"response\": \"" + wall + "\"}");
    }

    /* The wall page: a link per offer, then the credits of the conversions not yet reported */
    private void wall(HttpExchange ex) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><h1>Offers</h1>");
        for (int i = 0; i < OFFER_CREDITS.length; i++) {
            page.append("<p><a href=\"").append(base()).append("/sdk/offer/?offer_id=").append(i + 1)
                    .append("\">Offer ").append(i + 1).append(": ").append(OFFER_CREDITS[i]).append(" credits</a></p>");
        }
        int credits = 0;
        int total = 0;
        synchronized (conversions) {
            for (Conversion c : userList(query(ex))) {
                total += c.credits;
                if (!c.reported) {
                    credits += c.credits;
                    c.reported = true;
                }
            }
        }
        if (credits > 0) {
            page.append("<script>ValviraSDK.adCredited('{\"credits\": ").append(credits)
                    .append(", \"total_credits\": ").append(total).append("}');</script>");
        }
        answer(ex, "text/html", page.append("</body></html>").toString());
    }

    private void track(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        Map<String, String> q = query(ex);
        int offerId;
        try {
            offerId = Integer.parseInt(q.get("offer_id"));
        } catch (NumberFormatException e) {
            offerId = 0;
        }
        if (!"POST".equals(ex.getRequestMethod()) || offerId < 1 || offerId > OFFER_CREDITS.length) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        Conversion c = new Conversion();
        c.offerId = offerId;
        c.credits = OFFER_CREDITS[offerId - 1];
        c.time = System.currentTimeMillis();
        synchronized (conversions) {
            userList(q).add(c);
        }
        answer(ex, "application/json", "{\"response\": " + json(c) + "}");
    }

    private void userConversions(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        long from = q.containsKey("from_timestamp") ? Long.parseLong(q.get("from_timestamp")) : 0;
        List<String> found = new ArrayList<>();
        synchronized (conversions) {
            for (Conversion c : userList(q)) {
                if (c.time >= from) {
                    found.add(json(c));
                }
            }
        }
        answer(ex, "application/json", "{\"response\": [" + String.join(", ", found) + "]}");
    }

    private List<Conversion> userList(Map<String, String> q) {
        return conversions.computeIfAbsent(q.get("appid") + "/" + q.get("user_id"), k -> new ArrayList<>());
    }

    private static String json(Conversion c) {
        return "{\"offer_id\": " + c.offerId + ", \"credits\": " + c.credits + ", \"time\": " + c.time + "}";
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void answer(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
