/*
 * Keeps one client id per thread; get returns what put stored on that thread, or null before any
 * put and after clear.
 */
package com.calnelor.tenant.security.core.context;

public class ClientInfoHolder {

    private static final ThreadLocal<String> CONTEXT = new ThreadLocal<>();

    public static void put(String clientId) {
        CONTEXT.set(clientId);
    }

    public static String get() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
