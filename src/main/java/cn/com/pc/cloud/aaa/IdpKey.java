/*
 * Pairs a key version with its public key text, as returned by IdpClient and passed to
 * IdpKeyStore.updateStore.
 */
package cn.com.pc.cloud.aaa;

public class IdpKey {
    Integer version;
    String publicKey;

    public IdpKey(Integer version, String publicKey) {
        this.version = version;
        this.publicKey = publicKey;
    }

    public Integer getVersion() {
        return version;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
