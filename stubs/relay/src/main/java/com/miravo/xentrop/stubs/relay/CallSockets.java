/*
 * Stand-in for the relay server's call WebSocket /call/ws, written for this project from what the
 * app's CallRealtimeConnection sends and reads:
 *
 *   {"type":"subscribe","mailbox"}          -> {"type":"welcome","relay_enabled":true,"udp_port":0}
 *   {"type":"signal","to","data"}            -> the peer subscribed to "to" gets
 *                                               {"type":"delivery","from_mailbox","data"}
 *   {"type":"bridge_join","call_id","capability","endpoint_slot","capability_expiry",
 *    "capability_nonce","capability_proof"}  -> {"type":"relay_ready","call_id","participant_id","udp_token"}
 *   {"type":"bridge_leave","call_id"}
 *   {"type":"ping"}                          -> {"type":"pong"}
 *   binary media frames                      -> forwarded as they are to the other members of the
 *                                               sender's bridge room, or, before any join, to the peer
 *                                               it last exchanged signals with
 *
 * Media goes over this WebSocket only: the stand-in has no UDP relay, so it announces udp_port 0.
 */
package com.miravo.xentrop.stubs.relay;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public final class CallSockets {

    private final Map<String, Socket> byMailbox = new HashMap<>();
    private final Map<String, List<Socket>> rooms = new HashMap<>();
    private final AtomicLong participantIds = new AtomicLong();

    Socket newSocket() {
        return new Socket();
    }

    private static Map<String, Object> message(String type) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        return message;
    }

    /** HMAC-SHA1 keyed by the capability over "callId|purpose|expiry|nonce", Base64. */
    private static String capabilityProof(String capability, String callId, String purpose, String expiry, String nonce)
            throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(capability.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] proof = mac.doFinal((callId + "|" + purpose + "|" + expiry + "|" + nonce).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(proof);
    }

    public final class Socket implements Session.Listener.AutoDemanding {
        private volatile Session session;
        private String mailbox;
        private String roomId;
        private Socket peer;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onWebSocketText(String text) {
            Object parsed;
            try {
                parsed = new JSON().fromJSON(text);
            } catch (RuntimeException e) {
                sendError("malformed message");
                return;
            }
            if (!(parsed instanceof Map)) {
                sendError("malformed message");
                return;
            }
            Map<String, Object> json = (Map<String, Object>) parsed;
            String type = RelayStandIn.string(json, "type");
            if (type == null) type = "";
            switch (type) {
                case "subscribe" -> subscribe(RelayStandIn.string(json, "mailbox"));
                case "signal" -> signal(RelayStandIn.string(json, "to"), RelayStandIn.string(json, "data"));
                case "bridge_join" -> bridgeJoin(json);
                case "bridge_leave" -> {
                    synchronized (CallSockets.this) {
                        leaveRoom();
                    }
                }
                case "ping" -> send(message("pong"));
                default -> sendError("unknown message type: " + type);
            }
        }

        private void subscribe(String requested) {
            if (requested == null || requested.isBlank()) {
                sendError("mailbox required");
                return;
            }
            synchronized (CallSockets.this) {
                if (mailbox != null && byMailbox.get(mailbox) == this) byMailbox.remove(mailbox);
                mailbox = requested;
                byMailbox.put(requested, this);
            }
            Map<String, Object> welcome = message("welcome");
            welcome.put("relay_enabled", true);
            welcome.put("udp_port", 0);
            send(welcome);
        }

        private void signal(String to, String data) {
            Socket target;
            String from;
            synchronized (CallSockets.this) {
                from = mailbox;
                target = to == null ? null : byMailbox.get(to);
                if (from != null && target != null) {
                    peer = target;
                    target.peer = this;
                }
            }
            if (from == null) {
                sendError("subscribe first");
            } else if (data == null || data.isEmpty()) {
                sendError("signal data required");
            } else if (target == null) {
                sendError("recipient not connected");
            } else {
                Map<String, Object> delivery = message("delivery");
                delivery.put("from_mailbox", from);
                delivery.put("data", data);
                target.send(delivery);
            }
        }

        private void bridgeJoin(Map<String, Object> json) {
            String callId = RelayStandIn.string(json, "call_id");
            String capability = RelayStandIn.string(json, "capability");
            String expiry = RelayStandIn.string(json, "capability_expiry");
            String nonce = RelayStandIn.string(json, "capability_nonce");
            String proof = RelayStandIn.string(json, "capability_proof");
            if (callId == null || capability == null || expiry == null || nonce == null || proof == null
                    || RelayStandIn.string(json, "endpoint_slot") == null) {
                sendError("incomplete bridge_join");
                return;
            }
            try {
                if (Long.parseLong(expiry) < System.currentTimeMillis()) {
                    sendError("capability expired");
                    return;
                }
                if (!capabilityProof(capability, callId, "bridge_join", expiry, nonce).equals(proof)) {
                    sendError("capability proof rejected");
                    return;
                }
            } catch (Exception e) {
                sendError("capability proof rejected");
                return;
            }
            synchronized (CallSockets.this) {
                leaveRoom();
                roomId = callId;
                rooms.computeIfAbsent(callId, key -> new ArrayList<>()).add(this);
            }
            Map<String, Object> ready = message("relay_ready");
            ready.put("call_id", callId);
            ready.put("participant_id", participantIds.incrementAndGet());
            ready.put("udp_token", RelayStandIn.token());
            send(ready);
        }

        /** Called with the hub locked. */
        private void leaveRoom() {
            if (roomId == null) return;
            List<Socket> members = rooms.get(roomId);
            if (members != null) {
                members.remove(this);
                if (members.isEmpty()) rooms.remove(roomId);
            }
            roomId = null;
        }

        @Override
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
            byte[] frame = new byte[payload.remaining()];
            payload.get(frame);
            callback.succeed();
            List<Socket> targets = new ArrayList<>();
            synchronized (CallSockets.this) {
                List<Socket> members = roomId == null ? null : rooms.get(roomId);
                if (members != null) {
                    for (Socket member : members) if (member != this) targets.add(member);
                } else if (peer != null) {
                    targets.add(peer);
                }
            }
            for (Socket target : targets) target.sendBinary(frame);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (CallSockets.this) {
                if (mailbox != null && byMailbox.get(mailbox) == this) byMailbox.remove(mailbox);
                leaveRoom();
                for (Socket other : byMailbox.values()) if (other.peer == this) other.peer = null;
                peer = null;
            }
        }

        private void sendError(String text) {
            Map<String, Object> error = message("error");
            error.put("message", text);
            send(error);
        }

        synchronized void send(Map<String, Object> message) {
            Session current = session;
            if (current != null && current.isOpen()) current.sendText(new JSON().toJSON(message), Callback.NOOP);
        }

        synchronized void sendBinary(byte[] frame) {
            Session current = session;
            if (current != null && current.isOpen()) current.sendBinary(ByteBuffer.wrap(frame), Callback.NOOP);
        }
    }
}
