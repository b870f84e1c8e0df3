/*
 * Answers /gateway/translate-token with 200 and an empty body. The response carries the local
 * token made by ValidTokenFilter in the x-local-token header and "-" as x-token, so a client gets
 * its local token without a backend call.
 */
package cn.com.pc.cloud.aaa.filters;

import cn.com.pc.cloud.aaa.Filters;
import cn.com.pc.cloud.aaa.LocalToken;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class TransTokenFilter implements GlobalFilter {
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String path = exchange.getRequiredAttribute(Filters.PATH);
        if (Filters.PATH_FOR_TRANS_TOKEN.equals(path)) {
            // Not null-checked: a tokenless request never gets here because AnonymousFilter
            // forwards it or answers 401, and a token request passed ValidTokenFilter, which
            // stored this attribute.
            LocalToken localToken = exchange.getAttribute(Filters.X_LOCAL_TOKEN);
            ServerHttpResponse resp = exchange.getResponse();
            resp.setStatusCode(HttpStatus.OK);
            resp.getHeaders().add(Filters.X_LOCAL_TOKEN, localToken.localToken());
            resp.getHeaders().add(Filters.X_TOKEN, "-");
            return resp.writeWith(Flux.just(Filters.EMPTY_BODY));
        }
        return null;
    }
}
