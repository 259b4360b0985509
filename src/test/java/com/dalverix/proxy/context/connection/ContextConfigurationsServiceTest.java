package com.dalverix.proxy.context.connection;

import static org.junit.Assert.assertEquals;

import com.dalverix.services.OsgiConfigurationService;

import org.apache.sling.testing.mock.osgi.junit.OsgiContext;
import org.junit.Rule;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationAdmin;

public class ContextConfigurationsServiceTest {

    @Rule
    public OsgiContext context = new OsgiContext();

    private ContextConfigurationsService activate(String customHttpHeader) {
        context.registerInjectActivateService(new OsgiConfigurationService());
        return context.registerInjectActivateService(new ContextConfigurationsService(), "custom.http.header", customHttpHeader);
    }

    /** An invalid custom header is dropped and reset to empty in the component's configuration. */
    @Test
    public void invalidHeaderIsResetInTheConfiguration() throws Exception {
        assertEquals("", activate("x header=1").getCustomHttpHeader());
        assertEquals("", context.getService(ConfigurationAdmin.class)
                .getConfiguration(ContextConfigurationsService.class.getName(), null).getProperties().get("custom.http.header"));
    }

    /** Only the first "=" splits: "sid=sid=" has the value "sid=" and is valid. */
    @Test
    public void headerValueMayHoldItsOwnName() {
        assertEquals("sid=sid=", activate("sid=sid=").getCustomHttpHeader());
    }
}
