/*
 * Strips a leading "Bearer " from the Authorization header; a header without that prefix comes
 * back unchanged, and a missing one gives null.
 */
package com.calnelor.tenant.security.server.adapter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RequestTokenUtils {

    public static String getToken(HttpServletRequest request) {
        return StringUtils.removeStart(request.getHeader("Authorization"), "Bearer ");
    }
}
