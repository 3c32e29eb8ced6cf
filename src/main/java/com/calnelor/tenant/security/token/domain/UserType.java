/*
 * Pairs each caller type with a name and with the claim key that holds its info; JwtDecoder reads
 * USER's "userinfo" key.
 */
package com.calnelor.tenant.security.token.domain;

public enum UserType {
    USER("user", "userinfo"),
    APPID("appid", "appinfo");

    private final String value;
    private final String userinfoKey;

    UserType(String value, String userinfoKey) {
        this.value = value;
        this.userinfoKey = userinfoKey;
    }

    public String value() {
        return this.value;
    }

    public String userinfoKey() {
        return this.userinfoKey;
    }
}
