/*
 * Stand-in for the relay server, which can't be had here. A small working server on this machine,
 * written for this project from what the app's RelayClient, RealtimeConnection and
 * CallRealtimeConnection send and expect. It keeps everything in memory:
 *
 *   POST   /v1/blobs                   {"mailbox","data"(base64),"relay_id"?} -> 201 {"id","timestamp"}
 *   GET    /v1/blobs/{mailbox}          -> {"blobs":[{"id","data","timestamp"}]}
 *   DELETE /v1/blobs/{mailbox}/{id}     -> {"deleted":true|false}
 *   POST   /v1/media/upload-url         {"size"} -> {"blob_id","upload_url","cdn_url","download_token"}
 *   PUT    {upload_url}                 the media bytes
 *   POST   /v1/media/download-url       {"blob_id","download_token"} -> {"url"} (403 on a wrong token)
 *   GET    {url}                        the media bytes
 *   POST   /v1/push/register            {"relay_id","platform","push_token","push_ownership_secret"?}
 *                                       -> {"push_ownership_secret"} (401 on a wrong secret)
 *   WS     /ws/{relayId}                welcome, ping/pong, new_blob wake-ups (see RealtimeSockets)
 *   WS     /call/ws                     subscribe, signals, bridge rooms, media frames (see CallSockets)
 *
 * Start by hand: mvn -q -f stubs/relay/pom.xml compile exec:java -Drelay.port=8787
 * (or pass the port as the first argument; -Drelay.host sets the address, localhost unless set).
 * Port 0 picks a free one.
 */
package com.miravo.xentrop.stubs.relay;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public final class RelayStandIn implements AutoCloseable {

    /** System property naming the address to listen on, this machine's loopback unless set. */
    public static final String HOST_PROPERTY = "relay.host";
    /** System property naming the port; the first program argument wins over it. */
    public static final String PORT_PROPERTY = "relay.port";
    /** System property naming the seconds between the server's JSON pings on /ws/{relayId}. */
    public static final String PING_SECONDS_PROPERTY = "relay.pingSeconds";

    private static final SecureRandom RANDOM = new SecureRandom();

    record Blob(String id, byte[] data, String timestamp) {}

    static final class Media {
        final String uploadSecret = token();
        final String downloadToken = token();
        final String downloadSignature = token();
        volatile byte[] bytes;
    }

    static final class PushRegistration {
        String platform;
        String pushToken;
        String ownershipSecret;
    }

    private final Map<String, List<Blob>> mailboxes = new ConcurrentHashMap<>();
    private final Map<String, Media> media = new ConcurrentHashMap<>();
    private final Map<String, PushRegistration> pushRegistrations = new ConcurrentHashMap<>();
    private final RealtimeSockets realtime;
    private final CallSockets calls = new CallSockets();
    private final Server server;
    private final ServerConnector connector;

    public RelayStandIn(int port) {
        this(port, Duration.ofSeconds(Long.getLong(PING_SECONDS_PROPERTY, 30L)));
    }

    public RelayStandIn(int port, Duration pingInterval) {
        realtime = new RealtimeSockets(pingInterval);
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost(System.getProperty(HOST_PROPERTY, "localhost"));
        connector.setPort(port);
        connector.setIdleTimeout(Duration.ofMinutes(5).toMillis());
        server.addConnector(connector);
        WebSocketUpgradeHandler websockets = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(5));
            container.setMaxBinaryMessageSize(8L * 1024 * 1024);
            container.setMaxTextMessageSize(1024L * 1024);
            container.addMapping("/ws/*", (request, response, callback) ->
                realtime.newSocket(Request.getPathInContext(request).substring("/ws/".length())));
            container.addMapping("/call/ws", (request, response, callback) -> calls.newSocket());
        });
        websockets.setHandler(new HttpRoutes());
        server.setHandler(websockets);
    }

    public RelayStandIn start() throws Exception {
        server.start();
        realtime.start();
        return this;
    }

    public int port() {
        return connector.getLocalPort();
    }

    /** The base URL the app's relay setting takes. */
    public String url() {
        return "http://" + connector.getHost() + ":" + port();
    }

    @Override
    public void close() throws Exception {
        realtime.stop();
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 8787);
        RelayStandIn relay = new RelayStandIn(port).start();
        System.out.println("Relay stand-in listening on " + relay.url());
        relay.server.join();
    }

    static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Stores a blob in its mailbox and wakes the recipient's realtime sockets when a relay id is named. */
    Blob storeBlob(String mailbox, byte[] data, String relayId) {
        Blob blob = new Blob(UUID.randomUUID().toString(), data, Instant.now().toString());
        mailboxes.computeIfAbsent(mailbox, key -> new CopyOnWriteArrayList<>()).add(blob);
        if (relayId != null && !relayId.isBlank()) {
            realtime.notifyNewBlob(relayId, mailbox, blob);
        }
        return blob;
    }

    /** The plain HTTP part; WebSocket upgrades are taken before it. */
    private final class HttpRoutes extends Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) {
            String path = Request.getPathInContext(request);
            String method = request.getMethod();
            String[] parts = path.substring(1).split("/");
            try {
                if (parts.length >= 2 && parts[0].equals("v1") && parts[1].equals("blobs")) {
                    if (method.equals("POST") && parts.length == 2) {
                        Map<String, Object> body = readJson(request);
                        String mailbox = string(body, "mailbox");
                        String data = string(body, "data");
                        if (mailbox == null || mailbox.isBlank() || data == null) {
                            return error(response, callback, 400, "mailbox and data required");
                        }
                        Blob blob = storeBlob(mailbox, Base64.getDecoder().decode(data), string(body, "relay_id"));
                        return json(response, callback, 201, Map.of("id", blob.id(), "timestamp", blob.timestamp()));
                    }
                    if (method.equals("GET") && parts.length == 3) {
                        List<Object> blobs = new ArrayList<>();
                        for (Blob blob : mailboxes.getOrDefault(parts[2], List.of())) {
                            blobs.add(Map.of(
                                "id", blob.id(),
                                "data", Base64.getEncoder().encodeToString(blob.data()),
                                "timestamp", blob.timestamp()));
                        }
                        return json(response, callback, 200, Map.of("blobs", blobs));
                    }
                    if (method.equals("DELETE") && parts.length == 4) {
                        List<Blob> blobs = mailboxes.getOrDefault(parts[2], List.of());
                        boolean deleted = blobs.removeIf(blob -> blob.id().equals(parts[3]));
                        return json(response, callback, 200, Map.of("deleted", deleted));
                    }
                }
                if (parts.length >= 3 && parts[0].equals("v1") && parts[1].equals("media")) {
                    if (method.equals("POST") && parts[2].equals("upload-url")) {
                        String blobId = UUID.randomUUID().toString();
                        Media entry = new Media();
                        media.put(blobId, entry);
                        String base = baseUrl(request) + "/v1/media/" + blobId;
                        Map<String, Object> answer = new LinkedHashMap<>();
                        answer.put("blob_id", blobId);
                        answer.put("upload_url", base + "?upload=" + entry.uploadSecret);
                        answer.put("cdn_url", base);
                        answer.put("download_token", entry.downloadToken);
                        return json(response, callback, 200, answer);
                    }
                    if (method.equals("POST") && parts[2].equals("download-url")) {
                        Map<String, Object> body = readJson(request);
                        String blobId = string(body, "blob_id");
                        Media entry = blobId == null ? null : media.get(blobId);
                        if (entry == null || entry.bytes == null) {
                            return error(response, callback, 404, "no such media");
                        }
                        if (!entry.downloadToken.equals(string(body, "download_token"))) {
                            return error(response, callback, 403, "wrong download token");
                        }
                        String url = baseUrl(request) + "/v1/media/" + blobId + "?sig=" + entry.downloadSignature;
                        return json(response, callback, 200, Map.of("url", url));
                    }
                    Media entry = media.get(parts[2]);
                    if (entry == null) {
                        return error(response, callback, 404, "no such media");
                    }
                    var query = Request.extractQueryParameters(request);
                    if (method.equals("PUT")) {
                        if (!entry.uploadSecret.equals(query.getValue("upload"))) {
                            return error(response, callback, 403, "wrong upload signature");
                        }
                        try (InputStream in = Request.asInputStream(request)) {
                            entry.bytes = in.readAllBytes();
                        }
                        return json(response, callback, 200, Map.of("blob_id", parts[2], "size", entry.bytes.length));
                    }
                    if (method.equals("GET")) {
                        byte[] bytes = entry.bytes;
                        if (!entry.downloadSignature.equals(query.getValue("sig"))) {
                            return error(response, callback, 403, "wrong download signature");
                        }
                        if (bytes == null) {
                            return error(response, callback, 404, "not uploaded");
                        }
                        response.setStatus(200);
                        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/octet-stream");
                        response.getHeaders().put(HttpHeader.CONTENT_LENGTH, bytes.length);
                        response.write(true, ByteBuffer.wrap(bytes), callback);
                        return true;
                    }
                }
                if (method.equals("POST") && path.equals("/v1/push/register")) {
                    return registerPush(request, response, callback);
                }
                return error(response, callback, 404, "not found");
            } catch (IllegalArgumentException e) {
                return error(response, callback, 400, e.getMessage());
            } catch (Exception e) {
                return error(response, callback, 500, e.getMessage());
            }
        }

        /**
         * The first registration of a relay id, or one without a secret, claims it and gets a new
         * ownership secret. One with the stored secret updates the token; one with another secret is
         * refused with 401.
         */
        private boolean registerPush(Request request, Response response, Callback callback) throws Exception {
            Map<String, Object> body = readJson(request);
            String relayId = string(body, "relay_id");
            String pushToken = string(body, "push_token");
            if (relayId == null || relayId.isBlank() || pushToken == null || pushToken.isBlank()) {
                return error(response, callback, 400, "relay_id and push_token required");
            }
            String presented = string(body, "push_ownership_secret");
            String issued = null;
            synchronized (pushRegistrations) {
                PushRegistration registration = pushRegistrations.get(relayId);
                if (registration != null && presented != null && !presented.equals(registration.ownershipSecret)) {
                    return error(response, callback, 401, "push ownership proof rejected");
                }
                if (registration == null || presented == null) {
                    registration = new PushRegistration();
                    registration.ownershipSecret = issued = token();
                    pushRegistrations.put(relayId, registration);
                }
                registration.platform = string(body, "platform");
                registration.pushToken = pushToken;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("relay_id", relayId);
            answer.put("push_ownership_secret", issued);
            return json(response, callback, 200, answer);
        }
    }

    private static String baseUrl(Request request) {
        return request.getHttpURI().getScheme() + "://" + request.getHttpURI().getAuthority();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(Request request) throws Exception {
        try (InputStream in = Request.asInputStream(request)) {
            Object parsed = new JSON().fromJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) throw new IllegalArgumentException("JSON object expected");
            return (Map<String, Object>) parsed;
        }
    }

    static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    private static boolean json(Response response, Callback callback, int status, Object body) {
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        response.write(true, ByteBuffer.wrap(new JSON().toJSON(body).getBytes(StandardCharsets.UTF_8)), callback);
        return true;
    }

    private static boolean error(Response response, Callback callback, int status, String message) {
        return json(response, callback, status, Map.of("error", message == null ? "error" : message));
    }
}
