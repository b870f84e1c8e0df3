/*
 * fromToken copies id, name, iat and exp from a Token and puts its type and location into attrs
 * under those keys. getAttrs hands out the field itself, not a copy.
 */
package cn.com.pc.cloud.aaa.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The claims of a local token, taken from a verified Token. Times are epoch seconds.
 */
public class Identity {
    long id;
    String name;
    long iat;
    long exp;
    /**
     * Starts empty, so an Identity made with new has no attrs but never a null map.
     */
    Map<String, Object> attrs = new HashMap<>();

    public static Identity fromToken(Token token) {
        Identity identity = new Identity();
        identity.id = token.getId();
        identity.name = token.getName();
        identity.iat = token.iat();
        identity.exp = token.exp();
        identity.attrs.put("type", token.getType());
        identity.attrs.put("location", token.getLocation());
        return identity;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getIat() {
        return iat;
    }

    public long getExp() {
        return exp;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
