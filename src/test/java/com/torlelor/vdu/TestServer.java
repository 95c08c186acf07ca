/*
 * Runs an in-process HTTP server for the tests. put registers a body and a content type for an
 * exact path, and url builds the address a client needs. One handler answers every request from
 * those maps and logs each path in requests first, so tests can tell which segments a download
 * fetched. held and release let a test stall a response partway, and hls loads a two-variant HLS
 * stream.
 */
package com.torlelor.vdu;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Serves files put into it from 127.0.0.1, and 404 for anything else; records the paths asked for. */
class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Paths whose body stops after its first 64 KB until release is counted down. */
    final List<String> held = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch release = new CountDownLatch(1);

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path is logged before the lookup, so requests that end in 404 are listed too.
            requests.add(path);
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // A held path sends 64 KB, flushes, then waits for release. After 20 s without
                    // it, the rest is never written and the response ends short of its declared
                    // length.
                    int first = held.contains(path) ? 65536 : body.length;
                    out.write(body, 0, first);
                    out.flush();
                    if (first < body.length && release.await(20, TimeUnit.SECONDS))
                        out.write(body, first, body.length - first);
                } catch (IOException | InterruptedException e) {
                    // the client stopped reading
                }
            }
            exchange.close();
        });
        // A thread per exchange keeps a held response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    TestServer put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return this;
    }

    TestServer put(String path, String type, String body) {
        return put(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A master playlist /hls/master.m3u8 with two variants of two segments each (10 s and 5.5 s). */
    TestServer hls() {
        String type = "application/vnd.apple.mpegurl";
        // The two variants are listed by a relative URL and an absolute URL. Each media playlist
        // names its first segment relatively and its second from the root, so all three URL forms
        // must resolve.
        put("/hls/master.m3u8", type, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1600000,RESOLUTION=1280x720\n" + url("/hls/high/index.m3u8") + "\n");
        for (String v : new String[]{"low", "high"}) {
            put("/hls/" + v + "/index.m3u8", type, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:5.5,\n/hls/" + v + "/seg1.ts\n#EXT-X-ENDLIST\n");
            for (int i = 0; i < 2; i++)
                put("/hls/" + v + "/seg" + i + ".ts", "video/mp2t", segment(v + i, v.equals("low") ? 100000 : 200000));
        }
        return this;
    }

    static byte[] segment(String mark, int size) {
        byte[] data = new byte[size];
        byte[] m = mark.getBytes(StandardCharsets.UTF_8);
        // The mark repeats through the data, e.g. low0 gives l, o, w, 0, l, o, w, 0 and so on, so
        // each segment's bytes differ and ordering mistakes show.
        for (int i = 0; i < size; i++)
            data[i] = m[i % m.length];
        return data;
    }

    @Override
    public void close() {
        // stop(0) does not wait for open exchanges to finish.
        server.stop(0);
    }
}
