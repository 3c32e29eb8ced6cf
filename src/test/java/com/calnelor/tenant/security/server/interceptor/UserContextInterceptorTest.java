/*
 * Drives the example app through MockMvc and checks what /whoami reports for the user and client
 * context under different headers and tokens. Each body is the JSON pair [user map, client id], so
 * the expected strings show which holder was filled, and an empty body means the request was
 * stopped. MockMvc runs the request on the test thread, so a null read afterwards shows the holder
 * was cleared.
 */
package com.calnelor.tenant.security.server.interceptor;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.utils.CompressionUtils;
import com.calnelor.tenant.security.example.ExampleApplication;

import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class UserContextInterceptorTest {

    @Autowired
    MockMvc mvc;

    /**
     * Builds a /whoami request whose Authorization header is a Bearer JWT with the given claims,
     * signed with HMAC-SHA256 under the given secret.
     */
    static MockHttpServletRequestBuilder whoami(String secret, Map<String, ?> claims) {
        return get("/whoami").header("Authorization", "Bearer " + JWT.create().withPayload(claims).sign(Algorithm.HMAC256(secret)));
    }

    @Test
    void headerUserHoldsDuringRequestOnly() throws Exception {
        // The header carries gzip-compressed JSON in URL-safe Base64, the form
        // CompressionUtils.decode reads back.
        mvc.perform(get("/whoami").header("userinfo", CompressionUtils.encode("{\"id\":1}")))
                .andExpect(content().string("[{\"id\":1},null]"));
        assertNull(UserInfoHolder.get());
    }

    @Test
    void badUserinfoStopsRequest() throws Exception {
        // Covers input that is not Base64 or gzip, JSON that parses to null, and malformed JSON;
        // each must leave an empty body.
        for (String userinfo : new String[] {"not gzip", CompressionUtils.encode("null"), CompressionUtils.encode("{bad")}) {
            mvc.perform(get("/whoami").header("userinfo", userinfo)).andExpect(content().string(""));
        }
    }

    /**
     * The undecodable userinfo header would stop the request if it were read, so [null,null] shows
     * the static-looking URI skipped that work.
     */
    @Test
    void staticPagePassesUntouched() throws Exception {
        // the URI ends in .html; its path parameter still maps to /whoami
        mvc.perform(get("/whoami;.html").header("userinfo", "not gzip")).andExpect(content().string("[null,null]"));
    }

    @Test
    void appidTokenSetsClientOnlyWithSecret() throws Exception {
        // An appid-type token carries the client id in its userid claim; the test expects it to
        // verify under YOUR_JWT_SECRET when no secret property is set.
        Map<String, String> client = Map.of("type", "appid", "userid", "c1");
        mvc.perform(whoami("YOUR_JWT_SECRET", client))
                .andExpect(content().string("[null,\"c1\"]"));
        assertNull(ClientInfoHolder.get());
        // The same claims signed with another secret fail verification, so both holders stay
        // empty.
        mvc.perform(whoami("other", client))
                .andExpect(content().string("[null,null]"));
    }

    /**
     * Runs in its own context with token decoding on, the secret s3cret and a default user of
     * {"id":0}.
     */
    @Nested
    @TestPropertySource(properties = {"xforce.tenant.security.starter.token.decode.enable=true",
            "xforce.tenant.security.jwt.secret=s3cret",
            "xforce.tenant.security.starter.interceptors.default_user_info={\"id\":0}"})
    class TokenDecode {

        @Autowired
        MockMvc mvc;

        @Test
        void userFromVerifiedTokenElseDefault() throws Exception {
            String userinfo = CompressionUtils.encode("{\"id\":1}");
            // A token verified with s3cret yields its userinfo claim, which is decoded like the
            // header form.
            mvc.perform(whoami("s3cret", Map.of("userinfo", userinfo)))
                    .andExpect(content().string("[{\"id\":1},null]"));
            // A token that fails verification falls back to the configured default user instead of
            // stopping the request.
            mvc.perform(whoami("other", Map.of("userinfo", userinfo)))
                    .andExpect(content().string("[{\"id\":0},null]"));
        }
    }
}
