/*
 * A signed local token string plus the name ProxyFilter uses in Sentinel resources.
 */
package cn.com.pc.cloud.aaa;

public interface LocalToken {
    String localToken();

    String name();
}
