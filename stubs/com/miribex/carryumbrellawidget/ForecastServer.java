/*
 * Stand-in for the forecast service (ForecastSpaceData), which can't be reached here: a small HTTP
 * server on this machine's loopback that the app reaches through the JVM's http.proxyHost and
 * http.proxyPort settings. Its forecasts are rows of "nx ny hours category value" (hours after the
 * requested base date and time; TMN falls at 0600 and TMX at 1500 of that day). For a request it
 * answers that cell's rows, at most numOfRows, in the service's XML on one line.
 */
package com.miribex.carryumbrellawidget;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForecastServer {
    private static final DateTimeFormatter BASE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private final HttpServer server;
    private volatile List<String[]> rows = new ArrayList<>();

    public ForecastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Takes the forecast rows; blank lines and lines starting with # are skipped. */
    public void load(List<String> lines) {
        List<String[]> parsed = new ArrayList<>();
        for (String line : lines) {
            String row = line.trim();
            if (!row.isEmpty() && !row.startsWith("#")) {
                parsed.add(row.split("\\s+"));
            }
        }
        rows = parsed;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/ForecastSpaceData")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        String baseDate = query.get("base_date");
        String baseTime = query.get("base_time");
        LocalDateTime base = LocalDateTime.parse(baseDate + baseTime, BASE);
        int numOfRows = Integer.parseInt(query.get("numOfRows"));

        StringBuilder items = new StringBuilder();
        int total = 0;
        for (String[] row : rows) {
            if (!row[0].equals(query.get("nx")) || !row[1].equals(query.get("ny"))) {
                continue;
            }
            if (total++ >= numOfRows) {
                continue;
            }
            LocalDateTime slot = base.plusHours(Long.parseLong(row[2]));
            if (row[3].equals("TMN")) {
                slot = slot.withHour(6);
            } else if (row[3].equals("TMX")) {
                slot = slot.withHour(15);
            }
            String fcst = slot.format(BASE);
            items.append("<item><baseDate>").append(baseDate).append("</baseDate><baseTime>").append(baseTime)
                    .append("</baseTime><category>").append(row[3]).append("</category><fcstDate>")
                    .append(fcst, 0, 8).append("</fcstDate><fcstTime>").append(fcst, 8, 12)
                    .append("</fcstTime><fcstValue>").append(row[4]).append("</fcstValue><nx>").append(row[0])
                    .append("</nx><ny>").append(row[1]).append("</ny></item>");
        }
        // The request's pageNo is ignored: the answer is always page 1, where the service would
        // return the rows of the requested page.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><response><header>"
                + "<resultCode>0000</resultCode><resultMsg>OK</resultMsg></header><body><items>" + items
                + "</items><numOfRows>" + numOfRows + "</numOfRows><pageNo>1</pageNo><totalCount>" + total
                + "</totalCount></body></response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
