/*
 * Fetches the IdP's public keys over HTTP and turns the JSON array into IdpKey objects. getIdpKeys
 * calls getFromIdpServer, which blocks until the response arrives, and then parseJson. Any
 * exception from these steps is logged and replaced by an empty list, so the caller gets no keys
 * instead of an error.
 */
package cn.com.pc.cloud.aaa.impl;

import cn.com.pc.cloud.aaa.IdpClient;
import cn.com.pc.cloud.aaa.IdpKey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class IdpClientImpl implements IdpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdpClientImpl.class);
    private final String idpServer;
    private final WebClient webClient = WebClient.builder().build();

    public IdpClientImpl(String idpServer) {
        this.idpServer = idpServer;
    }

    @Override
    public List<IdpKey> getIdpKeys() {
        try {
            return parseJson(getFromIdpServer());
        } catch (Exception ex) {
            LOGGER.warn("Failed update idp keys...", ex);
            return Collections.emptyList();
        }
    }

    /**
     * HTTP 4xx and 5xx responses become errors, and onErrorResume logs any error and substitutes
     * "[]", so a failed request parses to an empty list. The 10-second timeout comes after that
     * fallback, so a timeout is not replaced; it surfaces from block() and is caught in
     * getIdpKeys.
     */
    String getFromIdpServer() {
        return webClient.get()
                .uri(idpServer + "/keystore/public-keys")
                .header(HttpHeaders.USER_AGENT, "pc-aaa-client v1.0")
                .header(HttpHeaders.CONTENT_TYPE, "application/json")
                .header("gwt", "gwt001-001")
                .retrieve()
                .onStatus(HttpStatus::is4xxClientError, resp ->
                        Mono.error(new Exception("请求客户端错误，stats" + "Code: " + resp.statusCode().value()))
                )
                .onStatus(HttpStatus::is5xxServerError, resp ->
                        Mono.error(new Exception("请求服务端端错误，stats" + "Code: " + resp.statusCode().value()))
                )
                .bodyToMono(String.class)
                .onErrorResume(ex -> {
                    LOGGER.error("Request idp server error with msg: " + ex.getMessage());
                    return Mono.just("[]");
                })
                .timeout(Duration.ofMillis(10_000))
                .block();
    }

    List<IdpKey> parseJson(String body) throws Exception {

        List<IdpKey> result = new ArrayList<>();

        ObjectMapper mapper = new ObjectMapper();
        JsonNode data = mapper.readTree(body);
        // A body that is valid JSON but not an array yields an empty list and logs nothing.
        if (data.isArray()) {
            for (JsonNode node : data) {
                // Each element needs "version" and "key" fields. If one is missing, node.get
                // returns null and the call throws; getIdpKeys catches that and the whole batch is
                // discarded.
                Integer version = node.get("version").asInt();
                String key = node.get("key").asText();
                result.add(
                        new IdpKey(version, key)
                );
            }
            LOGGER.info("update idp key count: " + data.size());
        }

        return result;
    }
}
