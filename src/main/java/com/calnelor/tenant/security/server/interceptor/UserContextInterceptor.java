/*
 * Spring MVC interceptor that works out who is calling before a controller method runs, stores
 * that identity in thread-bound holders, and clears them once the request finishes. Settings read
 * once in the constructor decide whether user info comes from a decoded JWT or from a request
 * header, and supply an optional fallback JSON. preHandle skips resource handlers, non-method
 * handlers and static pages. Otherwise it gets the compressed user info, decompresses it and
 * passes both forms to UserInfoHolderUtils; when there is no user info, it may record an app
 * client id taken from the token's claims instead. afterCompletion clears both holders so their
 * state does not carry over to the next request served by the same thread.
 */
package com.calnelor.tenant.security.server.interceptor;

import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.utils.CompressionUtils;
import com.calnelor.tenant.security.core.utils.RequestUtils;
import com.calnelor.tenant.security.server.adapter.RequestTokenUtils;
import com.calnelor.tenant.security.starter.core.UserInfoHolderUtils;
import com.calnelor.tenant.security.token.decoder.JwtDecoder;
import com.calnelor.tenant.security.token.domain.UserType;

import io.geewit.web.utils.WebRequestUtils;

import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

public class UserContextInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(UserContextInterceptor.class);

    private static final String KEY_TOKEN_DECODE_ENABLE = "xforce.tenant.security.starter.token.decode.enable";
    private static final String KEY_SECRET = "xforce.tenant.security.jwt.secret";
    /**
     * Fallback secret, used only when KEY_SECRET is not set in the environment.
     */
    private static final String SECRET = "YOUR_JWT_SECRET";
    private static final String KEY_INTERCEPTORS_DEFAULT_USER_INFO = "xforce.tenant.security.starter.interceptors.default_user_info";

    private final ApplicationContext applicationContext;

    /**
     * Fixed at construction: true parses user info out of the token, false reads it from the
     * user-info header.
     */
    private final boolean tokenDecode;
    private final String secret;

    /**
     * Plain, uncompressed JSON used when a request carries no user info; null when the property is
     * unset.
     */
    private final String defaultUserInfoJson;

    public UserContextInterceptor(ApplicationContext applicationContext) {
        logger.info("tenant-security.UserContextInterceptor initializing...");
        this.applicationContext = applicationContext;

        // A missing property means false, so header mode is the default.
        this.tokenDecode = this.applicationContext.getEnvironment().getProperty(KEY_TOKEN_DECODE_ENABLE, Boolean.class, false);
        logger.info("tokenDecode: {}", this.tokenDecode);

        this.secret = this.applicationContext.getEnvironment().getProperty(KEY_SECRET, SECRET);
        if (this.tokenDecode) {
            // Logs only whether the secret is empty and masks it otherwise.
            logger.info("secret: {}", StringUtils.isEmpty(this.secret) ? "<empty>" : "******");
        }

        this.defaultUserInfoJson = this.applicationContext.getEnvironment().getProperty(KEY_INTERCEPTORS_DEFAULT_USER_INFO);
        logger.info("defaultUserInfoJson: {}", this.defaultUserInfoJson);

        logger.info("tenant-security.UserContextInterceptor initialized");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // userinfo holds the encoded form and deCompressedUserInfo holds the plain form; both are
        // handed to UserInfoHolderUtils together.
        String deCompressedUserInfo = null;
        String userinfo = null;
        // 静态资源处理方式
        if (handler instanceof ResourceHttpRequestHandler) {
            logger.debug("handler instanceof ResourceHttpRequestHandler");
            return true;
        }
        if (!(handler instanceof HandlerMethod)) {
            logger.debug("handler not instanceof HandlerMethod");
            return true;
        }

        boolean isStaticPage = RequestUtils.isStaticPage(request.getRequestURI());
        if (isStaticPage) {
            logger.debug("isStaticPage: true, return");
            return true;
        }

        // The header scan runs only at debug level, so normal requests skip it.
        if (logger.isDebugEnabled()) {
            Map<String, Enumeration<String>> headers = WebRequestUtils.getHeaders(request, UserType.USER.userinfoKey());
            Enumeration<String> userinfoHeaders = headers.get(UserType.USER.userinfoKey());
            while (userinfoHeaders.hasMoreElements()) {
                logger.debug("all header.userinfos: {}", userinfoHeaders.nextElement());
            }
        }

        if (this.tokenDecode) {
            String token = RequestTokenUtils.getToken(request);
            if (StringUtils.isBlank(token)) {
                logger.warn("token isBlank, 访问失败，无效令牌, return");
                // With decoding on, a request that has no token still goes ahead, but no user
                // context is set.
                return true;
            }
            // Its result takes the same path as a header value, through CompressionUtils.decode
            // below.
            userinfo = JwtDecoder.parseUserInfoFromToken(token, this.secret);
            logger.debug("userinfo from token: {}", userinfo);
        } else {
            userinfo = request.getHeader(UserType.USER.userinfoKey());
            logger.debug("userinfo from header: {}", userinfo);
        }

        HandlerMethod method = (HandlerMethod) handler;
        if (StringUtils.isEmpty(userinfo)) {
            if (StringUtils.isEmpty(this.defaultUserInfoJson)) {
                // The token is fetched here because header mode has not read it yet.
                String token = RequestTokenUtils.getToken(request);
                if (token != null) {
                    Map<String, String> claims = JwtDecoder.decode(token, this.secret, null);
                    final String USERID = "userid";
                    // Only an app token counts as a client: claims such as type equal to
                    // UserType.APPID.value() and userid "42" put "42" into ClientInfoHolder, and
                    // the request continues with no user context.
                    if (!CollectionUtils.isEmpty(claims) && Objects.equals(claims.get("type"), UserType.APPID.value()) && claims.containsKey(USERID)) {
                        ClientInfoHolder.put(claims.get(USERID));
                        return true;
                    }
                }
                logger.debug("this.defaultUserInfoJson is empty, return");
                return true;
            }
            deCompressedUserInfo = this.defaultUserInfoJson;
            // The plain default JSON is encoded so that both forms match what a header-based
            // request would provide.
            userinfo = CompressionUtils.encode(this.defaultUserInfoJson);
        } else {
            try {
                deCompressedUserInfo = CompressionUtils.decode(userinfo);
            } catch (Exception e) {
                logger.warn("发生异常:{}, return", e.getMessage());
                // User info that cannot be decoded rejects the request, because false stops the
                // handler chain.
                return false;
            }
        }
        logger.debug("deCompressedUserInfo: {}", deCompressedUserInfo);
        try {
            if (StringUtils.isNotEmpty(deCompressedUserInfo)) {
                // The helper's boolean becomes this method's result, so it can also reject the
                // request.
                return UserInfoHolderUtils.setUserInfoHolder(this.applicationContext, userinfo, deCompressedUserInfo, method);
            } else {
                logger.debug("deCompressedUserInfo == null, return");
            }
        } catch (Exception e) {
            logger.error("解析用户上下文发生异常:{}, return", e.getMessage());
            return false;
        }

        // Reached when decompression gives an empty value; the request then continues with no user
        // context.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Spring calls this only if this interceptor's preHandle returned true, including when the
        // handler threw; both holders are cleared because either one may have been filled.
        UserInfoHolder.clearContext();
        ClientInfoHolder.clear();
        logger.info("tenant-security.UserInfoHolder.clear...");
    }
}
