/*
 * Signs a Token as an ES256 JWT using a local EC key pair. The constructor builds the Algorithm
 * once from the key pair. sign converts each Token to an Identity and writes its id, name, attrs,
 * issue time and expiry time into a JWT that carries the given key id and the issuer "pc".
 */
package cn.com.pc.cloud.aaa.impl;

import cn.com.pc.cloud.aaa.LocalKeyPair;
import cn.com.pc.cloud.aaa.LocalTokenSigner;
import cn.com.pc.cloud.aaa.model.Identity;
import cn.com.pc.cloud.aaa.model.Token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

public class LocalTokenSignerImpl implements LocalTokenSigner {
    private final Algorithm algorithm;
    private final String keyId;

    public LocalTokenSignerImpl(LocalKeyPair localKeyPair, String keyId) throws Exception {
        this.algorithm = buildAlgorithm(localKeyPair);
        this.keyId = keyId;
    }

    @Override
    public String sign(Token token) {
        return createJwt(Identity.fromToken(token), algorithm, keyId);
    }

    static String createJwt(Identity identity, Algorithm algorithm, String keyId) {
        // Identity's exp and iat are multiplied by 1000 for Date, so they are treated as seconds:
        // an exp of 60 becomes 60_000 ms.
        return JWT.create()
                .withKeyId(keyId)
                .withIssuer("pc")
                .withExpiresAt(new Date(identity.getExp() * 1000L))
                .withIssuedAt(new Date(identity.getIat() * 1000L))
                .withClaim("id", identity.getId())
                .withClaim("name", identity.getName())
                .withClaim("attrs", identity.getAttrs())
                .sign(algorithm);
    }

    static Algorithm buildAlgorithm(LocalKeyPair localKeyPair) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("EC");

        // The public key is standard (not URL-safe) Base64 of X.509 data and the private key is
        // Base64 of PKCS#8 data. Keys that aren't EC make KeyFactory throw, and that checked
        // exception passes out through the constructor.
        KeySpec keySpecPublic = new X509EncodedKeySpec(
                Base64.getDecoder().decode(localKeyPair.getPublicKey()));
        KeySpec keySpecPrivate = new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(localKeyPair.getPrivateKey()));

        ECPrivateKey ecPrivateKey = (ECPrivateKey) keyFactory.generatePrivate(keySpecPrivate);
        ECPublicKey ecPublicKey = (ECPublicKey) keyFactory.generatePublic(keySpecPublic);
        return Algorithm.ECDSA256(ecPublicKey, ecPrivateKey);
    }


}
