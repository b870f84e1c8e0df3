/*
 * Provides a Spring Cloud Gateway filter that checks a signed X-Call-Sign header before letting a
 * request through. Paths that match the API pattern and are not exempted by a service prefix or
 * the configured path list go to verify. verify parses the header as appKey|timestamp|sign, checks
 * the timestamp against the timeout, and asks SignUtils to match an MD5 of appKey, timestamp and
 * secret. A failed check writes the PcResponse as JSON and never calls the chain. Otherwise the
 * path is cached in EnvUtils and the request continues. The secret, super key, timeout and exempt
 * paths all come from configuration.
 */
package cn.com.pc.cloud.filter;

import cn.com.pc.cloud.constant.RequestConstant;
import cn.com.pc.cloud.starter.core.exception.PcSystemError;
import cn.com.pc.cloud.starter.core.support.PcResponse;
import cn.com.pc.cloud.utils.EnvUtils;
import cn.com.pc.cloud.utils.SignUtils;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class CallSignGatewayFilterFactory extends AbstractGatewayFilterFactory<CallSignGatewayFilterFactory.Config> {


    private static final Logger log = LoggerFactory.getLogger(CallSignGatewayFilterFactory.class);

    /**
     * Pattern.matches needs the whole path to match. "/user-api/u/x" matches, while
     * "/user-api/info" does not, because a slash must follow the optional single character. The
     * character class also admits a literal '|'.
     */
    private static String LOGIN_REG = "/(.*)-api/([l|u|o]?)/(.*)";
    /**
     * Matched by prefix with startsWith, so "/live-api" also exempts any path that begins with it.
     */
    private static List<String> serviceWhiteList = new ArrayList<>();

    static {
        //不需要校验签名的服务
        serviceWhiteList.add("/live-api");
        serviceWhiteList.add("/xxx-api");
        serviceWhiteList.add("/customer-api");
        serviceWhiteList.add("/tools-api");
    }

    /**
     * The property is split on commas without trimming, and entries are compared to the full path
     * for exact equality.
     */
    @Value("#{'${sys.callSign.whiteList}'.split(',')}")
    public List<String> WHITE_LIST;

    @Value("${sys.callSign.timeoutMinutes:30}")
    private int TIME_OUT; // default: 30min

    @Value("${sys.callSign.signKey}")
    private String SECRET_KEY;

    /**
     * A header exactly equal to this key passes, whatever its format or age.
     */
    @Value("${sys.callSign.superKey}")
    private String SUPER_KEY;

    private int order = 1;

    public CallSignGatewayFilterFactory() {
        super(CallSignGatewayFilterFactory.Config.class);
    }

    public CallSignGatewayFilterFactory(int order) {
        this.order = order;
    }

    @Override
    public GatewayFilter apply(Config config) {
        // Each apply call returns a fresh filter that reads this factory's injected fields and
        // order. Config carries no settings.
        return new CallSignGatewayFilterFactory.CallSignFilter();
    }

    public static class Config {

    }

    private class CallSignFilter implements GatewayFilter, Ordered {


        @Override
        public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

            ServerHttpRequest request = exchange.getRequest();
            String path = request.getURI().getPath();
            // Only paths that match the pattern, are not blank, and pass neither exemption are
            // verified. Every other path goes straight on.
            if (Pattern.matches(LOGIN_REG, path) && StringUtils.isNotBlank(path) && !isWhiteListPass(path)
                    && !WHITE_LIST.contains(path)) {
                PcResponse verifyResult = verify(exchange);
                // Any code other than success ends the exchange with the failure body.
                if (verifyResult.getCode() != PcSystemError.SUCCESS.getCode()) {
                    return buildResponse(exchange, verifyResult);
                }
            }
            // Cached for later code on both verified and exempt paths.
            EnvUtils.getEnv().setCache("path", request.getURI().getPath());
            log.info("setPath = {}", request.getURI().getPath());
            ServerHttpResponse response = exchange.getResponse();
            // The completion log runs after downstream handling finishes, when the response status
            // is known.
            return chain.filter(exchange).then(Mono.fromRunnable(
                    () -> log.info("requestPath2 = {}, responseStatus = {}", request.getPath(), response.getStatusCode())));
        }

        @Override
        public int getOrder() {
            return order;
        }

        private Mono<Void> buildResponse(ServerWebExchange exchange, PcResponse pcResponse) {
            // Serializes the failure with fastjson and writes it as the whole response body, so
            // downstream filters are never reached.
            DataBuffer buffer = exchange.getResponse().bufferFactory().wrap(JSON.toJSONString(pcResponse).getBytes());
            return exchange.getResponse().writeWith(Flux.just(buffer));
        }

        private PcResponse verify(ServerWebExchange exchange) {
            ServerHttpRequest request = exchange.getRequest();
            HttpHeaders headers = request.getHeaders();
            List<String> callSigns = headers.get(RequestConstant.X_CALL_SIGN);
            // Only the first X-Call-Sign value is used, and a missing header counts as blank.
            String callSign = callSigns != null && !callSigns.isEmpty() ? callSigns.get(0) : null;
            if (StringUtils.isBlank(callSign)) {
                return PcResponse.fail(PcSystemError.FORBIDDEN, "empty sign.");
            }
            log.debug("callSign = {}", callSign);
            // MessageDigest.isEqual takes time that does not depend on where the bytes differ.
            if (SUPER_KEY != null && MessageDigest.isEqual(callSign.getBytes(StandardCharsets.UTF_8),
                    SUPER_KEY.getBytes(StandardCharsets.UTF_8))) {
                return PcResponse.ok();
            }
            // 签名格式: appKey|timestamp|sign
            String[] signs = callSign.split("\\|");
            if (signs.length < 3) {
                return PcResponse.fail(PcSystemError.FORBIDDEN, "sign invalid.");
            }
            String appKey = signs[0];
            String sign = signs[2];
            long timestamp;
            try {
                // The timestamp is read as epoch milliseconds, the same unit as
                // System.currentTimeMillis.
                timestamp = Long.parseLong(signs[1]);
            } catch (NumberFormatException e) {
                return PcResponse.fail(PcSystemError.FORBIDDEN, "sign invalid.");
            }
            if (timestamp <= 0 || StringUtils.isEmpty(appKey) || StringUtils.isEmpty(sign)) {
                return PcResponse.fail(PcSystemError.FORBIDDEN, "sign invalid.");
            }
            long curr = System.currentTimeMillis();
            // With TIME_OUT 30 the limit is 30*60*1000 = 1,800,000 ms, so a signature 31 minutes
            // old fails. A future timestamp gives a negative difference and passes this check.
            if (timestamp <= 0 || curr - timestamp > ((TIME_OUT * 60) * 1000)) {
                return PcResponse.fail(PcSystemError.FORBIDDEN, "sign invalid.");
            }

            // Without a configured secret, every signature except the super key is rejected.
            if (StringUtils.isEmpty(SECRET_KEY)) {
                return PcResponse.fail(PcSystemError.FORBIDDEN, "invalid appKey.");
            }
            // The signed text is appKey and timestamp joined as sent. For example, "k" and "123"
            // give "k123", which SignUtils hashes together with the secret.
            return SignUtils.verify((signs[0] + signs[1]), SECRET_KEY, sign) ? PcResponse.ok()
                    : PcResponse.fail(PcSystemError.FORBIDDEN, "sign invalid.");
        }
    }

    /**
     * Returns true if the path starts with any listed prefix. The loop checks every entry, but one
     * hit is enough.
     */
    private boolean isWhiteListPass(String path) {
        boolean whiteListPass = false;
        for (String whiteListService : serviceWhiteList) {
            if (path.startsWith(whiteListService)) {
                whiteListPass = true;
            }
        }
        return whiteListPass;
    }

}
