/*
 * Checks that ContextGatewayConnection can connect again after a disconnect whose client close
 * fails. A p9 projects file is written under a temporary stub directory set through the system
 * property. The factory builds clients whose upload channel transport lambda throws IOException.
 * After the expected failure, a second connect must succeed and log its connection message. The
 * previous stub directory property is restored at the end.
 */
package com.dalverix.proxy.context.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalverix.api.client.authentication.Authenticator;
import com.dalverix.api.client.authentication.HttpClientSettings;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextGatewayConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A client whose close fails is released all the same, so the connection can be opened again. */
    @Test
    public void connectsAgainAfterAFailedClose() throws Exception {
        File projects = folder.newFolder("projects");
        Files.write(new File(projects, "p9.properties").toPath(), "userId=u\nuserSecret=s\n".getBytes(StandardCharsets.UTF_8));
        // setProperty returns the previous value, which finally uses to restore it.
        String stubDir = System.setProperty("dalverix.stub.dir", folder.getRoot().getPath());
        try {
            GatewayClientFactory factory = new GatewayClientFactory() {
                @Override
                public CmsGatewayClient createClient(CmsGatewayClientSettings settings) {
                    // A real client built by CmsGatewayClientBuilder, so the failure comes from
                    // the client's own close path.
                    return CmsGatewayClientBuilder.create().setProjectId(settings.getProjectId())
                            .setAuthenticator(new Authenticator(settings.getUserId(), settings.getUserSecret(), "host", new HttpClientSettings()))
                            .setUploadChannelTransport(() -> {
                                throw new IOException("close failed");
                            }).build();
                }
            };
            ContextGatewayConnection connection = new ContextGatewayConnection(new CmsGatewayClientSettings("p9", "u", "s", null), null, factory);
            connection.connect();
            try {
                connection.disconnect();
                // Reached only if disconnect swallowed the close failure instead of rethrowing it.
                fail("close should fail");
            } catch (IOException expected) {
                // the client is released nonetheless
            }
            // Must succeed; it would not if the failed close had left the old client in place.
            connection.connect();
            assertEquals("Connected to the command channel", connection.getLog().get(0).getMessage());
        } finally {
            // System.setProperty rejects a null value, so an absent previous value is restored by
            // clearing instead.
            if (stubDir == null) {
                System.clearProperty("dalverix.stub.dir");
            } else {
                System.setProperty("dalverix.stub.dir", stubDir);
            }
        }
    }
}
