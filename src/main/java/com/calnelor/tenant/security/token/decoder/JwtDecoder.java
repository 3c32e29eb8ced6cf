/*
 * Verifies an HMAC-SHA256 JWT and flattens its claims to strings, then lets callers pull the
 * user-info claim out of a verified token.
 */
package com.calnelor.tenant.security.token.decoder;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Verification;
import com.calnelor.tenant.security.token.domain.UserType;

import java.util.HashMap;
import java.util.Map;

public class JwtDecoder {

    public static Map<String, String> decode(String token, String secret, String issuer) {
        try {
            Verification verification = JWT.require(Algorithm.HMAC256(secret));
            if (issuer != null) {
                // The issuer is checked only when one is given; parseUserInfoFromToken passes
                // null, so it skips this check.
                verification.withIssuer(issuer);
            }
            Map<String, String> claims = new HashMap<>();
            // asString gives null for claims that are not strings, such as a numeric exp or iat,
            // so those keys map to null.
            verification.build().verify(token).getClaims().forEach((name, claim) -> claims.put(name, claim.asString()));
            return claims;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String parseUserInfoFromToken(String token, String secret) {
        Map<String, String> claims = decode(token, secret, null);
        return claims == null ? null : claims.get(UserType.USER.userinfoKey());
    }
}
