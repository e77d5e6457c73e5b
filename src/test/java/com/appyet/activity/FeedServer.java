package com.appyet.activity;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For tests and the start command: the feeds' server on a free loopback port. It serves the test
 * resources (feeds/, images/, media/), or what a test put at a path; the app's ContentBaseUrl
 * setting points at it.
 */
public class FeedServer {
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final String url;
    private final HttpServer server;

    public FeedServer(Context context) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            try (InputStream in = FeedServer.class.getResourceAsStream(path)) {
                if (body == null && in != null) body = in.readAllBytes();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ContentBaseUrl", url).commit();
    }

    public void stop() {
        server.stop(0);
    }
}
