/*
 * Stand-in for the OpenWeatherMap 2.5 web API, which the tests and the start cannot reach: not
 * part of the app. It answers /data/2.5/weather and /data/2.5/forecast/daily for the cities of
 * its data file (cities.json beside it, keyed by city id), on this machine's loopback address.
 */
package org.openweathermap.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer implements Closeable {

    private final HttpServer mServer;
    private final String mApiKey;
    private final JSONObject mCities;

    /**
     * Starts the server on a free port; it answers requests whose appid is the given key.
     */
    public WeatherServer(String apiKey) throws IOException, JSONException {
        mApiKey = apiKey;
        try (InputStream in = WeatherServer.class.getResourceAsStream("cities.json")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) data.write(buffer, 0, n);
            mCities = new JSONObject(data.toString("UTF-8"));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The base address that the app's weather server setting takes. */
    public String getBaseUrl() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        // Cities are looked up only by the id parameter. The real API also finds them by q,
        // lat/lon or zip, but here those requests get 404.
        JSONObject city = mCities.optJSONObject(String.valueOf(query.get("id")));
        try {
            if (!mApiKey.equals(query.get("appid"))) {
                reply(exchange, 401, new JSONObject().put("cod", 401).put("message", "Invalid API key."));
            } else if (city == null || !(path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast/daily"))) {
                reply(exchange, 404, new JSONObject().put("cod", "404").put("message", "city not found"));
            } else if (path.equals("/data/2.5/weather")) {
                // The stored reply is sent as it is. Parameters such as units and lang change the
                // values and wording in the real API but are ignored here.
                reply(exchange, 200, city.getJSONObject("weather"));
            } else {
                JSONArray days = city.getJSONObject("forecast").getJSONArray("list");
                int count = query.containsKey("cnt") ? Math.min(Integer.parseInt(query.get("cnt")), days.length()) : days.length();
                JSONArray list = new JSONArray();
                for (int i = 0; i < count; i++) list.put(days.get(i));
                reply(exchange, 200, new JSONObject().put("cod", "200").put("cnt", count).put("list", list));
            }
        } catch (JSONException | NumberFormatException e) {
            reply(exchange, 400, null);
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = (body != null ? body.toString() : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
