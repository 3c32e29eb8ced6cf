// Stand-in for the outside io.geewit web utilities, which no registry here serves.
package io.geewit.web.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WebRequestUtils {

    public static Map<String, Enumeration<String>> getHeaders(HttpServletRequest request, String... names) {
        Map<String, Enumeration<String>> headers = new HashMap<>();
        for (String name : names) {
            headers.put(name, request.getHeaders(name));
        }
        return headers;
    }
}
