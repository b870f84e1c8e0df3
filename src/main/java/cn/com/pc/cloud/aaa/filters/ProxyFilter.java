/*
 * Final sub-filter, which forwards an authenticated request to the service named by its first path
 * segment. The backend receives the signed local token as x-local-token and "-" as x-token. With
 * Sentinel enabled, each call is guarded by a resource named user@app, and a rejected call gets
 * 400 with a BLOCKED body. PATH and X_LOCAL_TOKEN must already be set by PcGatewayFilter and
 * ValidTokenFilter.
 */
package cn.com.pc.cloud.aaa.filters;

import cn.com.pc.cloud.aaa.Filters;
import cn.com.pc.cloud.aaa.LocalToken;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class ProxyFilter implements GlobalFilter {
    private final boolean sentinelEnable;

    public ProxyFilter(boolean sentinelEnable) {
        this.sentinelEnable = sentinelEnable;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String path = exchange.getAttribute(Filters.PATH);
        LocalToken localToken = exchange.getAttribute(Filters.X_LOCAL_TOKEN);
        // With the chain built in PcGatewayFactory, ValidTokenFilter has either set the token or
        // answered 401 before this point.
        if (path == null || localToken == null) {
            throw new IllegalStateException("path and x-local-token must set before ProxyFilter!");
        }
        if (!sentinelEnable) {
            return proxy(exchange, chain, path, localToken.localToken());
        }
        else {
            // Sentinel resource is `localToken.name() + '@' + first-level-path`,
            // so flow rules can be applied per user and application.
            Entry entry = null;
            try {
                // SphU.entry throws BlockException when a flow rule rejects this resource; entry
                // then stays null, so finally skips exit.
                entry = SphU.entry(buildResource(localToken.name(), path));

                return proxy(exchange, chain, path, localToken.localToken());
            } catch (BlockException exception) {
                return block(exchange);
            } finally {
                if (entry != null) {
                    entry.exit();
                }
            }
        }
    }

    private Mono<Void> proxy(ServerWebExchange exchange, GatewayFilterChain chain, String path, String localToken) {
        // Downstream sees the path without its first segment, e.g. "/orders/list" becomes "/list".
        ServerHttpRequest mutableReq = exchange.getRequest().mutate()
                .header(Filters.X_LOCAL_TOKEN, localToken)
                .header(Filters.X_TOKEN, "-")
                .path(path.substring(path.indexOf('/', 1)))
                .build();
        ServerWebExchange mutableExchange = exchange.mutate().request(mutableReq).build();
        Filters.handleProxyUri(exchange, path);
        return chain.filter(mutableExchange);
    }

    Mono<Void> block(ServerWebExchange exchange) {
        ServerHttpResponse resp = exchange.getResponse();
        // A flow-control rejection is reported as 400 with the text BLOCKED.
        resp.setStatusCode(HttpStatus.BAD_REQUEST);
        resp.getHeaders().add("Server", "pc-gateway-1.0");
        return resp.writeWith(Flux.just(Filters.BLOCKED));
    }

    /**
     * E.g. user "u1" and path "/orders/list" give "u1@orders"; the path is known to have a second
     * slash because BadRequestFilter ran first.
     */
    String buildResource(String user, String path) {
        String resource = path.substring(1, path.indexOf('/', 1));
        return user + "@" + resource;
    }
}
