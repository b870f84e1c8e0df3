// Stand-in identity provider (a sign-in service, not rebuilt here). Run: java stubs/IdpStub.java [port]
// It makes an Ed25519 key pair at start, publishes its public key as version 1 and issues global
// tokens: GET /token?id=7&name=alice[&age=3600][&version=1] answers the x-token to send.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class IdpStub {
    static final int OFFSET_SECONDS = 1603468800;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
        KeyPair keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] x509 = keyPair.getPublic().getEncoded();
        // The raw key is the last 32 bytes of the X.509 encoding.
        String key = Base64.getUrlEncoder().encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/keystore/public-keys", ex -> reply(ex, "[{\"version\":1,\"key\":\"" + key + "\"}]"));
        server.createContext("/token", ex -> {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] name = query.getOrDefault("name", "").getBytes(StandardCharsets.UTF_8);
            ByteBuffer data = ByteBuffer.allocate(20 + name.length)
                    .put((byte) 0x42)
                    .put(Byte.parseByte(query.getOrDefault("version", "1")))
                    .put((byte) 0) // type
                    .put((byte) 0) // location
                    .putInt((int) (System.currentTimeMillis() / 1000L - OFFSET_SECONDS))
                    .putInt(Integer.parseInt(query.getOrDefault("age", "3600")))
                    .putLong(Long.parseLong(query.getOrDefault("id", "0")))
                    .put(name);
            try {
                Signature signer = Signature.getInstance("Ed25519");
                signer.initSign(keyPair.getPrivate());
                signer.update(data.array());
                reply(ex, Base64.getUrlEncoder().encodeToString(data.array()) + "."
                        + Base64.getUrlEncoder().encodeToString(signer.sign()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        System.out.println("IdP stand-in on port " + port);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
