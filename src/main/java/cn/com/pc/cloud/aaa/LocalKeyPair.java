package cn.com.pc.cloud.aaa;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One entry of keystore.keys: the JWT kid and a standard Base64 EC key pair (X.509 public key,
 * PKCS#8 private key). Only the id and public key are published.
 */
public class LocalKeyPair {
    String id;
    String publicKey;
    String privateKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @JsonIgnore
    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
