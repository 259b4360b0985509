/*
 * Builds a file API client through FileApiClientAdapterFactory with recording proxy settings. It
 * checks that the proxy user and password are read only when the proxy requires authentication,
 * and then user before password.
 */
package com.dalverix.connect;

import static org.junit.Assert.assertEquals;

import com.dalverix.configuration.network.RecordingNetworkSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FileApiClientAdapterFactoryTest {

    @Test
    public void proxyCredentialsAreUsedOnlyWhenTheProxyRequiresAuthentication() {
        assertEquals(Collections.emptyList(), credentialsRead(false));
        assertEquals(Arrays.asList("user", "password"), credentialsRead(true));
    }

    /**
     * Returns the names of the getters called, in order; a fresh settings object per call keeps
     * the two cases apart.
     */
    private static List<String> credentialsRead(boolean authenticationRequired) {
        RecordingNetworkSettings settings = new RecordingNetworkSettings(authenticationRequired);
        FileApiClientAdapterFactory factory = new FileApiClientAdapterFactory();
        factory.bindNetworkSettings(settings);
        factory.createFileApiClient("p1", "user1", "secret1");
        return settings.read;
    }
}
