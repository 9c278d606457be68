/*
 * Gives each test its own HTTP server, replying to a path with its entry in replies if set, else
 * the stub file of that name, else 404. Text replies have the stub host swapped for the real one,
 * so links inside them lead back here. Tests read requests and count to prove what was or was not
 * fetched, and must call stop in tearDown. waitFor lets tests poll for results that arrive
 * asynchronously by pumping the main looper.
 */
package com.eldavex.chamt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// Serves the files of stubs/server on a free port of this machine, with their links pointed at
// it, and records each request as "name user-agent". With -Dchamt.server=<base url> the tests
// use that server instead (the README's start).
class TestServer {
    /**
     * The host the stub files' links are written with; every reply but images has it replaced by
     * this server's host.
     */
    private static final String STUB_HOST = "127.0.0.1:8000";
    final String base;
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Reply bodies keyed by path without the leading slash; they win over files and are rewritten
     * the same way.
     */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    private HttpServer server;

    TestServer() throws IOException {
        String given = System.getProperty("chamt.server");
        if (given != null) {
            base = given;
            // With an outside server nothing starts here, so server stays null, requests stays
            // empty and replies have no effect.
            return;
        }
        // Port 0 lets the system choose a free port, read back on the next line, so runs do not
        // clash over one port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "127.0.0.1:" + server.getAddress().getPort();
        base = "http://" + host + "/";
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // getFirst gives null when no User-Agent was sent, so the record then ends in null.
            requests.add(name + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            Path file = Paths.get("stubs/server", name);
            byte[] body = replies.containsKey(name) ? replies.get(name).getBytes(UTF_8)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // PNG bytes are left alone, since decoding them as text would corrupt them.
            if (body != null && !name.endsWith(".png")) {
                body = new String(body, UTF_8).replace(STUB_HOST, host).getBytes(UTF_8);
            }
            // -1 tells HttpServer there is no body, as for the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    long count(String name) {
        return requests.stream().filter(r -> r.startsWith(name + " ")).count();
    }

    void stop() {
        if (server != null) {
            // Delay 0 stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    // Runs the main looper until the condition holds, as replies arrive from other threads.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each followed by running the tasks queued
        // on the main looper, so results posted from worker threads get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }
}
