// Stand-in for the app's hidden secrets holder: the licence servers' URLs and keys are read from settings (system properties).
package com.mibeto.sms;

public class Secrets {

    public String getLicenseServerUrl(String packageName) {
        return System.getProperty("licence.server.url");
    }

    public String getLicenseServerApiKey(String packageName) {
        return System.getProperty("licence.server.key");
    }

    public String getLicenseFallbackServerUrl(String packageName) {
        return System.getProperty("licence.fallback.url");
    }

    public String getLicenseFallbackServerApiKey(String packageName) {
        return System.getProperty("licence.fallback.key");
    }
}
