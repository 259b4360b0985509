package com.dalverix.connect;

import static org.junit.Assert.assertEquals;

import com.dalverix.configuration.network.NetworkSettings;

import java.util.ArrayList;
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

    private static List<String> credentialsRead(final boolean authenticationRequired) {
        final List<String> read = new ArrayList<>();
        FileApiClientAdapterFactory factory = new FileApiClientAdapterFactory();
        factory.bindNetworkSettings(new NetworkSettings() {
            public boolean isProxyEnabled() {
                return true;
            }

            public String getProxyHost() {
                return "proxy.local";
            }

            public Integer getProxyPort() {
                return 3128;
            }

            public boolean requireProxyAuthentication() {
                return authenticationRequired;
            }

            public String getProxyUser() {
                read.add("user");
                return "u";
            }

            public String getProxyPassword() {
                read.add("password");
                return "p";
            }
        });
        factory.createFileApiClient("p1", "user1", "secret1");
        return read;
    }
}
