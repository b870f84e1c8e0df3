/*
 * Supplies the local key pairs that KeyStoreFilter serializes to JSON.
 */
package cn.com.pc.cloud.aaa;

import java.util.List;

public interface LocalKeyPairStore {
    List<LocalKeyPair> getLocalKeyPairs();
}
