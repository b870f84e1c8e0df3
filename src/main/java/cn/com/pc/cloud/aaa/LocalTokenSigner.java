/*
 * Signs a Token model into its local token string form.
 */
package cn.com.pc.cloud.aaa;

import cn.com.pc.cloud.aaa.model.Token;

public interface LocalTokenSigner {
    String sign(Token token);
}
