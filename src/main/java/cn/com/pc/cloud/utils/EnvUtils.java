/*
 * Gives each thread its own Env, created on that thread's first getEnv call. setCache stores
 * values by key in that thread's map and replaces any earlier value for the same key.
 */
package cn.com.pc.cloud.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The current thread's environment, where filters leave request values.
 */
public class EnvUtils {
    private static final ThreadLocal<Env> ENV = ThreadLocal.withInitial(Env::new);

    public static Env getEnv() {
        return ENV.get();
    }

    public static class Env {
        private final Map<String, Object> cache = new HashMap<>();

        public void setCache(String key, Object value) {
            cache.put(key, value);
        }
    }
}
