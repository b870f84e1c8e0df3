package cn.com.pc.cloud.aaa.filters;

import cn.com.pc.cloud.aaa.Filters;
import cn.com.pc.cloud.aaa.LocalTokenSigner;
import cn.com.pc.cloud.aaa.model.Token;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class AnonymousFilter implements GlobalFilter {
    private final LocalTokenSigner localTokenSigner;
    private final String[] sentinelApps;

    public AnonymousFilter(LocalTokenSigner localTokenSigner, String[] sentinelApps) {
        this.localTokenSigner = localTokenSigner;
        this.sentinelApps = sentinelApps;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String xToken = exchange.getAttribute(Filters.X_TOKEN);
        String path = exchange.getAttribute(Filters.PATH);
        // Null, blank and "-" all count as no token.
        if (StringUtils.isBlank(xToken) || "-".equals(xToken)) {
            if (isSentinelApp(path)) {
                return unauthorized(exchange);
            } else {
                return proxy(exchange, chain, path);
            }
        }
        return null;
    }

    private Mono<Void> proxy(ServerWebExchange exchange, GatewayFilterChain chain, String path) {
        // 400 check before ProxyFilter
        ServerHttpRequest mutableReq = exchange.getRequest().mutate()
                .header(Filters.X_LOCAL_TOKEN, buildAnonymousToken())
                .header(Filters.X_TOKEN, "-")
                .path(path.substring(path.indexOf('/', 1)))
                .build();
        ServerWebExchange mutableExchange = exchange.mutate().request(mutableReq).build();
        // Set on the original exchange; the mutated exchange is a decorator that shares its
        // attribute map, so the routing target is still visible downstream.
        Filters.handleProxyUri(exchange, path);
        return chain.filter(mutableExchange);
    }

    private Mono<Void> unauthorized(ServerWebExchange exchange) {
        ServerHttpResponse resp = exchange.getResponse();
        resp.setStatusCode(HttpStatus.UNAUTHORIZED);
        resp.getHeaders().add("Server", "pc-gateway-1.0");
        // Same 401 shape as ValidTokenFilter: Server header and an empty body.
        return resp.writeWith(Flux.just(Filters.EMPTY_BODY));
    }

    private boolean isSentinelApp(String path) {
        // E.g. "/Orders/list" gives "Orders"; BadRequestFilter runs earlier and has already
        // ensured a second slash at index 2 or later, so indexOf never returns -1 here.
        String appKey = path.substring(1, path.indexOf('/', 1));
        for (String app : sentinelApps) {
            if (app.equalsIgnoreCase(appKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by all anonymous requests; buildAnonymousToken replaces the token and its signed
     * string together while holding the object lock.
     */
    private Token anonymousToken = new Token();
    private String anonymousString;

    // Re-sign the anonymous token once less than a minute of its lifetime remains.
    private synchronized String buildAnonymousToken() {
        if (anonymousToken.getTtl() < 60) {
            Token token = new Token();
            token.setId(0L);
            token.setName(Filters.ANONYMOUS);
            // 60 * 60 + 60 = 3660, which is one hour plus the one-minute re-sign margin.
            token.setAge(60 * 60 + 60);
            anonymousToken = token;
            anonymousString = localTokenSigner.sign(anonymousToken);
        }
        return anonymousString;
    }
}
