/*
 * Accepts a CORS origin only if it is non-blank and matches, ignoring case, a subdomain of a
 * listed portal host or of the partner host, over http or https with an optional port.
 */
package cn.com.pc.cloud.utils;

import org.apache.commons.lang3.StringUtils;

public class ApiUtil {

    public static boolean isAllowOrigin(String origin) {
        if (StringUtils.isNotBlank(origin)
                && (origin.matches("(?i)http(s)?://.*\\.portal(one|two|three|four|five|six)\\.example(:\\d+)?")
                || origin.matches("(?i)http(s)?://.+\\.partner\\.example(:\\d+)?"))) {
            return true;
        }
        return false;
    }
}
