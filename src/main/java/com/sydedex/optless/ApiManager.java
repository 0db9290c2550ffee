package com.sydedex.optless;

/**
 * Holds the base URL of the NOTP link.
 */
public class ApiManager {
    private static final ApiManager INSTANCE = new ApiManager();
    public String baseUrl = "";

    private ApiManager() {
    }

    public static ApiManager getInstance() {
        return INSTANCE;
    }
}
