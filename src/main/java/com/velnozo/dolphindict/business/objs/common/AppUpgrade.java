/*
 * Carries the API's newest-version reply, filled by Gson. It has getters only, so code here reads
 * it and never builds one.
 */
package com.velnozo.dolphindict.business.objs.common;

/**
 * The latest app version the API offers, with the apk's download url.
 */
public class AppUpgrade {
    private int versionCode;
    private String versionName;
    private String appName;
    private String url;
    private String description;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAppName() {
        return appName;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
