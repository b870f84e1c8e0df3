/*
 * Computes and checks MD5 signatures over text followed by a secret key, as upper-case hex. verify
 * rejects blank inputs, recomputes the digest and compares it without regard to case.
 */
package cn.com.pc.cloud.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class SignUtils {
    private static final Logger log = LoggerFactory.getLogger(SignUtils.class);

    public static String md5(String text, String secretKey){
        String encodeStr = null;
        try {
            // The key is appended before hashing. For example, text "k123" with key "s" hashes the
            // UTF-8 bytes of "k123s" into 32 upper-case hex characters.
            encodeStr = DigestUtils
                    .md5DigestAsHex((text + secretKey).getBytes("UTF-8")).toUpperCase();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java, and on this path the method would return null.
            System.err.println("编码有误:" + e.getMessage());
        }
        return encodeStr;
    }

    public static boolean verify(String text, String secretKey, String md5){
        if(StringUtils.isBlank(text) || StringUtils.isBlank(secretKey) || StringUtils.isBlank(md5)) {
            return false;
        }
        String md5Text = md5(text, secretKey);
        log.debug("verify::sign = {}, localSign = {}", md5, md5Text);
        // Both sides are upper-cased with Locale.ROOT, so a lower-case hex signature from the
        // caller still matches.
        return MessageDigest.isEqual(md5Text.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                md5.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

}
