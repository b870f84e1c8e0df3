/*
 * Ends requests whose path exactly equals a configured mock path, writing an empty body with a
 * Server header and no explicit status, before any token check or backend call.
 */
package cn.com.pc.cloud.aaa.filters;

import cn.com.pc.cloud.aaa.Filters;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class MockRequestFilter implements GlobalFilter {

    private final String[] mockStatus200;

    public MockRequestFilter(String[] mockStatus200) {
        this.mockStatus200 = mockStatus200;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String path = exchange.getRequiredAttribute(Filters.PATH);
        // Linear scan; an empty array never matches, and the default entry "200" can never equal a
        // path that begins with a slash.
        for (String mockPath : mockStatus200) {
            if (mockPath.equals(path)) {
                ServerHttpResponse resp = exchange.getResponse();
                resp.getHeaders().add("Server", "pc-gateway-1.0");
                return resp.writeWith(Flux.just(Filters.EMPTY_BODY));
            }
        }
        return null;
    }
}
