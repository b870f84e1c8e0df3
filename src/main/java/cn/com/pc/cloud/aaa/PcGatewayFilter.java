/*
 * Runs a fixed list of sub-filters in order and returns the first non-null Mono; null means "pass
 * on", and if every filter passes the request goes to the gateway chain unchanged. Beforehand it
 * records the request path and x-token header as exchange attributes, which the sub-filters read.
 */
package cn.com.pc.cloud.aaa;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class PcGatewayFilter implements GlobalFilter, Ordered {
    static final Logger LOGGER = LoggerFactory.getLogger(PcGatewayFilter.class);

    private final List<GlobalFilter> filters;

    public PcGatewayFilter(List<GlobalFilter> filters) {
        this.filters = filters;
    }

    @Override
    public int getOrder() {
        return 10001;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // handle metadata
        String path = exchange.getRequest().getPath().toString();
        String xToken = exchange.getRequest().getHeaders().getFirst(Filters.X_TOKEN);
        exchange.getAttributes().put(Filters.PATH, path);
        // A header of "-" leaves the attribute unset and a missing header is stored as "-";
        // AnonymousFilter treats both as no token.
        if (!"-".equals(xToken)) {
            exchange.getAttributes().put(Filters.X_TOKEN, xToken == null ? "-" : xToken);
        }

        // iterative execute filter if not block
        for (GlobalFilter filter : filters) {
            Mono<Void> result = filter.filter(exchange, chain);
            if (result != null) {
                return result;
            }
        }

        return chain.filter(exchange);
    }
}
