/*
 * Converts the request's global token into a local token through GlobalToLocalTranslator. A null
 * result ends the request with 401 and an empty body. Otherwise the LocalToken is stored under
 * x-local-token for TransTokenFilter and ProxyFilter. Only requests that carry a token reach it.
 */
package cn.com.pc.cloud.aaa.filters;

import cn.com.pc.cloud.aaa.Filters;
import cn.com.pc.cloud.aaa.GlobalToLocalTranslator;
import cn.com.pc.cloud.aaa.LocalToken;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class ValidTokenFilter implements GlobalFilter {
    private final GlobalToLocalTranslator globalToLocalTranslator;

    public ValidTokenFilter(GlobalToLocalTranslator globalToLocalTranslator) {
        this.globalToLocalTranslator = globalToLocalTranslator;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String xToken = exchange.getAttribute(Filters.X_TOKEN);
        // Never blank or "-" here, because AnonymousFilter has already taken those requests.
        LocalToken localToken = globalToLocalTranslator.translate(xToken);
        if (localToken == null) {
            ServerHttpResponse resp = exchange.getResponse();
            resp.setStatusCode(HttpStatus.UNAUTHORIZED);
            resp.getHeaders().add("Server", "pc-gateway-1.0");
            return resp.writeWith(Flux.just(Filters.EMPTY_BODY));
        } else {
            // Stores the LocalToken object, not its string; ProxyFilter calls localToken() and
            // name() on it.
            exchange.getAttributes().put(Filters.X_LOCAL_TOKEN, localToken);
            return null;
        }
    }
}
