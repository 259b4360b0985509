/*
 * Hands out context API connections, one per project and API user. All connections share one
 * bounded thread pool, created at activation with the size taken from the configuration service.
 * They also share the injected resources facade and gateway client factory. createConnection
 * bundles the project id, credentials and shared executor into client settings and passes them on.
 * setOverrideContext changes the shared facade, so it affects every connection that uses it.
 */
package com.dalverix.proxy.context.connection;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalverix.proxy.context.WebResourcesFacade;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Instance of this class is used to create the connections to Dalverix Context API
 * based on the credentials provided according to Dalverix account associated with the specific project
 */
@Service(GatewayConnectionFactory.class)
@Component
public class GatewayConnectionFactory {
    @Reference
    private WebResourcesFacade resourcesFacade;

    @Reference
    private GatewayClientFactory clientFactory;

    @Reference
    private ContextConfigurationsService contextConfigurationsService;

    /**
     * Created once in activate and shared by every connection this factory creates.
     */
    private Executor executor;

    @Activate
    protected void activate(final Map<String, Object> properties) {
        // Needs the configuration service to be bound before activation; a pool size of zero or
        // less makes the ThreadPoolExecutor constructor throw IllegalArgumentException.
        executor = createThreadPool(contextConfigurationsService.getPoolSize());
    }

    private static Executor createThreadPool(int maximumPoolSize) {
        final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("context-loader-%d")
                .build();
        // No core threads and a SynchronousQueue mean tasks never wait in a queue. Each task goes
        // to an idle thread or a new one, up to the maximum. Beyond that, CallerRunsPolicy runs
        // the task on the submitting thread. Idle threads end after 10 seconds, and they are named
        // context-loader-0, context-loader-1 and so on.
        return new ThreadPoolExecutor(0, maximumPoolSize,
                10L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Each call returns a new connection object; the credentials are stored in its settings and
     * not checked here.
     */
    public ContextConnection createConnection(final String projectId, final String userId, final String userSecret) {
        final CmsGatewayClientSettings clientSettings = new CmsGatewayClientSettings(projectId, userId,
                                                                                     userSecret, executor);
        return new ContextGatewayConnection(clientSettings, resourcesFacade, clientFactory);
    }

    public void setOverrideContext(final boolean overrideContext) {
        resourcesFacade.setOverrideContext(overrideContext);
    }

    protected void bindResourcesFacade(final WebResourcesFacade resourcesFacade) {
        this.resourcesFacade = resourcesFacade;
    }

    /**
     * Clears the field only when the outgoing facade is the one held, so a newer binding survives
     * an unbind that comes later.
     */
    protected void unbindResourcesFacade(final WebResourcesFacade facade) {
        if (resourcesFacade == facade) {
            this.resourcesFacade = null;
        }
    }

    protected void bindClientFactory(final GatewayClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    protected void unbindClientFactory(final GatewayClientFactory factory) {
        if (clientFactory == factory) {
            this.clientFactory = null;
        }
    }

    protected void bindContextConfigurationsService(final ContextConfigurationsService contextConfigurationsService) {
        this.contextConfigurationsService = contextConfigurationsService;
    }

    protected void unbindContextConfigurationsService(final ContextConfigurationsService service) {
        if (contextConfigurationsService == service) {
            this.contextConfigurationsService = null;
        }
    }
}
