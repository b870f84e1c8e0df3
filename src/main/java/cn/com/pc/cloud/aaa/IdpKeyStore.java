/*
 * Looks up an Ed25519 public key by version; updateStore does nothing unless overridden.
 */
package cn.com.pc.cloud.aaa;

import java.util.List;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

public interface IdpKeyStore {
    Ed25519PublicKeyParameters get(Integer version);

    default void updateStore(List<IdpKey> idpKeys) {}
}
