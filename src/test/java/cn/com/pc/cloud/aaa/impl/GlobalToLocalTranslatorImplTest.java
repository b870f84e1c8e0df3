/*
 * Builds the translator from two lambdas: a verifier that counts its calls and returns a Token
 * named after its input with a fixed age, and a signer that prefixes signed-. The counter shows
 * whether a result came from the cache or from a fresh verification.
 */
package cn.com.pc.cloud.aaa.impl;

import cn.com.pc.cloud.aaa.model.Token;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class GlobalToLocalTranslatorImplTest {
    /**
     * JUnit makes a new instance for each test, so the count starts at 0 every time.
     */
    final AtomicInteger verified = new AtomicInteger();

    GlobalToLocalTranslatorImpl translator(int age) {
        return new GlobalToLocalTranslatorImpl(xToken -> {
            verified.incrementAndGet();
            Token token = new Token();
            token.setName(xToken);
            token.setAge(age);
            return token;
        }, token -> "signed-" + token.getName());
    }

    @Test
    void translationIsCachedByTokenString() {
        GlobalToLocalTranslatorImpl translator = translator(3600);
        assertEquals("signed-t1", translator.translate("t1").localToken());
        // The same string returns the very same cached object, and verification ran only once.
        assertSame(translator.translate("t1"), translator.translate("t1"));
        assertEquals(1, verified.get());
    }

    @Test
    void staleCacheEntryIsDroppedThenVerifiedAgain() {
        // With age 5 the cached entry is stale by the second call. That call answers null and
        // drops the entry, and the third call verifies again, so the count reaches 2.
        GlobalToLocalTranslatorImpl translator = translator(5);
        assertNotNull(translator.translate("t1"));
        assertNull(translator.translate("t1"));
        assertNotNull(translator.translate("t1"));
        assertEquals(2, verified.get());
    }
}
