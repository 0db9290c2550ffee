package com.sydedex.optless;

/**
 * Redirect scheme and host read from the manifest; redirect_uri is "scheme://host".
 */
public class SchemeHostMetaInfo {
    private final String scheme;
    private final String host;

    public SchemeHostMetaInfo(String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }
}
