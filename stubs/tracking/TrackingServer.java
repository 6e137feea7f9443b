/*
 * Stand-in for the company's tracking server, which can't be had here: HTTPS on localhost (the
 * JDK's HttpsServer, with the self-signed localhost certificate that the build makes with keytool)
 * serving POST /api/track/heartbeat and /api/track/batch. Each request must carry a known
 * X-Tracking-Token and an X-Device-Signature, over the canonical string that the app signs, that
 * verifies with the device public key registered here, as the page registers it; otherwise it is
 * refused with 401 and {"error": ...}. The batch stores its points by client_point_id; the
 * heartbeat answers 409 once the shift has been closed.
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingServer implements AutoCloseable {
    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Registered device public keys by their SHA-256 hex fingerprint. */
    private final Map<String, PublicKey> devices = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> points = new ConcurrentHashMap<>();
    private volatile boolean shiftClosed;

    public TrackingServer() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(certificateStore(), "changeit".toCharArray());
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/track/", this::handle);
        server.start();
    }

    /** Makes this JVM's HTTPS connections trust the server's certificate, as a device trusts the real one's. */
    public static void trustCertificate() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(certificateStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static KeyStore certificateStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = TrackingServer.class.getResourceAsStream("/tracking-server.p12")) {
            store.load(input, "changeit".toCharArray());
        }
        return store;
    }

    public String url() { return "https://localhost:" + server.getAddress().getPort(); }

    public void addToken(String token) { tokens.add(token); }

    /** Registers a device public key as X.509 bytes in URL-safe Base64, as the page sends it. */
    public void registerDevice(String publicKeyBase64Url) throws Exception {
        byte[] encoded = Base64.getUrlDecoder().decode(publicKeyBase64Url);
        devices.put(sha256Hex(encoded), KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
    }

    public void closeShift() { shiftClosed = true; }

    /** The stored points by client_point_id. */
    public Map<String, JSONObject> points() { return points; }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String endpoint = exchange.getRequestURI().getPath();
            String refusal = refusal(exchange, endpoint, body);
            if (refusal != null) {
                status = 401;
                answer.put("error", refusal);
            } else if (endpoint.equals("/api/track/heartbeat")) {
                status = shiftClosed ? 409 : 200;
                answer.put("shift_open", !shiftClosed);
            } else if (endpoint.equals("/api/track/batch")) {
                JSONArray batch = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("points");
                for (int i = 0; i < batch.length(); i++) points.put(batch.getJSONObject(i).getString("client_point_id"), batch.getJSONObject(i));
                status = 200;
                answer.put("stored", batch.length());
            } else {
                status = 404;
                answer.put("error", "unknown endpoint");
            }
        } catch (Exception exception) {
            status = 400;
            answer = new JSONObject(Map.of("error", String.valueOf(exception.getMessage())));
        }
        byte[] response = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(response);
        }
    }

    /** Why the request is refused, or null when its token and device signature hold. */
    private String refusal(HttpExchange exchange, String endpoint, byte[] body) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) return "POST required";
        if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Tracking-Token")))) return "invalid tracking token";
        String fingerprint = exchange.getRequestHeaders().getFirst("X-Device-Fingerprint");
        String signature = exchange.getRequestHeaders().getFirst("X-Device-Signature");
        PublicKey key = fingerprint == null ? null : devices.get(fingerprint);
        if (key == null || signature == null) return "unknown device";
        String canonical = fingerprint + "\nPOST\n" + endpoint + "\n" + exchange.getRequestHeaders().getFirst("X-Device-Timestamp")
                + "\n" + exchange.getRequestHeaders().getFirst("X-Device-Nonce") + "\n" + sha256Hex(body);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(canonical.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getUrlDecoder().decode(signature)) ? null : "invalid device signature";
    }

    private static String sha256Hex(byte[] input) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input));
    }
}
