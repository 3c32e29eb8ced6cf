/*
 * Treats a URI as a static page when it ends in one of these extensions, case-sensitively; a null
 * URI gives false.
 */
package com.calnelor.tenant.security.core.utils;

import org.apache.commons.lang3.StringUtils;

public class RequestUtils {

    public static boolean isStaticPage(String uri) {
        return StringUtils.endsWithAny(uri, ".html", ".htm", ".js", ".css", ".ico", ".png", ".jpg", ".jpeg", ".gif", ".svg");
    }
}
