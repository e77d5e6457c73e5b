/*
 * Stand-in for the Twitter API (it can't be had here): serves the tweets of stubs/twitter.json as
 * user, search, collection and list timelines (JSON arrays of tweets, newest first), and refuses
 * (401) any request whose Basic authorization is not the data file's consumer key and secret.
 * Run: java twitterapi.TwitterApiServer [port] [data file]; the app's "TwitterApiBaseUrl" setting
 * points at http://127.0.0.1:PORT/.
 */
package twitterapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class TwitterApiServer {
    private final JsonObject data;
    private final List<JsonObject> tweets = new ArrayList<>();

    private TwitterApiServer(JsonObject data) {
        this.data = data;
        for (JsonElement tweet : data.getAsJsonArray("tweets")) tweets.add(tweet.getAsJsonObject());
        tweets.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/twitter.json"));
        System.out.println("Twitter API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address (port 0: any free port). */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        TwitterApiServer api = new TwitterApiServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String key = data.get("consumer_key").getAsString() + ":" + data.get("consumer_secret").getAsString();
        // Requests must carry Basic credentials built from the data file's consumer key and
        // secret, whereas the real v1.1 API accepts those only at its token endpoint and expects a
        // Bearer token on timeline calls.
        String expected = "Basic " + Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        Predicate<JsonObject> filter;
        switch (exchange.getRequestURI().getPath()) {
            case "/1.1/statuses/user_timeline.json":
                filter = tweet -> tweet.getAsJsonObject("user").get("screen_name").getAsString()
                        .equalsIgnoreCase(query.getOrDefault("screen_name", ""));
                break;
            // Search here returns a bare array of tweets whose text contains every query word,
            // whereas the real endpoint parses its own query syntax and returns an object holding
            // a statuses array plus search metadata.
            case "/1.1/search/tweets.json":
                String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
                filter = tweet -> {
                    String text = tweet.get("text").getAsString().toLowerCase(Locale.ROOT);
                    for (String word : words) if (!text.contains(word)) return false;
                    return true;
                };
                break;
            // Collection entries also come back here as a bare array of tweets, whereas the real
            // endpoint returns an object, not an array.
            case "/1.1/collections/entries.json":
                JsonObject collection = find("collections", c -> c.get("id").getAsString().equals(query.get("id")));
                filter = tweet -> collection != null && collection.getAsJsonArray("tweet_ids").contains(tweet.get("id"));
                break;
            case "/1.1/lists/statuses.json":
                JsonObject list = find("lists", l -> l.get("slug").getAsString().equals(query.get("slug"))
                        && l.get("owner_screen_name").getAsString().equalsIgnoreCase(query.get("owner_screen_name")));
                filter = tweet -> list != null && list.getAsJsonArray("members").contains(tweet.getAsJsonObject("user").get("screen_name"));
                break;
            default:
                reply(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
                return;
        }
        int count = Math.min(Integer.parseInt(query.getOrDefault("count", "20")), 200);
        JsonArray found = new JsonArray();
        for (JsonObject tweet : tweets) {
            if (found.size() < count && filter.test(tweet)) found.add(tweet);
        }
        reply(exchange, 200, new Gson().toJson(found));
    }

    /** The first entry of the data file's array that matches, or null. */
    private JsonObject find(String array, Predicate<JsonObject> match) {
        for (JsonElement each : data.getAsJsonArray(array)) {
            if (match.test(each.getAsJsonObject())) return each.getAsJsonObject();
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
