/*
 * Serves test audio over HTTP on the loopback address, and records local broadcasts. The
 * constructor binds a free port and starts serving at once, and url builds addresses for that
 * port. The gate latch is shared by the test thread and the handler threads, and decides when slow
 * responses finish; close opens it before stopping the server. record returns a list that fills in
 * as matching broadcasts arrive.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A loopback track server for one test: *.html is a page, missing* answers 404, slow* holds its
 * second half back until the gate opens, and anything else is AUDIO.
 */
final class Fixtures implements AutoCloseable {
    /**
     * Key prefix for intent extras; ScreenTest appends names such as FROM_URI to it.
     */
    static final String EXTRA = "com.calvotro.juiceworldsong.juicewrld.offline.extra.";
    static final byte[] AUDIO = new byte[20000];

    static {
        // The cast wraps each index to one byte, so the body repeats every 256 bytes: index 300
        // holds 44.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    Fixtures() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets other requests go on while a slow response waits on the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.startsWith("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean page = name.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
            // Every 200 response, page or audio, declares and sends all 20000 bytes of AUDIO.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 8192 bytes are flushed so that a client holds partial data before a
                // slow response pauses.
                out.write(AUDIO, 0, 8192);
                out.flush();
                if (name.startsWith("slow")) {
                    // The wait lasts at most ten seconds; if the gate stays shut, the rest is sent
                    // anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 8192, AUDIO.length - 8192);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // The gate opens first, so any handler still waiting is released.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered on this manager instance, which Host replaces for each
        // test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
