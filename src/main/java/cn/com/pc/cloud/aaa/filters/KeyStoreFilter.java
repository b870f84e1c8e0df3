/*
 * Answers requests whose path is exactly /keystore/public-keys with the local key pairs as JSON.
 * It runs before any token check, so no token is needed. Any other path returns null and falls
 * through.
 */
package cn.com.pc.cloud.aaa.filters;

import cn.com.pc.cloud.aaa.Filters;
import cn.com.pc.cloud.aaa.LocalKeyPairStore;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class KeyStoreFilter implements GlobalFilter {
    static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreFilter.class);

    private final LocalKeyPairStore localKeyPairStore;

    public KeyStoreFilter(LocalKeyPairStore localKeyPairStore) {
        this.localKeyPairStore = localKeyPairStore;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String path = exchange.getRequiredAttribute(Filters.PATH);
        // Exact string match: "/keystore/public-keys/" or any longer path does not match.
        if (Filters.PATH_FOR_KEY_STORE.equals(path)) {
            ServerHttpResponse resp = exchange.getResponse();
            resp.getHeaders().add(HttpHeaders.CONTENT_TYPE, "application/json");
            DataBuffer buffer = resp.bufferFactory().wrap(buildBody());
            return resp.writeWith(Flux.just(buffer));
        }
        return null;
    }

    /**
     * Falls back to "[]" if serialization fails, so the body is still a JSON array; both branches
     * use the platform default charset.
     */
    private byte[] buildBody() {
        byte[] response = "[]".getBytes();
        try {
            // A new ObjectMapper on each call; the JSON shape follows LocalKeyPair's properties.
            response = new ObjectMapper().writeValueAsString(localKeyPairStore.getLocalKeyPairs()).getBytes();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return response;
    }
}
