/*
 * Turns a global token string into a locally signed token and caches the result per input string.
 * On a miss, GlobalTokenVerifier checks the string, LocalTokenSigner signs the decoded Token, and
 * an Entry holding the signed string, the name and the expiry is stored and returned. On a hit,
 * the cached Entry is returned only while it has more than six seconds left.
 */
package cn.com.pc.cloud.aaa.impl;

import cn.com.pc.cloud.aaa.GlobalToLocalTranslator;
import cn.com.pc.cloud.aaa.GlobalTokenVerifier;
import cn.com.pc.cloud.aaa.LocalToken;
import cn.com.pc.cloud.aaa.LocalTokenSigner;
import cn.com.pc.cloud.aaa.model.Token;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.Nullable;

public class GlobalToLocalTranslatorImpl implements GlobalToLocalTranslator {
    GlobalTokenVerifier globalTokenVerifier;
    LocalTokenSigner localTokenSigner;

    public GlobalToLocalTranslatorImpl(GlobalTokenVerifier globalTokenVerifier, LocalTokenSigner localTokenSigner) {
        this.globalTokenVerifier = globalTokenVerifier;
        this.localTokenSigner = localTokenSigner;
    }

    /**
     * Holds at most 10,000 entries, and each is dropped an hour after insertion whatever the
     * token's own expiry is; isValid covers tokens that end sooner.
     */
    Cache<String, Entry> cache = Caffeine.newBuilder()
            .maximumSize(10_000)
            .expireAfterWrite(Duration.ofHours(1))
            .build();


    @Override
    public LocalToken translate(String xToken) {

        @Nullable Entry entry = cache.getIfPresent(xToken);
        if (entry != null) {
            if (entry.isValid()) {
                return entry;
            } else {
                // A cached entry that is near its expiry is removed and null is returned directly,
                // without verifying the string again.
                cache.invalidate(xToken);
                return null;
            }
        }

        Token token = globalTokenVerifier.verify(xToken);
        if (token == null) {
            return null;
        }

        String localToken = localTokenSigner.sign(token);
        // exp() is multiplied by 1000, so it is treated as seconds: an exp of 60 gives an expiry
        // of 60_000 ms.
        Entry newEntry = new Entry(localToken, token.getName(), token.exp() * 1000L);
        cache.put(xToken, newEntry);

        return newEntry;
    }

    static class Entry implements LocalToken {
        String name;
        String localToken;
        long expiryTimeMillis;

        public Entry(String localToken, String name, long expiryTimeMillis) {
            this.name = name;
            this.localToken = localToken;
            this.expiryTimeMillis = expiryTimeMillis;
        }

        /**
         * Valid only while more than 6_000 ms remain. With an expiry of 100_000 and a current time
         * of 94_000, the gap is exactly 6_000, so the entry is already invalid.
         */
        boolean isValid() {
            return (expiryTimeMillis - System.currentTimeMillis()) > 6_000L;
        }

        @Override
        public String localToken() {
            return localToken;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "name='" + name + '\'' +
                    ", localToken='" + localToken + '\'' +
                    ", expiryTimeMillis=" + expiryTimeMillis +
                    '}';
        }
    }
}
