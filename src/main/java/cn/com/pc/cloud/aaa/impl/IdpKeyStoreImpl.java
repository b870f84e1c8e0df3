/*
 * Keeps IdP Ed25519 public keys indexed by version, for lookup during token verification.
 * updateStore decodes each key from URL-safe Base64 and adds or replaces the key for its version.
 * Versions are never removed, so keys absent from a later update stay usable.
 */
package cn.com.pc.cloud.aaa.impl;

import cn.com.pc.cloud.aaa.IdpKey;
import cn.com.pc.cloud.aaa.IdpKeyStore;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

public class IdpKeyStoreImpl implements IdpKeyStore {
    private final ConcurrentHashMap<Integer, Ed25519PublicKeyParameters> store = new ConcurrentHashMap<>();

    @Override
    public void updateStore(List<IdpKey> idpKeys) {
        for (IdpKey idpKey : idpKeys) {
            Ed25519PublicKeyParameters publicKey = new Ed25519PublicKeyParameters(
                    Base64.getUrlDecoder().decode(idpKey.getPublicKey()),
                    0
            );
            store.put(idpKey.getVersion(), publicKey);
        }
    }

    @Override
    public Ed25519PublicKeyParameters get(Integer version) {
        // Returns null for an unknown version.
        return store.get(version);
    }
}
