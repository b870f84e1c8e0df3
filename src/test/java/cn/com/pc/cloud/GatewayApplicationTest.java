/*
 * Starts the whole gateway on a random port between two in-process HTTP servers: one answers the
 * identity provider's key list from IDP_KEYS, the other acts as the upstream service and records
 * the last request line and headers it got. Properties registered before the context starts point
 * the gateway at both servers and set the mocked path, the Sentinel apps and the call-sign keys.
 * Each test sends requests through WebTestClient, then reads upstreamRequest and upstreamHeaders.
 * The upstream overwrites those fields on every call, so an assertion must directly follow the
 * request it checks. Global tokens are built and signed with Ed25519 here, and local tokens are
 * verified against the EC key the gateway publishes.
 */
package cn.com.pc.cloud;

import cn.com.pc.cloud.aaa.Task;
import cn.com.pc.cloud.aaa.model.Token;
import cn.com.pc.cloud.utils.SignUtils;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The started gateway, between an identity provider and an upstream service run inside the test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayApplicationTest {
    /**
     * Made fresh on each run, so global tokens signed with it verify only against the version 1
     * entry built from it in IDP_KEYS.
     */
    static final Ed25519PrivateKeyParameters IDP_KEY = new Ed25519PrivateKeyParameters(new SecureRandom());
    /**
     * Copy-on-write, so the IdP server thread can join the entries while
     * taskRefetchesIdpKeysOnSchedule appends a version 2 key.
     */
    static final List<String> IDP_KEYS = new CopyOnWriteArrayList<>(List.of(idpKey(1, IDP_KEY)));
    /**
     * Volatile because the upstream handler writes these fields on the HttpServer thread and the
     * test methods read them on their own thread.
     */
    static volatile String upstreamRequest;
    static volatile Map<String, List<String>> upstreamHeaders;

    /**
     * Runs before the application context is built, so both servers are already listening and
     * their ephemeral ports can go into the gateway's properties.
     */
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        // Every path gets the whole JSON array of key entries, so the gateway's fetch works
        // whatever path it requests.
        HttpServer idp = serve(exchange -> "[" + String.join(",", IDP_KEYS) + "]");
        HttpServer upstream = serve(exchange -> {
            upstreamRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            upstreamHeaders = exchange.getRequestHeaders();
            return "ok";
        });
        String upstreamUri = "http://localhost:" + upstream.getAddress().getPort();
        registry.add("idp.server", () -> "http://localhost:" + idp.getAddress().getPort());
        // Both route ids lead to the same upstream, so the recorded request shows what the gateway
        // strips: /orders/v1/list?q=1 arrives as /v1/list?q=1.
        registry.add("spring.cloud.discovery.client.simple.instances.orders[0].uri", () -> upstreamUri);
        registry.add("spring.cloud.discovery.client.simple.instances.shop-api[0].uri", () -> upstreamUri);
        // Each value below is exercised by a test: the mocked health path, the secure app that
        // refuses an anonymous call, the call-sign whitelist path, and the sign and super keys.
        registry.add("mocks.status-200", () -> "/health/check");
        registry.add("sentinel.apps", () -> "secure");
        registry.add("sentinel.enable", () -> "true");
        registry.add("sys.callSign.whiteList", () -> "/shop-api/l/ping");
        registry.add("sys.callSign.signKey", () -> "test-sign-key");
        registry.add("sys.callSign.superKey", () -> "test-super-key");
    }

    @Autowired
    WebTestClient client;

    @LocalServerPort
    int port;

    @Test
    void pathsWithoutFirstSegmentGet400() {
        // Both get 400. /orders has nothing after its first segment. //x has an empty first
        // segment, and it is sent as an absolute URI so the double slash goes out as written.
        client.get().uri("/orders").exchange().expectStatus().isBadRequest();
        client.get().uri(URI.create("http://localhost:" + port + "//x")).exchange().expectStatus().isBadRequest();
    }

    @Test
    void mockedPathGetsEmpty200BeforeTokenCheck() {
        // A bad x-token still gets 200 with an empty body, which shows the mock answers before any
        // token is checked.
        client.get().uri("/health/check").header("x-token", "bad").exchange()
                .expectStatus().isOk().expectBody().isEmpty();
    }

    @Test
    void keyStorePublishesIdsAndPublicKeysOnly() {
        String body = client.get().uri("/keystore/public-keys").exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        // The list opens with key id local-1 and its public key, and no private key appears
        // because LocalKeyPair marks getPrivateKey @JsonIgnore.
        assertTrue(body.startsWith("[{\"id\":\"local-1\",\"publicKey\":\"MFkw"), body);
        assertFalse(body.contains("private"), body);
    }

    @Test
    void anonymousRequestIsForwardedWithReusedAnonymousToken() throws Exception {
        // With no x-token header the request is anonymous: upstream receives x-token as - and a
        // local JWT with id 0 named anonymous.
        forward("/orders/v1/list?q=1", null).expectStatus().isOk();
        assertEquals("GET /v1/list?q=1", upstreamRequest);
        assertEquals("-", upstreamHeaders.get("x-token").get(0));
        String localToken = upstreamHeaders.get("x-local-token").get(0);
        DecodedJWT jwt = verifyLocal(localToken);
        assertEquals("anonymous", jwt.getClaim("name").asString());
        assertEquals(0L, jwt.getClaim("id").asLong());

        // Sending - explicitly yields the identical local token string, so the anonymous token is
        // reused rather than signed again.
        forward("/orders/v1/list", "-").expectStatus().isOk();
        assertEquals(localToken, upstreamHeaders.get("x-local-token").get(0));

        // The secure app configured above refuses an anonymous request with 401.
        forward("/secure/v1", null).expectStatus().isUnauthorized();
    }

    @Test
    void globalTokenIsTranslatedAndForwarded() throws Exception {
        forward("/orders/v1/me", globalToken(1, 7, "alice", 3600)).expectStatus().isOk();
        assertEquals("GET /v1/me", upstreamRequest);
        assertEquals("-", upstreamHeaders.get("x-token").get(0));
        DecodedJWT jwt = verifyLocal(upstreamHeaders.get("x-local-token").get(0));
        assertEquals(7L, jwt.getClaim("id").asLong());
        assertEquals("alice", jwt.getClaim("name").asString());
        // globalToken sets neither type nor location, and both arrive as 0 in attrs, the map that
        // Identity.fromToken fills.
        assertEquals(Map.of("type", 0, "location", 0), jwt.getClaim("attrs").asMap());
        // An age of 3600 seconds gives a local token lasting 3,600,000 ms from iat to exp.
        assertEquals(3600_000L, jwt.getExpiresAt().getTime() - jwt.getIssuedAt().getTime());

        // A second user on the same path gets a local token with its own name, so translation
        // follows the global token, not the path.
        forward("/orders/v1/me", globalToken(1, 8, "bob", 3600)).expectStatus().isOk();
        assertEquals("bob", verifyLocal(upstreamHeaders.get("x-local-token").get(0)).getClaim("name").asString());
    }

    @Test
    void badGlobalTokensGet401() {
        String valid = globalToken(1, 7, "alice", 3600);
        // Replaces character 30, choosing B when it was A so the token always changes, which must
        // break its signature.
        char c = valid.charAt(30);
        forward("/orders/v1", valid.substring(0, 30) + (c == 'A' ? 'B' : 'A') + valid.substring(31))
                .expectStatus().isUnauthorized();
        // Age 0 makes a token that has already expired.
        forward("/orders/v1", globalToken(1, 7, "alice", 0)).expectStatus().isUnauthorized();
        // Version 9 names a key the IdP never served.
        forward("/orders/v1", globalToken(9, 7, "alice", 3600)).expectStatus().isUnauthorized();
        // With no dot there is no signature part to check.
        forward("/orders/v1", "no-dot").expectStatus().isUnauthorized();
    }

    @Test
    void translateTokenAnswersTheLocalToken() throws Exception {
        // The translate endpoint answers 200 itself, with x-token reset to - and the new local
        // token in the x-local-token response header.
        String localToken = forward("/gateway/translate-token", globalToken(1, 7, "alice", 3600))
                .expectStatus().isOk().expectHeader().valueEquals("x-token", "-")
                .returnResult(String.class).getResponseHeaders().getFirst("x-local-token");
        assertEquals("alice", verifyLocal(localToken).getClaim("name").asString());
    }

    @Test
    void sentinelFlowRuleBlocksPerUserAndApp() {
        // The resource name is user@app. FlowRule's default grade is QPS, so carol on orders may
        // make 1 request per second, and her second call in the same second is blocked with 400
        // BLOCKED.
        FlowRule rule = new FlowRule("carol@orders");
        rule.setCount(1);
        FlowRuleManager.loadRules(List.of(rule));
        try {
            String carol = globalToken(1, 9, "carol", 3600);
            forward("/orders/v1", carol).expectStatus().isOk();
            forward("/orders/v1", carol).expectStatus().isBadRequest().expectBody(String.class).isEqualTo("BLOCKED\n");
            // Bob's resource name differs, so carol's limit does not touch him.
            forward("/orders/v1", globalToken(1, 8, "bob", 3600)).expectStatus().isOk();
        } finally {
            // Cleared in finally so the static FlowRuleManager cannot block later tests, even when
            // an assertion fails.
            FlowRuleManager.loadRules(Collections.emptyList());
        }
    }

    @Test
    void callSignIsCheckedOnApiPaths() {
        // Only the body is checked; it carries code 403 and the reason.
        callSign(null).expectBody(String.class).isEqualTo("{\"code\":403,\"msg\":\"empty sign.\"}");
        long now = System.currentTimeMillis();
        // A valid sign is app|millis|md5(app+millis, signKey), made here with the current time.
        callSign("app1|" + now + "|" + SignUtils.md5("app1" + now, "test-sign-key")).expectStatus().isOk();
        assertEquals("GET /l/login", upstreamRequest);
        // The super key alone is accepted as the whole header.
        callSign("test-super-key").expectStatus().isOk();
        // A sign 31 minutes old is rejected while a current one passes, so the accepted age ends
        // below 31 minutes.
        long stale = now - 31 * 60 * 1000;
        callSign("app1|" + stale + "|" + SignUtils.md5("app1" + stale, "test-sign-key"))
                .expectBody(String.class).isEqualTo("{\"code\":403,\"msg\":\"sign invalid.\"}");
        // This sign has the right shape and time but was made with another key, so it is rejected.
        callSign("app1|" + now + "|" + SignUtils.md5("app1" + now, "other-key"))
                .expectBody(String.class).isEqualTo("{\"code\":403,\"msg\":\"sign invalid.\"}");
        // Reset first so the assertion proves that the whitelisted call, sent with no sign,
        // reached upstream itself rather than leaving a value from the login calls.
        upstreamRequest = null;
        client.get().uri("/shop-api/l/ping").exchange().expectStatus().isOk();
        assertEquals("GET /l/ping", upstreamRequest);
    }

    @Autowired
    ScheduledTaskHolder scheduledTasks;

    @Autowired
    Task task;

    @Test
    void taskRefetchesIdpKeysOnSchedule() {
        // Checks that a scheduled method on the Task bean is registered, without waiting for it to
        // fire.
        assertTrue(scheduledTasks.getScheduledTasks().stream().anyMatch(t ->
                t.getTask().getRunnable() instanceof ScheduledMethodRunnable
                        && ((ScheduledMethodRunnable) t.getTask().getRunnable()).getTarget() == task));

        Ed25519PrivateKeyParameters newKey = new Ed25519PrivateKeyParameters(new SecureRandom());
        // Signed with a version 2 key the gateway has not fetched, so it gets 401 until IDP_KEYS
        // gains that key and run() is called directly to refetch.
        String token = globalToken(2, newKey, 7, "alice", 3600);
        forward("/orders/v1", token).expectStatus().isUnauthorized();
        IDP_KEYS.add(idpKey(2, newKey));
        task.run();
        forward("/orders/v1", token).expectStatus().isOk();
    }

    /**
     * Adds x-token only when it is non-null, so null tests the missing-header case, which is kept
     * apart from sending -.
     */
    WebTestClient.ResponseSpec forward(String path, String xToken) {
        return client.get().uri(path).headers(h -> {
            if (xToken != null) {
                h.add("x-token", xToken);
            }
        }).exchange();
    }

    WebTestClient.ResponseSpec callSign(String sign) {
        return client.get().uri("/shop-api/l/login").headers(h -> {
            if (sign != null) {
                h.add("X-Call-Sign", sign);
            }
        }).exchange();
    }

    /**
     * Reads the published key on every call. The greedy leading .* in the regex picks the last
     * publicKey if several are listed. Then it verifies ES256 with issuer pc and requires kid
     * local-1.
     */
    DecodedJWT verifyLocal(String localToken) throws Exception {
        String published = client.get().uri("/keystore/public-keys").exchange()
                .expectBody(String.class).returnResult().getResponseBody();
        String publicKey = published.replaceAll(".*\"publicKey\":\"([^\"]+)\".*", "$1");
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        DecodedJWT jwt = JWT.require(Algorithm.ECDSA256(key, null)).withIssuer("pc").build().verify(localToken);
        assertEquals("local-1", jwt.getKeyId());
        return jwt;
    }

    /**
     * Version selects which served IdP key the gateway must verify with. Age is the token's
     * lifetime in seconds.
     */
    static String globalToken(int version, long id, String name, int age) {
        return globalToken(version, IDP_KEY, id, name, age);
    }

    static String globalToken(int version, Ed25519PrivateKeyParameters key, long id, String name, int age) {
        Token token = new Token();
        token.setSignVersion(version);
        token.setId(id);
        token.setName(name);
        token.setAge(age);
        // getEncode gives the part before the dot. The Ed25519 signature covers getBinaryData and
        // follows the dot in padded URL-safe Base64.
        String head = token.getEncode();
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(token.getBinaryData(), 0, token.getBinaryData().length);
        return head + "." + Base64.getUrlEncoder().encodeToString(signer.generateSignature());
    }

    /**
     * One entry of the IdP key list: its version and the 32-byte raw Ed25519 public key in
     * URL-safe Base64.
     */
    static String idpKey(int version, Ed25519PrivateKeyParameters key) {
        return "{\"version\":" + version + ",\"key\":\""
                + Base64.getUrlEncoder().encodeToString(key.generatePublicKey().getEncoded()) + "\"}";
    }

    interface Answer {
        String body(com.sun.net.httpserver.HttpExchange exchange);
    }

    static HttpServer serve(Answer answer) throws Exception {
        // Port 0 lets the OS pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.body(exchange).getBytes();
            // The length has to be sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
