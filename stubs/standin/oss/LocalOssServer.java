// Stand-in for Aliyun OSS, the object storage service (not reachable here): a small HTTP server on
// 127.0.0.1 that takes the OSS Android SDK's PutObject, keeps the bytes by bucket and key, and
// answers with the MD5 ETag and request id OSS gives. A request without the SDK's Authorization
// header or its STS security token is refused with 403, as OSS refuses it.
// Run alone: java -cp <classes> standin.oss.LocalOssServer [port]
package standin.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LocalOssServer {
    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** Binds 127.0.0.1 on the port (0: any free one) and starts serving. */
    public LocalOssServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to give the SDK, e.g. http://127.0.0.1:PORT. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes stored under bucket and key, or null. */
    public byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        try (exchange) {
            byte[] body = readAll(exchange.getRequestBody());
            // An IP endpoint gets path-style requests: /bucket/key.
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            // A path with no key after the bucket, such as /bucket, also gets 405 here, where OSS
            // would take it as a bucket request.
            if (!"PUT".equals(exchange.getRequestMethod()) || slash < 0) {
                error(exchange, 405, "MethodNotAllowed", "Only PutObject is served here.", requestId);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
            // Only the presence of the header and token is checked: neither the signature nor the
            // token is verified, unlike OSS, which answers a bad signature with 403
            // SignatureDoesNotMatch.
            if (authorization == null || authorization.isEmpty() || token == null || token.isEmpty()) {
                error(exchange, 403, "AccessDenied", "Authorization and security token are required.", requestId);
                return;
            }
            // Any bucket name is accepted here, while OSS answers NoSuchBucket for a bucket that
            // does not exist.
            objects.put(path.substring(1, slash) + "/" + path.substring(slash + 1), body);
            exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
            exchange.sendResponseHeaders(200, -1);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static String md5Hex(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        LocalOssServer server = new LocalOssServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.endpoint());
    }
}
