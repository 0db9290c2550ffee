package com.sydedex;

/**
 * Theme colours of the SDK's screens, stored through CommonData.
 */
public class HippoColorConfig {

    public String hippoColorPrimary = "#627de3";
    public String hippoColorTextPrimary = "#2c2333";
    public String hippoColorBackground = "#ffffff";
}
