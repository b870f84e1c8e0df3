/*
 * Holds the list of local key pairs passed to its constructor and returns that same list reference
 * on every call.
 */
package cn.com.pc.cloud.aaa.impl;

import cn.com.pc.cloud.aaa.LocalKeyPair;
import cn.com.pc.cloud.aaa.LocalKeyPairStore;

import java.util.List;

public class LocalKeyPairStoreImpl implements LocalKeyPairStore {
    private final List<LocalKeyPair> localKeyPairs;

    public LocalKeyPairStoreImpl(List<LocalKeyPair> localKeyPairs) {
        this.localKeyPairs = localKeyPairs;
    }

    @Override
    public List<LocalKeyPair> getLocalKeyPairs() {
        return localKeyPairs;
    }
}
