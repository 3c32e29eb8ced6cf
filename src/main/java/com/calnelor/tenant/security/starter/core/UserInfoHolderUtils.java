/*
 * Parses user-info JSON that is already decompressed into a map and stores it in UserInfoHolder
 * for the current thread, reporting whether anything was stored.
 */
package com.calnelor.tenant.security.starter.core;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;

public class UserInfoHolderUtils {

    public static boolean setUserInfoHolder(ApplicationContext applicationContext, String userinfo, String deCompressedUserInfo, HandlerMethod method) throws Exception {
        // Uses the application's ObjectMapper bean when one exists, and otherwise a plain new one.
        ObjectMapper objectMapper = applicationContext.getBeanProvider(ObjectMapper.class).getIfAvailable(ObjectMapper::new);
        Map<String, Object> userInfo = objectMapper.readerForMapOf(Object.class).readValue(deCompressedUserInfo);
        // The JSON literal null parses to a null map, so nothing is stored and false tells the
        // caller; malformed JSON throws instead.
        if (userInfo == null) {
            return false;
        }
        UserInfoHolder.put(userInfo);
        return true;
    }
}
