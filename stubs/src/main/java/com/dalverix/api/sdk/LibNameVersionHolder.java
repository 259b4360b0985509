// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk;

/**
 * Name and version of the client library that uses the SDK.
 */
public class LibNameVersionHolder {

    private static volatile String clientLibName;
    private static volatile String clientLibVersion;

    public static void setClientLibName(String clientLibName) {
        LibNameVersionHolder.clientLibName = clientLibName;
    }

    public static void setClientLibVersion(String clientLibVersion) {
        LibNameVersionHolder.clientLibVersion = clientLibVersion;
    }
}
