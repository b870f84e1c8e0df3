/*
 * Points the client at localhost port 1, expected to be unreachable, to show that a failed fetch
 * gives an empty list. Also checks parseJson on a good array, on a non-array body (empty result)
 * and on an entry without key (NullPointerException).
 */
package cn.com.pc.cloud.aaa.impl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdpClientImplTest {
    final IdpClientImpl client = new IdpClientImpl("http://localhost:1");

    @Test
    void unreachableIdpGivesNoKeys() {
        assertTrue(client.getIdpKeys().isEmpty());
    }

    @Test
    void parseJsonReadsVersionedKeysAndRejectsBadBodies() throws Exception {
        assertEquals(2, client.parseJson("[{\"version\":2,\"key\":\"k\"}]").get(0).getVersion());
        assertTrue(client.parseJson("{\"version\":2}").isEmpty());
        assertThrows(NullPointerException.class, () -> client.parseJson("[{\"version\":2}]"));
    }
}
