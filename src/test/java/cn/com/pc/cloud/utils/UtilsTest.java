/*
 * Tests three static helpers without Spring: the CORS origin check, the fastjson wrapper and the
 * MD5 signer.
 */
package cn.com.pc.cloud.utils;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {
    @Test
    void allowOriginMatchesPortalsAndPartnersOnly() {
        assertTrue(ApiUtil.isAllowOrigin("https://m.portalthree.example"));
        // Scheme case is ignored and a port is allowed.
        assertTrue(ApiUtil.isAllowOrigin("HTTP://a.partner.example:8443"));
        assertFalse(ApiUtil.isAllowOrigin("https://portalseven.example"));
        // The allowed domain must end the host, so a host that only contains it is refused.
        assertFalse(ApiUtil.isAllowOrigin("https://m.portalthree.example.other.com"));
        // A blank origin is refused.
        assertFalse(ApiUtil.isAllowOrigin(" "));
    }

    @Test
    void jsonUtilsParseSortAndFailSoftly() {
        assertEquals(1, JsonUtils.toJSONObject("{\"a\":1}").getIntValue("a"));
        // Bad input gives null for an object but an empty array for an array, not an exception.
        assertNull(JsonUtils.toJSONObject("{bad"));
        assertTrue(JsonUtils.toJSONArray("[bad").isEmpty());
        JSONArray list = JsonUtils.toJSONArray("[{\"k\":\"b\"},{\"k\":\"a\"},{\"k\":\"c\"}]");
        // Sorting reorders the array in place by the string value of the key.
        JsonUtils.sortAsc(list, "k");
        assertEquals("[{\"k\":\"a\"},{\"k\":\"b\"},{\"k\":\"c\"}]", JsonUtils.objectToJson(list));
        JsonUtils.sortDesc(list, "k");
        assertEquals("c", list.getJSONObject(0).getString("k"));
        assertEquals(2, JsonUtils.jsonToList("[1,2]", Integer.class).get(1));
    }

    @Test
    void signUtilsVerifiesUpperCaseMd5OfTextAndKey() {
        // md5 of text and key gives upper-case hex. verify also accepts lower case, but it fails
        // with a different key or an empty one.
        assertEquals("E80B5017098950FC58AAD83C8C14978E", SignUtils.md5("abc", "def"));
        assertTrue(SignUtils.verify("abc", "def", "e80b5017098950fc58aad83c8c14978e"));
        assertFalse(SignUtils.verify("abc", "xyz", SignUtils.md5("abc", "def")));
        assertFalse(SignUtils.verify("abc", "", "E80B5017098950FC58AAD83C8C14978E"));
    }
}
