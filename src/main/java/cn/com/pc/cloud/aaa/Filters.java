/*
 * Shared constants and one routing helper for the gateway filters: exchange attribute and header
 * names, the key-store and translate-token paths, two reusable response bodies, and a method that
 * points the gateway's request URL at a load-balanced service.
 */
package cn.com.pc.cloud.aaa;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.web.server.ServerWebExchange;

public class Filters {
    static final Logger LOGGER = LoggerFactory.getLogger(Filters.class);

    public static final String PATH = "path";
    public static final String X_TOKEN = "x-token";
    public static final String X_LOCAL_TOKEN = "x-local-token";
    public static final String PATH_FOR_KEY_STORE = "/keystore/public-keys";
    public static final String PATH_FOR_TRANS_TOKEN = "/gateway/translate-token";
    public static final String ANONYMOUS = "anonymous";
    /**
     * Single static buffers reused by every response that writes them.
     */
    public static final DataBuffer BLOCKED = new DefaultDataBufferFactory().wrap("BLOCKED\n".getBytes(StandardCharsets.UTF_8));
    public static final DataBuffer EMPTY_BODY = new DefaultDataBufferFactory().wrap(new byte[0]);

    public static void handleProxyUri(ServerWebExchange exchange, String path) {
        String serviceUrl = "lb://" + path.substring(1);
        LOGGER.info("++" + serviceUrl);
        try {
            // Set on the given exchange; on a malformed URI only an error is logged and the
            // attribute is left as it was.
            exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, new URI(serviceUrl));
        } catch (URISyntaxException ex) {
            LOGGER.error("Invalid URI: " + serviceUrl, ex);
        }
    }
}
