/*
 * Serves feed bytes over HTTP on the loopback interface for tests. Each request's path is logged
 * and then answered from the in-memory map, from the classpath resources, or with a 404. A held
 * path sends half its body at once and the rest a byte at a time until its latch opens, so a test
 * can catch a download part-way. The constructor starts the server and writes its URL into
 * ContentBaseUrl, so it must run before the app reads that setting.
 */
package com.appyet.activity;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * For tests and the start command: the feeds' server on a free loopback port. It serves the test
 * resources (feeds/, images/, media/), or what a test put at a path, each request on its own thread;
 * the app's ContentBaseUrl setting points at it.
 */
public class FeedServer {
    /**
     * Bodies keyed by request path with its leading slash, such as "/feeds/podcast.xml"; an entry
     * wins over a resource at the same path. The maps and list are concurrent because handler
     * threads read them while a test writes.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Paths whose body, from its half on, comes slowly until the latch opens: a download in progress. */
    public final Map<String, CountDownLatch> holds = new ConcurrentHashMap<String, CountDownLatch>();
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final String url;
    private final HttpServer server;

    public FeedServer(Context context) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for url below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Logged before the lookup, so paths that get a 404 are listed too.
            requests.add(path);
            byte[] body = files.get(path);
            try (InputStream in = FeedServer.class.getResourceAsStream(path)) {
                if (body == null && in != null) body = in.readAllBytes();
            }
            // A length of -1 sends no body. A held body still declares its full length, so the
            // client knows how much is still to come.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                CountDownLatch hold = holds.get(path);
                // A held 1000-byte body, for example, sends 500 bytes here.
                int sent = hold == null ? body.length : body.length / 2;
                exchange.getResponseBody().write(body, 0, sent);
                // a held body goes on a byte at a time, as a slow download, until the latch opens
                try {
                    // Each 50 ms wait that times out sends one more byte; the loop ends when the
                    // latch opens or the body runs out.
                    while (hold != null && sent < body.length && !hold.await(50, TimeUnit.MILLISECONDS)) {
                        exchange.getResponseBody().write(body[sent++]);
                        exchange.getResponseBody().flush();
                    }
                } catch (InterruptedException ex) {
                    // The handler may only throw IOException, so an interrupted wait is wrapped in
                    // one.
                    throw new IOException(ex);
                }
                // Sends whatever is left, which is nothing when the trickle already reached the
                // end.
                exchange.getResponseBody().write(body, sent, body.length - sent);
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a held download never blocks other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // commit() writes synchronously, so the setting is in place when the constructor returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ContentBaseUrl", url).commit();
    }

    public void stop() {
        server.stop(0);
    }
}
