/*
 * Keeps one user-info map per thread; get returns the map put on that thread, or null before any
 * put and after clearContext.
 */
package com.calnelor.tenant.security.core.context;

import java.util.Map;

public class UserInfoHolder {

    private static final ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<>();

    public static void put(Map<String, Object> userInfo) {
        CONTEXT.set(userInfo);
    }

    public static Map<String, Object> get() {
        return CONTEXT.get();
    }

    public static void clearContext() {
        CONTEXT.remove();
    }
}
