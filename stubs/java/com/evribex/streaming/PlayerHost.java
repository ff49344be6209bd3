package com.evribex.streaming;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a PC player host that takes streamed haptic frames: a WebSocket server on port
 * 15881 of one address of the test network (stubs/lan), recording each text frame it receives.
 * It plays nothing. It can close its connections, as a host that drops would.
 */
public class PlayerHost extends WebSocketServer {
    public static final int PORT = 15881;

    public final List<String> frames = new CopyOnWriteArrayList<>();
    public final AtomicInteger connections = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    private PlayerHost(String ip) {
        super(new InetSocketAddress(ip, PORT));
        setReuseAddr(true);
    }

    /** A host listening on ip, once it accepts connections. */
    public static PlayerHost start(String ip) throws InterruptedException {
        PlayerHost host = new PlayerHost(ip);
        host.start();
        if (!host.started.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("host " + ip + " did not start");
        }
        return host;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        connections.incrementAndGet();
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        frames.add(message);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
    }

    /** Closes every open connection; the host keeps listening. */
    public void dropConnections() {
        for (WebSocket connection : getConnections()) {
            connection.close();
        }
    }

    public void shutdown() throws InterruptedException {
        stop(1000);
    }
}
