/*
 * Stand-in for the relay server's realtime WebSocket /ws/{relayId}, written for this project from what
 * the app's RealtimeConnection reads and sends: a "welcome" on open, a JSON "ping" every interval
 * (answered by the app's "pong"), a "pong" for each "ping" the app sends, and a "new_blob" wake-up
 * whenever a blob stored for this relay id lands in a mailbox. Messages carry both "type" and "event".
 */
package com.miravo.xentrop.stubs.relay;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public final class RealtimeSockets {

    private final Map<String, Set<Socket>> byRelayId = new ConcurrentHashMap<>();
    private final Duration pingInterval;
    private ScheduledExecutorService pinger;

    RealtimeSockets(Duration pingInterval) {
        this.pingInterval = pingInterval;
    }

    void start() {
        pinger = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "relay-stand-in-ping");
            thread.setDaemon(true);
            return thread;
        });
        long millis = pingInterval.toMillis();
        pinger.scheduleAtFixedRate(() -> {
            for (Set<Socket> sockets : byRelayId.values()) {
                for (Socket socket : sockets) socket.send(event("ping"));
            }
        }, millis, millis, TimeUnit.MILLISECONDS);
    }

    void stop() {
        if (pinger != null) pinger.shutdownNow();
    }

    Socket newSocket(String relayId) {
        return new Socket(relayId);
    }

    void notifyNewBlob(String relayId, String mailbox, RelayStandIn.Blob blob) {
        Map<String, Object> message = event("new_blob");
        message.put("mailbox", mailbox);
        message.put("blob_id", blob.id());
        message.put("timestamp", blob.timestamp());
        for (Socket socket : byRelayId.getOrDefault(relayId, Set.of())) socket.send(message);
    }

    private static Map<String, Object> event(String name) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", name);
        message.put("event", name);
        return message;
    }

    public final class Socket implements Session.Listener.AutoDemanding {
        private final String relayId;
        private volatile Session session;

        Socket(String relayId) {
            this.relayId = relayId;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            byRelayId.computeIfAbsent(relayId, key -> ConcurrentHashMap.newKeySet()).add(this);
            Map<String, Object> welcome = event("welcome");
            welcome.put("relay_id", relayId);
            send(welcome);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onWebSocketText(String text) {
            Object parsed;
            try {
                parsed = new JSON().fromJSON(text);
            } catch (RuntimeException e) {
                return;
            }
            if (!(parsed instanceof Map)) return;
            Map<String, Object> message = (Map<String, Object>) parsed;
            String type = RelayStandIn.string(message, "event");
            if (type == null) type = RelayStandIn.string(message, "type");
            if ("ping".equals(type)) send(event("pong"));
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            Set<Socket> sockets = byRelayId.get(relayId);
            if (sockets != null) sockets.remove(this);
        }

        synchronized void send(Map<String, Object> message) {
            Session current = session;
            if (current != null && current.isOpen()) current.sendText(new JSON().toJSON(message), Callback.NOOP);
        }
    }
}
