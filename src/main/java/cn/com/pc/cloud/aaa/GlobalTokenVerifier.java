/*
 * Checks a global token string and returns it parsed as a Token.
 */
package cn.com.pc.cloud.aaa;

import cn.com.pc.cloud.aaa.model.Token;

public interface GlobalTokenVerifier {
    Token verify(String globalToken);
}
