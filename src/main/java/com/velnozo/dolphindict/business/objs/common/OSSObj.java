/*
 * Carries the temporary storage credentials of one reply, filled by Gson and read through getters
 * only, with no setters.
 */
package com.velnozo.dolphindict.business.objs.common;

/**
 * Temporary object-storage credentials; expiration is "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
 */
public class OSSObj {
    private String expiration;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;

    public String getExpiration() {
        return expiration;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
