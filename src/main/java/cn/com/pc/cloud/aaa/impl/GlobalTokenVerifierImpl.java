/*
 * Checks a global token of the form "<encoded token>.<signature>" and returns the decoded Token
 * only if three checks pass: it parses, its TTL is at least 1, and its Ed25519 signature matches
 * its binary data under the IdP public key chosen by its sign version. Any failed check yields
 * null.
 */
package cn.com.pc.cloud.aaa.impl;

import cn.com.pc.cloud.aaa.GlobalTokenVerifier;
import cn.com.pc.cloud.aaa.IdpKeyStore;
import cn.com.pc.cloud.aaa.model.Token;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public class GlobalTokenVerifierImpl implements GlobalTokenVerifier {
    IdpKeyStore idpKeyStore;

    public GlobalTokenVerifierImpl(IdpKeyStore idpKeyStore) {
        this.idpKeyStore = idpKeyStore;
    }

    @Override
    public Token verify(String xToken) {
        TokenParseResult tokenAndSign = TokenParseResult.parse(xToken);
        if (tokenAndSign == null) {
            return null;
        }

        // ttl check
        if (tokenAndSign.token.getTtl() < 1) {
            return null;
        }

        // sign check
        if (!verify(tokenAndSign.token, tokenAndSign.sign)) {
            return null;
        }

        return tokenAndSign.token;
    }

    boolean verify(Token token, String sign) {
        Ed25519Signer signer = new Ed25519Signer();
        // Keys are looked up by the token's sign version, and verification fails for a version the
        // key store doesn't hold.
        Ed25519PublicKeyParameters parameters = idpKeyStore.get(token.getSignVersion());
        if (parameters == null) {
            return false;
        }

        signer.init(false, parameters);

        byte[] data = token.getBinaryData();
        signer.update(data, 0, data.length);

        // The signature part is URL-safe Base64 and is checked against the token's binary data,
        // not against its encoded text.
        return signer.verifySignature(Base64.getUrlDecoder().decode(sign));
    }


    static class TokenParseResult {
        Token token;
        String sign;

        public TokenParseResult(Token token, String sign) {
            this.token = token;
            this.sign = sign;
        }

        static TokenParseResult parse(String xToken) {
            if (StringUtils.isBlank(xToken)) {
                return null;
            }
            // Splits at the first dot: "abc.sig" gives pos 3, the token text "abc" and the
            // signature "sig". A missing dot (-1) or a leading dot (0) is rejected.
            int pos = xToken.indexOf('.');
            if (pos < 1 || pos >= xToken.length()) {
                return null;
            }
            return new TokenParseResult(
                    Token.decode(xToken.substring(0, pos)),
                    xToken.substring(pos + 1)
            );
        }
    }
}
