/*
 * OSGi component that keeps at most one context connection per project id in a concurrent map.
 * startConnections reads every site configuration through a short-lived service session, builds
 * one connection per distinct project id, stores any that are missing and connects those that are
 * not active. When the feature is enabled, a site-configuration listener is registered. On each
 * change it closes and removes every stored connection, then queues a task on a single-thread
 * executor that rebuilds connections only for the project ids just closed. Deactivation removes
 * the listener, stops that executor and closes all remaining connections.
 */
package com.dalverix.proxy.context.connection;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.translation.model.smartlingsiteconfig.ContentDalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.ContentDalverixSiteConfigService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class ContextGateway implements ContextConnectionManager {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ContextGateway.class);

	/**
	 * Captured once at activation; it decides both whether the change listener is registered and
	 * whether startConnections does anything.
	 */
	private boolean enabled;

	@Reference
	private GatewayConnectionFactory connectionFactory;

	@Reference
	private ContentDalverixSiteConfigService siteConfigService;

	@Reference
	private SlingRepository repository;

	@Reference
	private ContextConfigurationsService contextConfigurationsService;

	/**
	 * Shared by startConnections callers, the change listener and the activation executor's
	 * thread, which is why a concurrent map is used.
	 */
	private final ConcurrentMap<String, ContextConnection> connections = Maps
			.newConcurrentMap();
	/**
	 * A single thread runs the reopen tasks one at a time, in the order the listener submits them.
	 */
	private final ExecutorService activationExecutor;

	private final Runnable siteConfigListener = new SiteConfigChangeListener();

	public ContextGateway() {
		this(Executors.newSingleThreadExecutor());
	}

	/**
	 * Lets the caller supply the executor that runs reopen tasks; the public constructor uses a
	 * new single-thread executor.
	 */
	ContextGateway(final ExecutorService activationExecutor) {
		this.activationExecutor = activationExecutor;
	}

	@Activate
	protected void activate() {
		enabled = contextConfigurationsService.isEnabled();
		// The override flag is passed to the factory before any connection is created, so every
		// connection it builds uses it.
		connectionFactory.setOverrideContext(contextConfigurationsService.isOverrideContext());
		if (enabled) {
			siteConfigService.addListener(siteConfigListener);
            LOGGER.debug("Registered listener on Site Config changes.");
		}
	}

	@Deactivate
	protected void deactivate() {
		// Removing the listener first stops new refreshes from being queued. shutdownNow then
		// drops queued reopen tasks and interrupts a running one before the connections are
		// closed.
		siteConfigService.removeListener(siteConfigListener);
        LOGGER.debug("Unregistered Site Config listener.");
		activationExecutor.shutdownNow();
		releaseConnections();
	}

	private void initConnections(
			final Predicate<String> projectIdFilter) {
		// A repository failure while reading configurations is logged, and no connection is opened
		// or stored in that pass.
		try {
			Collection<ContextConnection> uniqueConnections = buildUniqueConnections(projectIdFilter);
			openConnectionsIfNeeded(uniqueConnections);
		} catch (RepositoryException e) {
			LOGGER.error("Failed to set up connections: ", e);
		}
	}

	private void openConnectionsIfNeeded(
			Collection<ContextConnection> uniqueConnections) {
		for (ContextConnection connection : uniqueConnections) {
			String projectId = connection.getProjectId();
			// putIfAbsent keeps a connection already stored for the project, and the newly built
			// one is discarded unused. For example, if an inactive connection A is stored for "p1"
			// and the build yields B, then A is connected and B is dropped.
			ContextConnection storedConnection = connections.putIfAbsent(projectId, connection);
			ContextConnection existingConnection = storedConnection == null ? connection : storedConnection;
			if (existingConnection.isActive()) {
				LOGGER.trace("Connection for project '{}' is ok",
						existingConnection.getProjectId());
				continue;
			}
			try {
				existingConnection.connect();
			} catch (CmsGatewayClientException e) {
				LOGGER.error("Could not open a command channel: ", e);
			}
		}
	}

	private Collection<ContextConnection> buildUniqueConnections(
			Predicate<String> projectIdFilter) throws RepositoryException {
		// A service session with no user or workspace name is opened for each build and always
		// logged out in the finally block, even when findAll throws.
		Session session = repository.loginService(null, null);
		try {
			List<ContentDalverixSiteConfig> siteConfigs = siteConfigService
					.findAll(session);
			Map<String, ContextConnection> uniqueConnections = new HashMap<String, ContextConnection>();
			for (ContentDalverixSiteConfig siteConfig : siteConfigs) {
				String projectId = siteConfig.getProjectId();
				String userId = siteConfig.getUserId();
				String userSecret = siteConfig.getUserSecret();

				// startConnections passes alwaysTrue, while a refresh passes only the ids that had
				// connections. A project first added by a configuration change is therefore
				// skipped until the next startConnections.
				if (!projectIdFilter.apply(projectId)) {
					LOGGER.debug("Skipped configuration '{}' for project '{}': context is not required yet",
							siteConfig.getConfigName(), projectId);
					continue;
				}
				// Site configs sharing a project id collapse into one connection, and the first one
				// listed (in name order) wins. For example, two configs for "p1" give one connection
				// with the first config's credentials.
				uniqueConnections.putIfAbsent(
						projectId,
						connectionFactory.createConnection(projectId, userId,
								userSecret));
			}
			return new ArrayList<ContextConnection>(uniqueConnections.values());
		} finally {
			session.logout();
		}
	}

	/**
	 * A failed disconnect is logged and does not stop the rest. Each released connection is removed
	 * from the map, and the released project ids are returned for reopening.
	 */
	private Collection<String> releaseConnections() {
		Collection<String> projectIds = new ArrayList<String>(
				connections.size());
		// Values of a concurrent map may be iterated while entries are removed, so removing inside
		// this loop does not throw.
		for (ContextConnection connection : connections.values()) {
			LOGGER.info("Closing connection for project '{}'.",
					connection.getProjectId());
			try {
				connection.disconnect();
			} catch (IOException e) {
				LOGGER.warn("Failed to close connection for project '{}':",
						connection.getProjectId(), e);
			}
			projectIds.add(connection.getProjectId());
			// The two-argument remove deletes the entry only if it still maps to this very
			// connection, so a connection stored for the same id in the meantime survives.
			connections.remove(connection.getProjectId(), connection);
		}
		return projectIds;
	}

	@Override
	public void startConnections() {
		if (enabled) {
			initConnections(Predicates.<String> alwaysTrue());
		} else {
			LOGGER.info("Context is disabled for this instance. Use '{}' in the Felix OSGi console to turn it on", ContextConfigurationsService.CONTEXT_CONFIGURATIONS_SERVICE_TITLE);
		}
	}

	@Override
	public Collection<ContextConnection> getConnections() {
		// Read-only live view: callers cannot change the map through it, but they see later
		// additions and removals.
		return Collections.unmodifiableCollection(connections.values());
	}

	@Override
	public Optional<ContextConnection> getConnection(String projectId) {
		// Absent when no connection is stored for the id, for example while a refresh has released
		// connections and not yet rebuilt them.
		return Optional.fromNullable(connections.get(projectId));
	}

	protected void bindConnectionFactory(
			GatewayConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	protected void unbindConnectionFactory(
			GatewayConnectionFactory connectionFactory) {
		if (this.connectionFactory == connectionFactory) {
			this.connectionFactory = null;
		}
	}

	protected void bindSiteConfigService(
			ContentDalverixSiteConfigService siteConfigService) {
		this.siteConfigService = siteConfigService;
	}

	protected void unbindSiteConfigService(
			ContentDalverixSiteConfigService siteConfigService) {
		if (this.siteConfigService == siteConfigService) {
			this.siteConfigService = null;
		}
	}

	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindContextConfigurationsService(ContextConfigurationsService contextConfigurationsService) {
		this.contextConfigurationsService = contextConfigurationsService;
	}

	protected void unbindContextConfigurationsService(ContextConfigurationsService service) {
		if (this.contextConfigurationsService == service) {
			this.contextConfigurationsService = null;
		}
	}

	private final class InitConnectionsTask implements Runnable {
		private final Set<String> projectIds;

		InitConnectionsTask(Collection<String> projectIds) {
			// Copies the ids into a set so that Predicates.in does hash lookups and is unaffected
			// by later changes to the caller's collection.
			this.projectIds = new HashSet<String>(projectIds);
		}

		@Override
		public void run() {
			initConnections(Predicates.in(projectIds));
		}
	}

	private final class SiteConfigChangeListener implements Runnable {

		@Override
		public void run() {
			LOGGER.info("Site Configurations have been changed. Triggering connections refresh...");
			// Closing happens on the listener's own thread before the reopen is queued, so the
			// rebuild starts from a map without these connections.
			Collection<String> projectsConnectionExistedFor = releaseConnections();
			activationExecutor.execute(new InitConnectionsTask(
					projectsConnectionExistedFor));
		}

	}

}
