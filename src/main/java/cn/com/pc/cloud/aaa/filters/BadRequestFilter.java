/*
 * Answers 400 with an empty body when a path has no non-empty first segment followed by a slash,
 * so later filters can always split off that segment.
 */
package cn.com.pc.cloud.aaa.filters;

import cn.com.pc.cloud.aaa.Filters;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class BadRequestFilter implements GlobalFilter {
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // E.g. "/orders" gives -1 and "//x" gives 1, so both are rejected; "/a/b" gives 2 and the
        // filter returns null.
        String path = exchange.getRequiredAttribute(Filters.PATH);
        if (path.indexOf('/', 1) <= 1) { // reject paths without a non-empty first-level segment
            ServerHttpResponse resp = exchange.getResponse();
            resp.setStatusCode(HttpStatus.BAD_REQUEST);
            resp.getHeaders().add("Server", "pc-gateway-1.0");
            return resp.writeWith(Flux.just(Filters.EMPTY_BODY));
        }
        return null;
    }
}
