// Stand-in for AEM (Adobe Experience Manager), the host that runs this bundle: aem-mock on a real Oak
// repository, the bundle's components wired from their OSGI-INF descriptors, and Sling's request handling
// over HTTP. Only the host's parts that the project needs; no page rendering, no UI.
package com.dalverix.standin;

import ch.qos.logback.classic.*;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.*;
import ch.qos.logback.core.joran.util.ConfigurationWatchListUtil;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.workflow.*;
import com.adobe.granite.workflow.exec.*;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.*;
import com.sun.net.httpserver.*;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.io.*;
import java.lang.reflect.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.*;
import javax.servlet.Filter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.sling.api.resource.*;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockServletContext;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.*;
import org.osgi.framework.*;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.*;

/**
 * Main arguments: content JSON files of a person's site, each a JSON object that maps JCR paths to content
 * trees in Sling's JSON content form, e.g. {@code {"/content/site": {"jcr:primaryType": "cq:Page", ...},
 * "/etc/dalverix/configuration/site": {...}}} (a name not found as a file is looked up on the classpath);
 * optionally {@code --config <file>}: OSGi configurations per PID (component name), {@code {"pid": {"name": value}}}.
 * System properties: {@code aem.port} (default 4502), {@code aem.scheduler.seconds} (interval of
 * {@code scheduler.expression} jobs, default 60), {@code sling.home} (base of relative log files, default
 * {@code ./target/aem-standin}). Tests call {@link #start(int, String...)} (port 0: a free port) and {@link #stop()}.
 */
public final class AemStandIn {

    /**
     * A fixed name rather than one per class, so start can raise just this logger to INFO when no
     * logback configuration was found.
     */
    private static final Logger LOG = LoggerFactory.getLogger("aem-standin");
    public static final String LANGUAGES_PATH = "/libs/wcm/core/resources/languages";
    public static final String WORKFLOW_INSTANCES = "/etc/workflow/instances";
    private static final String LOG_CONFIG_ROOT = "/apps/dalverix/config";
    /**
     * In configureLogFiles, only children of LOG_CONFIG_ROOT whose name starts with this prefix
     * are read as log writer configurations.
     */
    private static final String LOG_CONFIG_PREFIX = "org.apache.sling.commons.log.LogManager.factory.config";
    private static final String LOG_PATTERN = "%d{dd.MM.yyyy HH:mm:ss.SSS} *%level* [%thread] %logger %msg%n"; // Sling's default
    /**
     * Nulls are kept in the JSON of workflow metadata and data source rows, and characters such as
     * < and & are written as they are; readConfig also parses with it, which makes every number a
     * Double.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** The running aem-mock context: resource resolver, OSGi services, content loader. */
    public final AemContextImpl context;
    /** Components that stayed unregistered: component name to reason. */
    public final Map<String, String> unregistered = new TreeMap<String, String>();

    /**
     * One lock for everything that touches the shared resolver: HTTP requests, scheduled jobs and
     * runLocked callers. It is reentrant, so code already holding it may call runLocked again on
     * the same thread; another thread waits, and an HTTP thread gives up after 30 s.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Servlets and filters whose init has already run. They are kept by identity, so an equals
     * override cannot hide one, and each is initialized once, on its first request.
     */
    private final Set<Object> initialized = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * Each entry pairs a logback Logger with an Appender attached to it, so that stop can detach
     * and stop them all.
     */
    private final List<Object[]> attachedAppenders = new ArrayList<Object[]>(); // logger, appender
    /**
     * A single thread runs every scheduled job, one after another.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * HTTP exchanges run here, but they still serialize on lock, so extra threads only wait.
     */
    private final ExecutorService httpThreads = Executors.newCachedThreadPool();
    private HttpServer server;

    /** aem-mock's context, set up and torn down outside JUnit. */
    private static final class Context extends AemContextImpl {
        Context() {
            setResourceResolverFactoryActivatorProps(resourceResolverFactoryActivatorPropsMergeWithAemDefault(null));
            // JCR_OAK gives a resolver backed by a JCR session, which the version, query and node
            // type calls in pageManager and liveRelationshipManager adapt to.
            setResourceResolverType(ResourceResolverType.JCR_OAK);
            // setUp is what the JUnit rule would call, and stop calls tearDown in its place.
            setUp();
        }

        void stop() {
            tearDown();
        }
    }

    private AemStandIn(Context context) {
        this.context = context;
    }

    /**
     * Command-line entry point: reads an optional --config file, starts on aem.port and then
     * blocks; the shutdown hook stops the server and the context.
     */
    public static void main(String[] args) throws Exception {
        List<String> files = new ArrayList<String>(Arrays.asList(args));
        int c = files.indexOf("--config");
        // files.remove(c + 1) first removes the file name at the index after the flag, then the
        // flag is removed by value. E.g. [a.json, --config, c.json, b.json] gives c = 1, becomes
        // [a.json, --config, b.json] and then [a.json, b.json]. Without --config, the remove by
        // value changes nothing.
        Map<String, Map<String, Object>> config = c < 0 ? new HashMap<String, Map<String, Object>>() : readConfig(files.remove(c + 1));
        files.remove("--config");
        AemStandIn aem = start(Integer.getInteger("aem.port", 4502), config, files.toArray(new String[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(aem::stop));
        LOG.info("AEM stand-in serves {}", aem.baseUrl());
        // A latch that is never counted down keeps the main thread alive, so the JVM ends only
        // through the shutdown hook.
        new CountDownLatch(1).await();
    }

    public static AemStandIn start(int port, String... contentFiles) throws Exception {
        return start(port, Collections.<String, Map<String, Object>>emptyMap(), contentFiles);
    }

    public static AemStandIn start(int port, Map<String, Map<String, Object>> config, String... contentFiles) throws Exception {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        if (ConfigurationWatchListUtil.getMainWatchURL(lc) == null) { // no logback.xml: keep the console readable
            lc.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.WARN);
            lc.getLogger("aem-standin").setLevel(Level.INFO);
        }
        // Context's constructor already sets up aem-mock, so a failure there happens before the
        // try block and has nothing to stop.
        AemStandIn aem = new AemStandIn(new Context());
        try {
            // The order matters. Content comes first, because the log configuration nodes are read
            // from it. The WCM adapters and admin service resolvers come next, so components can
            // use them while activating. Log files are set before components, so their loggers
            // write to file from the start. Appenders and schedules come after components, since
            // they are looked up among registered services. The server starts last, once
            // everything it dispatches to exists.
            adaptInEveryThread(aem.bundleContext());
            aem.loadContent(contentFiles);
            aem.registerWcm();
            aem.serviceResolversAsAdmin();
            aem.configureLogFiles(lc);
            aem.registerComponents(config);
            aem.attachAppenders(lc);
            aem.scheduleRunnables();
            // Bound to loopback only; with port 0 the system picks a free port, and baseUrl reads
            // the port actually bound.
            aem.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            aem.server.createContext("/", aem::handle);
            aem.server.setExecutor(aem.httpThreads);
            aem.server.start();
        } catch (Exception | Error e) {
            // Any failure, Error included, stops what was already started (threads, appenders,
            // context) before it is rethrown; stop copes with a server that was never created.
            aem.stop();
            throw e;
        }
        return aem;
    }

    public String baseUrl() {
        // Valid only after start has created the server; it names localhost, while the server
        // binds the loopback address.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Runs code under the lock that HTTP requests and scheduled jobs take (the resolver is shared). */
    public void runLocked(Runnable code) {
        // Waits without a time limit, unlike handle's 30 s. The revert in the finally block runs
        // even when code throws, so unsaved changes never carry over to the next holder of the
        // lock.
        lock.lock();
        try {
            MockSling.setAdapterManagerBundleContext(bundleContext()); // sling-mock keeps it per thread
            context.resourceResolver().refresh(); // as a fresh resolver would: what other sessions saved shows
            code.run();
        } finally {
            context.resourceResolver().revert(); // as a resolver of its own: what the code left unsaved is dropped
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public void stop() {
        // server is still null when start failed before creating it.
        if (server != null) {
            server.stop(0);
        }
        // Running jobs and HTTP threads are interrupted rather than awaited; the runLocked below
        // still waits for any of them that holds the lock before the context is torn down.
        scheduler.shutdownNow();
        httpThreads.shutdownNow();
        // Appenders and the context are removed under the lock, so no request or job uses them
        // meanwhile.
        runLocked(() -> {
            for (Object[] a : attachedAppenders) {
                ((ch.qos.logback.classic.Logger) a[0]).detachAppender((Appender<ILoggingEvent>) a[1]);
                ((Appender<?>) a[1]).stop();
            }
            attachedAppenders.clear();
            ((Context) context).stop();
        });
    }

    /** AEM's languages, the bundle's SLING-INF/content/<path>.json at /<path>, then the given files. */
    private void loadContent(String[] contentFiles) throws Exception {
        // Languages load first, then the shipped content, then the caller's files.
        context.load().json("/aem-standin/languages.json", LANGUAGES_PATH);
        Map<String, Path> shipped = new TreeMap<String, Path>(); // parents before children
        // Only folders on the classpath are walked, not jars. If several folders ship the same
        // path, the file of the last folder is kept, because put overwrites.
        for (Path root : classpathFolders("SLING-INF/content")) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".json")).collect(Collectors.toList())) {
                    String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                    // E.g. SLING-INF/content/etc/dalverix.json is loaded at /etc/dalverix: the
                    // .json suffix is cut from the relative path and the separators are turned
                    // into slashes.
                    shipped.put("/" + rel.substring(0, rel.length() - ".json".length()), f);
                }
            }
        }
        for (Map.Entry<String, Path> e : shipped.entrySet()) {
            try (InputStream in = Files.newInputStream(e.getValue())) {
                context.load().json(in, e.getKey());
            }
        }
        for (String file : contentFiles) {
            // Each top-level key of a file is a JCR path and its value the tree to load there; the
            // tree is serialized again to bytes because the loader reads a stream.
            for (Map.Entry<String, JsonElement> e : readJson(file).entrySet()) {
                byte[] tree = e.getValue().toString().getBytes(StandardCharsets.UTF_8);
                context.load().json(new ByteArrayInputStream(tree), e.getKey());
            }
        }
    }

    /**
     * adapterContext is the bundle context of the latest start. THREAD_ADAPTER_CONTEXT records
     * which context each thread has already handed to sling-mock, so a thread re-registers only
     * after a new start.
     */
    private static volatile BundleContext adapterContext;
    private static final ThreadLocal<BundleContext> THREAD_ADAPTER_CONTEXT = new ThreadLocal<BundleContext>();

    /**
     * As in Sling, adaptTo works in every thread: sling-mock keeps the adapter manager's bundle context per thread,
     * so a thread that the bundle starts itself (an executor) gets it at its first adaptTo.
     */
    private static synchronized void adaptInEveryThread(BundleContext context) throws Exception {
        // The global adapter manager is replaced once per JVM; later starts only swap
        // adapterContext, which the wrapper reads on every call.
        if (adapterContext == null) {
            // Reflection reads sling-mock's private per-thread adapter manager, so the wrapper can
            // delegate to it.
            Field field = MockSling.class.getDeclaredField("ADAPTER_MANAGER");
            field.setAccessible(true);
            org.apache.sling.api.adapter.AdapterManager perThread = (org.apache.sling.api.adapter.AdapterManager) field.get(null);
            org.apache.sling.api.adapter.SlingAdaptable.setAdapterManager(new org.apache.sling.api.adapter.AdapterManager() {
                @Override
                public <T> T getAdapter(Object adaptable, Class<T> type) {
                    // Compared by identity: a thread that last saw an older context, from an
                    // earlier start in the same JVM, is switched to the current one before it
                    // adapts.
                    if (THREAD_ADAPTER_CONTEXT.get() != adapterContext) {
                        MockSling.setAdapterManagerBundleContext(adapterContext);
                        THREAD_ADAPTER_CONTEXT.set(adapterContext);
                    }
                    return perThread.getAdapter(adaptable, type);
                }
            });
        }
        // Written last, so the wrapper picks up this context on each thread's next adaptTo.
        adapterContext = context;
    }

    /**
     * As AEM's WCM does where aem-mock has no answer: a resolver's PageManager also copies and orders pages and
     * keeps revisions (JCR versions of a page's jcr:content), and its LiveRelationshipManager reads live copy
     * relationships from the content (a cq:LiveRelationship mixin; a cq:master naming the blueprint); a resource's
     * ReplicationStatus is read from its jcr:content (cq:lastReplicated, cq:lastReplicationAction).
     */
    @SuppressWarnings("unchecked")
    private void registerWcm() {
        org.apache.sling.api.adapter.AdapterFactory factory = new org.apache.sling.api.adapter.AdapterFactory() {
            @Override
            public <T> T getAdapter(Object adaptable, Class<T> type) {
                // Resources adapt only to ReplicationStatus; any other adaptable is taken as a
                // ResourceResolver, as ADAPTABLE_CLASSES below allows only these two. A null
                // answer leaves the type to the other factories.
                if (adaptable instanceof Resource) {
                    return (T) (type == com.day.cq.replication.ReplicationStatus.class ? replicationStatus((Resource) adaptable) : null);
                }
                return (T) (type == com.day.cq.wcm.api.PageManager.class ? pageManager((ResourceResolver) adaptable)
                        : type == com.day.cq.wcm.msm.api.LiveRelationshipManager.class ? liveRelationshipManager() : null);
            }
        };
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(org.apache.sling.api.adapter.AdapterFactory.ADAPTABLE_CLASSES, new String[] {ResourceResolver.class.getName(), Resource.class.getName()});
        props.put(org.apache.sling.api.adapter.AdapterFactory.ADAPTER_CLASSES, new String[] {com.day.cq.wcm.api.PageManager.class.getName(),
                com.day.cq.wcm.msm.api.LiveRelationshipManager.class.getName(), com.day.cq.replication.ReplicationStatus.class.getName()});
        props.put(Constants.SERVICE_RANKING, Integer.MIN_VALUE); // asked before aem-mock's factory (sling-mock asks the lowest first)
        context.registerService(org.apache.sling.api.adapter.AdapterFactory.class, factory, props);
    }

    /**
     * Service users are admin here, as every request's user is: a service resolver is an administrative one, so it
     * reads resource type hierarchies too (Sling's own lookup for them needs an OSGi bundle, which sling-mock lacks).
     */
    @SuppressWarnings("deprecation")
    private void serviceResolversAsAdmin() {
        // This is the original factory, fetched before the proxy is registered; the proxy passes
        // every other method on to it.
        ResourceResolverFactory factory = context.getService(ResourceResolverFactory.class);
        Function<Object[], Object> admin = args -> {
            try {
                // args[0] is the authentication info map of getServiceResourceResolver, handed on
                // unchanged.
                return factory.getAdministrativeResourceResolver((Map<String, Object>) args[0]);
            } catch (LoginException e) {
                // Function cannot declare the checked LoginException, so it is rethrown unchecked,
                // and callers still receive a LoginException.
                throw AemStandIn.<RuntimeException>sneakyThrow(e);
            }
        };
        // With the highest ranking, this proxy is the factory that getService returns from now on.
        context.registerService(ResourceResolverFactory.class, proxy(ResourceResolverFactory.class, factory, "getServiceResourceResolver", admin),
                Constants.SERVICE_RANKING, Integer.MAX_VALUE);
    }

    private static com.day.cq.wcm.api.PageManager pageManager(ResourceResolver resolver) {
        // aem-mock's PageManager answers every method that the proxy below does not override.
        com.day.cq.wcm.api.PageManager mock = new io.wcm.testing.mock.aem.MockPageManagerFactory().getPageManager(resolver);
        // All four overrides work on this session of the given resolver; copy, order and
        // createRevision each save their own changes.
        Session session = resolver.adaptTo(Session.class);
        Function<Object[], Object> copy = args -> jcr(() -> { // copy(page, destination, beforeName, shallow, resolveConflict)
            String destination = (String) args[1];
            Node parent = session.getNode(ResourceUtil.getParent(destination));
            Node target = com.day.cq.commons.jcr.JcrUtil.copy(((com.day.cq.wcm.api.Page) args[0]).adaptTo(Node.class), parent, ResourceUtil.getName(destination));
            // args[3] is shallow: child pages are then removed from the copy, while jcr:content
            // and other non-page children stay. Because the flag sits in the loop condition, a
            // deep copy skips the loop.
            for (NodeIterator children = target.getNodes(); (Boolean) args[3] && children.hasNext();) {
                Node child = children.nextNode();
                if (child.isNodeType("cq:Page")) {
                    child.remove();
                }
            }
            // args[2] is beforeName; null leaves the copy where JcrUtil.copy put it.
            if (args[2] != null) {
                parent.orderBefore(target.getName(), (String) args[2]);
            }
            session.save();
            // Read back through the mock after the save, so the returned Page sees the new node.
            return mock.getPage(destination);
        });
        Function<Object[], Object> order = args -> jcr(() -> { // order(page, beforeName)
            Node page = ((com.day.cq.wcm.api.Page) args[0]).adaptTo(Node.class);
            // Moves the page among its siblings; a null beforeName moves it to the end, as JCR's
            // orderBefore does.
            page.getParent().orderBefore(page.getName(), (String) args[1]);
            session.save();
            return null;
        });
        Function<Object[], Object> createRevision = args -> jcr(() -> { // createRevision(page, label, comment)
            // Versions are kept on the page's jcr:content, not on the page node.
            Node content = ((com.day.cq.wcm.api.Page) args[0]).getContentResource().adaptTo(Node.class);
            if (!content.isNodeType("mix:versionable")) {
                content.addMixin("mix:versionable");
            }
            // The mixin must be persisted before the version manager can check the node in.
            session.save();
            // checkpoint checks the node in and out again, so it stays editable after the version
            // is made.
            javax.jcr.version.Version version = session.getWorkspace().getVersionManager().checkpoint(content.getPath());
            if (args[1] != null) {
                // The true argument moves the label to this version if another version already
                // carries it.
                version.getContainingHistory().addVersionLabel(version.getName(), (String) args[1], true);
            }
            return revision(((com.day.cq.wcm.api.Page) args[0]).getPath(), version);
        });
        Function<Object[], Object> getRevisions = args -> jcr(() -> { // getRevisions(path, since)
            List<com.day.cq.wcm.api.Revision> revisions = new ArrayList<com.day.cq.wcm.api.Revision>();
            String content = args[0] + "/jcr:content";
            // A page without versionable content has no revisions, so the list stays empty.
            if (session.nodeExists(content) && session.getNode(content).isNodeType("mix:versionable")) {
                for (javax.jcr.version.VersionIterator it = session.getWorkspace().getVersionManager().getVersionHistory(content).getAllVersions(); it.hasNext();) {
                    javax.jcr.version.Version version = it.nextVersion();
                    // The root version, made together with the history and holding no content, is
                    // skipped. When since is given, only versions created strictly after it are
                    // kept.
                    if (!version.getName().equals("jcr:rootVersion") && (args[1] == null || version.getCreated().after((Calendar) args[1]))) {
                        revisions.add(revision((String) args[0], version));
                    }
                }
            }
            return revisions;
        });
        return proxy(com.day.cq.wcm.api.PageManager.class, mock, "copy", copy, "order", order, "createRevision", createRevision, "getRevisions", getRevisions);
    }

    private static com.day.cq.wcm.api.Revision revision(String pagePath, javax.jcr.version.Version version) throws RepositoryException {
        String[] labels = version.getContainingHistory().getVersionLabels(version);
        // getLabel answers the first label or an empty string. The Revision proxy has no target,
        // so any other method answers a default value.
        return proxy(com.day.cq.wcm.api.Revision.class, null, "getId", version.getIdentifier(), "getVersion", version, "getPath", pagePath,
                "getCreated", version.getCreated(), "getLabel", labels.length > 0 ? labels[0] : "");
    }

    private com.day.cq.wcm.msm.api.LiveRelationshipManager liveRelationshipManager() {
        Function<Object[], Object> hasLiveRelationship = args -> jcr(() -> {
            Node node = ((Resource) args[0]).adaptTo(Node.class);
            // A resource counts as live when it or its jcr:content carries the cq:LiveRelationship
            // mixin; a resource that does not adapt to Node has none.
            return node != null && (node.isNodeType("cq:LiveRelationship")
                    || node.hasNode("jcr:content") && node.getNode("jcr:content").isNodeType("cq:LiveRelationship"));
        });
        Function<Object[], Object> isSource = args -> jcr(() -> {
            Session session = ((Resource) args[0]).getResourceResolver().adaptTo(Session.class);
            // A resource is a source when any node below /content names its path in cq:master. The
            // path is bound as a value rather than spliced into the query text.
            javax.jcr.query.Query query = session.getWorkspace().getQueryManager()
                    .createQuery("SELECT * FROM [nt:base] AS n WHERE ISDESCENDANTNODE(n, '/content') AND n.[cq:master] = $master", javax.jcr.query.Query.JCR_SQL2);
            query.bindValue("master", session.getValueFactory().createValue(((Resource) args[0]).getPath()));
            return query.execute().getNodes().hasNext();
        });
        return proxy(com.day.cq.wcm.msm.api.LiveRelationshipManager.class, null, "hasLiveRelationship", hasLiveRelationship, "isSource", isSource);
    }

    private static com.day.cq.replication.ReplicationStatus replicationStatus(Resource resource) {
        // Replication properties are read from jcr:content when it exists, else from the resource
        // itself, such as a content node passed directly.
        Resource content = resource.getChild("jcr:content") != null ? resource.getChild("jcr:content") : resource;
        // Only an Activate action counts. After any other action, cq:lastReplicated may still be
        // set, but getLastPublished is null and isActivated is false.
        Calendar published = "Activate".equals(content.getValueMap().get("cq:lastReplicationAction", String.class))
                ? content.getValueMap().get("cq:lastReplicated", Calendar.class) : null;
        return proxy(com.day.cq.replication.ReplicationStatus.class, null, "getLastPublished", published, "isActivated", published != null);
    }

    private interface JcrCall {
        Object call() throws Exception;
    }

    /** A repository call from inside a proxied method: a failure becomes WCMException, as AEM's WCM throws. */
    private static Object jcr(JcrCall call) {
        try {
            return call.call();
        } catch (Exception e) {
            // Wrapped in WCMException and thrown unchecked through the proxy, so the caller sees
            // the declared WCMException.
            throw AemStandIn.<RuntimeException>sneakyThrow(new com.day.cq.wcm.api.WCMException(e));
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
        // The cast to the type parameter is erased, so a checked exception leaves a method that
        // does not declare it.
        throw (E) e;
    }

    /** As Sling Commons Log does: each log writer configuration node sends its loggers to its file. */
    private void configureLogFiles(LoggerContext lc) {
        Resource configs = context.resourceResolver().getResource(LOG_CONFIG_ROOT);
        // Without the config folder, no log file is set up.
        for (Resource config : configs == null ? Collections.<Resource>emptyList() : configs.getChildren()) {
            Map<String, Object> props = config.getValueMap();
            String file = (String) props.get("org.apache.sling.commons.log.file");
            // Other children, and writer configurations without a file, are skipped.
            if (!config.getName().startsWith(LOG_CONFIG_PREFIX) || file == null) {
                continue;
            }
            // E.g. logs/dalverix.log becomes ./target/aem-standin/logs/dalverix.log unless
            // sling.home is set; an absolute path is used as it is.
            File logFile = new File(file).isAbsolute() ? new File(file)
                    : new File(System.getProperty("sling.home", "./target/aem-standin"), file);
            logFile.getParentFile().mkdirs();
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            encoder.setPattern(LOG_PATTERN);
            encoder.start();
            FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
            appender.setContext(lc);
            appender.setName(config.getName());
            appender.setFile(logFile.getPath());
            appender.setEncoder(encoder);
            appender.start();
            // One appender per configuration node, shared by all its logger names. Each logger
            // gets the node's level (INFO when absent or unknown) and stops passing events to its
            // parents, so these logs leave the console.
            for (String name : strings(props.get("org.apache.sling.commons.log.names"))) {
                ch.qos.logback.classic.Logger logger = lc.getLogger(name);
                logger.setLevel(Level.toLevel((String) props.get("org.apache.sling.commons.log.level"), Level.INFO));
                logger.setAdditive(false);
                logger.addAppender(appender);
                // Recorded once per logger, so stop can detach the appender from each of them.
                attachedAppenders.add(new Object[] {logger, appender});
            }
            LOG.info("Log of {} goes to {}", props.get("org.apache.sling.commons.log.names"), logFile);
        }
    }

    /** As SCR does: each component of the bundle's OSGI-INF/*.xml, once it can start, with its PID's configuration. */
    private void registerComponents(Map<String, Map<String, Object>> config) throws Exception {
        // All component elements are collected first, from every descriptor in every classpath
        // folder, in file name order.
        List<Element> pending = new ArrayList<Element>();
        for (Path root : classpathFolders("OSGI-INF")) {
            try (Stream<Path> files = Files.list(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList())) {
                    NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getElementsByTagName("*");
                    for (int i = 0; i < all.getLength(); i++) {
                        Element e = (Element) all.item(i);
                        // Matches both an unprefixed component element and a namespaced one such
                        // as scr:component.
                        if (e.getTagName().equals("component") || e.getTagName().endsWith(":component")) {
                            pending.add(e);
                        }
                    }
                }
            }
        }
        // Passes repeat until one starts nothing, so a component whose mandatory reference another
        // component provides waits for a later pass. E.g. A needs B's service and is listed first:
        // pass 1 skips A and starts B, pass 2 starts A, and pass 3 starts nothing and ends the
        // loop.
        for (boolean progress = true; progress;) {
            progress = false;
            for (Iterator<Element> it = pending.iterator(); it.hasNext();) {
                Element c = it.next();
                String name = c.getAttribute("name");
                if (blocker(c, config) != null) {
                    continue;
                }
                // Removed before the start is tried, so a component that fails is recorded once
                // and never retried.
                it.remove();
                progress = true;
                try {
                    String implementation = ((Element) c.getElementsByTagName("implementation").item(0)).getAttribute("class");
                    // Made accessible so that a non-public no-argument constructor works too.
                    Constructor<?> constructor = Class.forName(implementation).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    // Components without an entry in config get an empty property map.
                    Map<String, Object> props = config.get(name);
                    context.registerInjectActivateService(constructor.newInstance(), props != null ? props : new HashMap<String, Object>());
                } catch (Throwable t) {
                    // An exception from the constructor arrives wrapped in
                    // InvocationTargetException; its cause is what gets recorded and logged.
                    Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                    unregistered.put(name, "failed: " + cause);
                    LOG.warn("Component {} failed to start", name, cause);
                }
            }
        }
        for (Element c : pending) {
            // Whatever is still pending gets the reason it cannot start, asked once more now that
            // all passes are done.
            unregistered.put(c.getAttribute("name"), blocker(c, config));
        }
        // unregistered is a TreeMap, so the warnings come in component name order.
        for (Map.Entry<String, String> e : unregistered.entrySet()) {
            LOG.warn("Not registered: {} ({})", e.getKey(), e.getValue());
        }
    }

    /** Why the component cannot start now: disabled, no configuration where required, or a mandatory reference missing. */
    private String blocker(Element component, Map<String, Map<String, Object>> config) {
        if ("false".equals(component.getAttribute("enabled"))) {
            return "disabled in its descriptor";
        }
        // With configuration-policy require, the component waits for an entry under its name in
        // config. That entry never arrives later, so the component ends with this reason.
        if ("require".equals(component.getAttribute("configuration-policy")) && !config.containsKey(component.getAttribute("name"))) {
            return "requires a configuration";
        }
        NodeList references = component.getElementsByTagName("reference");
        for (int r = 0; r < references.getLength(); r++) {
            Element ref = (Element) references.item(r);
            // An empty target attribute means no filter.
            String target = ref.getAttribute("target").isEmpty() ? null : ref.getAttribute("target");
            // Cardinalities 0..1 and 0..n are optional. Any other value, including an absent
            // attribute, counts as mandatory and needs at least one registered service of the
            // interface that matches the target.
            if (!ref.getAttribute("cardinality").startsWith("0") && services(ref.getAttribute("interface"), target).isEmpty()) {
                return "missing mandatory reference " + ref.getAttribute("interface") + (target != null ? " " + target : "");
            }
        }
        return null;
    }

    /** As Sling Commons Log does: an Appender service is attached to the loggers of its "loggers" property. */
    @SuppressWarnings("unchecked")
    private void attachAppenders(LoggerContext lc) {
        for (ServiceReference<?> ref : services(Appender.class.getName(), null)) {
            Appender<ILoggingEvent> appender = (Appender<ILoggingEvent>) bundleContext().getService(ref);
            // A context is set, and start called, only where the service has none yet, so an
            // appender already started elsewhere is left as it is.
            if (appender.getContext() == null) {
                appender.setContext(lc);
            }
            if (!appender.isStarted()) {
                appender.start();
            }
            // One appender instance can serve several loggers. Unlike configureLogFiles, level and
            // additivity stay unchanged, so events still reach the parents' appenders too.
            for (String name : strings(ref.getProperty("loggers"))) {
                lc.getLogger(name).addAppender(appender);
                attachedAppenders.add(new Object[] {lc.getLogger(name), appender});
            }
        }
    }

    /** Runnable services with scheduler.period (seconds) or scheduler.expression (every aem.scheduler.seconds). */
    private void scheduleRunnables() {
        for (ServiceReference<?> ref : services(Runnable.class.getName(), null)) {
            Object period = ref.getProperty("scheduler.period");
            // Runnables with neither property are not jobs, and they are skipped.
            if (period == null && ref.getProperty("scheduler.expression") == null) {
                continue;
            }
            // The expression itself is not read: any scheduler.expression runs every
            // aem.scheduler.seconds, 60 by default. A scheduler.period of 300 gives a job every
            // 300 s.
            long seconds = period != null ? Long.parseLong(String.valueOf(period)) : Long.getLong("aem.scheduler.seconds", 60);
            // The service object is fetched once here and reused for every run.
            Runnable job = (Runnable) bundleContext().getService(ref);
            // Fixed delay: the first run comes after one interval, and each next run one interval
            // after the previous run ends. Each run takes the lock as a request does, so jobs and
            // requests never overlap.
            scheduler.scheduleWithFixedDelay(() -> runLocked(() -> {
                try {
                    job.run();
                } catch (Throwable t) {
                    LOG.error("Scheduled job {} failed", job.getClass().getName(), t);
                }
            }), seconds, seconds, TimeUnit.SECONDS);
            LOG.info("Scheduled {} every {} s", job.getClass().getName(), seconds);
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            // The body is read before the lock is taken, so a slow upload does not hold other
            // requests up.
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            if (!lock.tryLock(30, TimeUnit.SECONDS)) { // e.g. a request made from inside another one
                LOG.error("{} {}: waited 30 s for the request lock", exchange.getRequestMethod(), exchange.getRequestURI());
                // 503 with no body (-1); the exchange is still closed in the outer finally block.
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            try {
                MockSling.setAdapterManagerBundleContext(bundleContext());
                context.resourceResolver().refresh(); // as AEM's resolver per request: what other sessions saved shows
                serve(exchange, body);
            } finally {
                context.resourceResolver().revert(); // as Sling's session per request: what it left unsaved is dropped
                lock.unlock();
            }
        } catch (Throwable t) {
            // Anything thrown, even while the response is being sent, is only logged; close below
            // ends the exchange either way.
            LOG.error("{} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), t);
        } finally {
            exchange.close();
        }
    }

    /** A fresh Sling request and response for the HTTP request; the response written back. */
    private void serve(HttpExchange exchange, byte[] body) throws Exception {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod().toUpperCase();
        // A new request object per exchange, on the one shared resolver.
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), bundleContext()) {
            @Override
            public java.security.Principal getUserPrincipal() { // the mock throws; AEM gives the user's principal
                // The lambda implements Principal.getName with the remote user, which is set to
                // admin below.
                return this::getRemoteUser;
            }

            @Override
            public String getQueryString() { // parsed below: the mock's own parsing gives null for an empty value
                return uri.getRawQuery();
            }
        };
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        response.setCharacterEncoding("UTF-8");
        request.setMethod(method);
        // Every request runs as admin, whatever headers it carries.
        request.setRemoteUser("admin");
        request.setServerName("localhost");
        request.setServerPort(server.getAddress().getPort());
        request.setPathInfo(uri.getPath());
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The charset parameter of Content-Type, UTF-8 when absent; e.g. "text/plain;
        // charset=ISO-8859-1" gives ISO-8859-1.
        Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(contentType == null ? "" : contentType);
        request.setCharacterEncoding(charset.find() ? charset.group(1) : "UTF-8");
        request.setContentType(contentType);
        // ISO-8859-1 maps each byte to one char, so the percent escapes of a form body reach
        // URLDecoder unchanged.
        String form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                ? new String(body, StandardCharsets.ISO_8859_1) : "";
        // Query and form pairs are joined into one list, query first. E.g. with no query and the
        // form x=1, the joined string &x=1 splits into an empty pair, which is skipped, and x=1. A
        // trailing & yields no pair at all, because split drops trailing empty strings.
        for (String pair : ((uri.getRawQuery() == null ? "" : uri.getRawQuery()) + "&" + form).split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) { // as Sling, "a=" and "a" give ""
                request.addRequestParameter(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
        }
        // The raw body stays readable as well, whether or not it was a form.
        request.setContent(body);

        // A POST to the workflow instances path is answered here instead of by a servlet.
        if ("POST".equals(method) && WORKFLOW_INSTANCES.equals(uri.getPath())) {
            startWorkflow(request, response);
        } else {
            dispatch(uri.getPath(), method, request, response);
        }

        byte[] output = response.getOutput();
        String outputType = response.getContentType();
        // Set by datasource servlets, which write nothing themselves; each item becomes one JSON
        // object of its properties, in item order.
        Object dataSource = request.getAttribute(DataSource.class.getName());
        if (dataSource instanceof DataSource) { // as Granite UI would render it
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            ((DataSource) dataSource).iterator().forEachRemaining(r -> items.add(new LinkedHashMap<String, Object>(r.getValueMap())));
            output = GSON.toJson(items).getBytes(StandardCharsets.UTF_8);
            outputType = "application/json;charset=UTF-8";
        } else if (output.length == 0 && response.getStatus() >= 400 && response.getStatusMessage() != null) {
            output = response.getStatusMessage().getBytes(StandardCharsets.UTF_8);
        }
        // Content-Type and Content-Length are left to the lines below and to sendResponseHeaders.
        response.getHeaderNames().stream().filter(name -> !name.matches("(?i)Content-(Type|Length)"))
                .forEach(name -> exchange.getResponseHeaders().put(name, new ArrayList<String>(response.getHeaders(name))));
        if (outputType != null) { // with the response's charset
            exchange.getResponseHeaders().set("Content-Type", outputType);
        }
        // HEAD answers with headers only; -1 tells HttpServer there is no body, and otherwise the
        // exact length is announced.
        boolean noBody = "HEAD".equals(method) || output.length == 0;
        exchange.sendResponseHeaders(response.getStatus(), noBody ? -1 : output.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(output);
            }
        }
    }

    /** As Sling does: the request filters, then the servlet bound to the path or to the resource's type. */
    private void dispatch(String path, String method, MockSlingHttpServletRequest request,
                          MockSlingHttpServletResponse response) throws Exception {
        ResourceResolver resolver = context.resourceResolver();
        List<ServiceReference<?>> servlets = services(Servlet.class.getName(), null);
        Map<String, ServiceReference<?>> byPath = new HashMap<String, ServiceReference<?>>();
        // Each servlet path maps to its servlet; when two servlets share a path, the later one in
        // the list wins.
        servlets.forEach(ref -> strings(ref.getProperty("sling.servlet.paths")).forEach(p -> byPath.put(p, ref)));
        // the longest match of the path cut at its dots: a servlet path or a resource
        ServiceReference<?> servlet = null;
        Resource resource = null;
        // Tries the whole path, then the path cut at each dot from the right, and stops at the
        // first servlet path or existing resource. E.g. /services/x.json/a.b tries itself, then
        // /services/x.json/a, then /services/x.
        for (int i = path.length(); i > 0 && servlet == null && resource == null; i = path.lastIndexOf('.', i - 1)) {
            String candidate = path.substring(0, i);
            servlet = byPath.get(candidate);
            resource = resolver.getResource(candidate);
            // A servlet path with no resource at it gets a SyntheticResource whose resource type
            // is the path itself.
            if (servlet != null && resource == null) {
                resource = new SyntheticResource(resolver, candidate, candidate);
            }
        }
        // When nothing matched, a NonExistingResource is made at the path up to the first dot of
        // its last segment; e.g. /content/x/page.html gives /content/x/page.
        if (resource == null) {
            int dot = path.indexOf('.', path.lastIndexOf('/'));
            resource = new NonExistingResource(resolver, dot < 0 ? path : path.substring(0, dot));
        }
        MockRequestPathInfo info = (MockRequestPathInfo) request.getRequestPathInfo();
        info.setResourcePath(resource.getPath());
        // E.g. resource /content/page with path /content/page.a.b.json/s leaves rest .a.b.json/s,
        // which gives selectors a.b, extension json and suffix /s. A rest that does not start with
        // a dot sets none of them.
        String rest = path.substring(resource.getPath().length()); // .selectors.extension/suffix
        if (rest.startsWith(".")) {
            int slash = rest.indexOf('/');
            String selectorsAndExtension = slash < 0 ? rest.substring(1) : rest.substring(1, slash);
            int lastDot = selectorsAndExtension.lastIndexOf('.');
            info.setExtension(selectorsAndExtension.substring(lastDot + 1));
            // With a single dot there are no selectors, and the whole part is the extension.
            info.setSelectorString(lastDot < 0 ? null : selectorsAndExtension.substring(0, lastDot));
            info.setSuffix(slash < 0 ? null : rest.substring(slash));
        }
        request.setResource(resource);
        if (servlet == null) {
            // The resource type is consulted only when no servlet path matched.
            servlet = servletByType(resource, info, method, servlets);
        }
        Servlet target = servlet == null ? null : (Servlet) bundleContext().getService(servlet);
        // init runs on the servlet's first use, with its component name as the servlet name.
        if (target != null && initialized.add(target)) {
            target.init(proxy(ServletConfig.class, null, "getServletName", servlet.getProperty("component.name"),
                    "getServletContext", new MockServletContext()));
        }
        // REQUEST-scope filters, highest service.ranking first (missing counts as 0). A filter
        // with a sling.filter.pattern runs only where that regex matches the whole path.
        Iterator<ServiceReference<?>> next = services(Filter.class.getName(), null).stream()
                .filter(ref -> strings(ref.getProperty("sling.filter.scope")).stream().anyMatch("REQUEST"::equalsIgnoreCase))
                .filter(ref -> ref.getProperty("sling.filter.pattern") == null || path.matches((String) ref.getProperty("sling.filter.pattern")))
                .sorted(Comparator.comparingInt(ref -> -PropertiesUtil.toInteger(ref.getProperty("service.ranking"), 0)))
                .iterator();
        // The chain hands itself to each filter, so each doFilter call takes the next filter from
        // the shared iterator. After the last filter, the target servlet runs, or 404 is sent when
        // there is none. A filter that does not call the chain ends the request there.
        new FilterChain() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse resp) {
                try {
                    if (next.hasNext()) {
                        ServiceReference<?> ref = next.next();
                        Filter filter = (Filter) bundleContext().getService(ref);
                        if (initialized.add(filter)) {
                            filter.init(proxy(FilterConfig.class, null, "getFilterName", ref.getProperty("component.name"),
                                    "getServletContext", new MockServletContext()));
                        }
                        filter.doFilter(req, resp, this);
                    } else if (target != null) {
                        target.service(req, resp);
                    } else {
                        response.sendError(404, "No resource or servlet at " + path);
                    }
                } catch (Exception e) {
                    // A failure at any depth replaces what was written with a 500 and the stack
                    // trace as plain text; the outer filters then see their doFilter return
                    // normally.
                    LOG.error("{} {} failed", method, path, e);
                    response.reset();
                    response.setStatus(500);
                    response.setContentType("text/plain");
                    response.getWriter().write(ExceptionUtils.getStackTrace(e));
                }
            }
        }.doFilter(request, response);
    }

    /**
     * The servlet of the resource's type, super types, sling/servlet/default that fits method (default GET),
     * extension and selectors: most selectors matched first, then a stated extension, method, the nearer type.
     */
    private ServiceReference<?> servletByType(Resource resource, MockRequestPathInfo info, String method,
                                              List<ServiceReference<?>> servlets) {
        ResourceResolver resolver = context.resourceResolver();
        List<String> types = new ArrayList<String>();
        boolean exists = !(resource instanceof NonExistingResource);
        // A missing resource is matched through the sling:nonexisting type.
        String type = exists ? resource.getResourceType() : "sling:nonexisting";
        // Walks the type and its super types, with ':' written as '/', until a type repeats or
        // none is left. The first step asks about the resource itself, since its own
        // sling:resourceSuperType may differ from its type's.
        while (type != null && !types.contains(type.replace(':', '/'))) {
            types.add(type.replace(':', '/'));
            type = exists && types.size() == 1 ? resolver.getParentResourceType(resource) : resolver.getParentResourceType(type);
        }
        types.add("sling/servlet/default");
        List<String> requestSelectors = Arrays.asList(info.getSelectors());
        // HEAD is served by GET servlets.
        String requestMethod = "HEAD".equals(method) ? "GET" : method;
        ServiceReference<?> best = null;
        int bestScore = -1;
        for (String t : types) {
            for (ServiceReference<?> ref : servlets) {
                List<String> methods = strings(ref.getProperty("sling.servlet.methods"));
                List<String> extensions = strings(ref.getProperty("sling.servlet.extensions"));
                // A servlet qualifies when it names this type, allows the method (only GET when it
                // lists none), and allows the request's extension if it lists any.
                if (!strings(ref.getProperty("sling.servlet.resourceTypes")).stream().anyMatch(rt -> rt.replace(':', '/').equals(t))
                        || !(methods.isEmpty() ? Collections.singletonList("GET") : methods).contains(requestMethod)
                        || !extensions.isEmpty() && !extensions.contains(info.getExtension())) {
                    continue;
                }
                List<String> selectors = strings(ref.getProperty("sling.servlet.selectors"));
                // matched is the length of the servlet's longest selector entry that equals the
                // request's leading selectors, 0 for a servlet without selectors, and -1 when it
                // lists selectors and none fits.
                int matched = selectors.isEmpty() ? 0 : -1;
                for (String s : selectors) {
                    List<String> parts = Arrays.asList(s.split("\\."));
                    if (requestSelectors.size() >= parts.size() && requestSelectors.subList(0, parts.size()).equals(parts)) {
                        matched = Math.max(matched, parts.size());
                    }
                }
                // Selectors outweigh the rest: each matched selector is worth 4, a stated
                // extension 2 and a stated method 1. E.g. for a.json, a servlet with selector a
                // and no extension scores 4, and one with extension json but no selectors scores
                // 2, so the first wins.
                int score = matched < 0 ? -1 : matched * 4 + (extensions.isEmpty() ? 0 : 2) + (methods.isEmpty() ? 0 : 1);
                // Types come nearest first, and a later servlet replaces the best only with a
                // strictly higher score, so on equal scores the nearer type and the earlier
                // servlet win.
                if (score > bestScore) {
                    best = ref;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * As AEM's workflow engine would run a one-step workflow: model = a WorkflowProcess's process.label, payload =
     * a JCR path, other parameters = the workflow data's metadata. Answers 201 with the metadata after the step.
     */
    private void startWorkflow(MockSlingHttpServletRequest request, MockSlingHttpServletResponse response) throws Exception {
        String model = request.getParameter("model");
        // Picked by a process.label equal to the model parameter, and with several matches the
        // first reference wins; a missing model is compared as the string "null".
        WorkflowProcess process = services(WorkflowProcess.class.getName(), null).stream()
                .filter(ref -> String.valueOf(model).equals(ref.getProperty("process.label")))
                .map(ref -> (WorkflowProcess) bundleContext().getService(ref)).findFirst().orElse(null);
        if (process == null) {
            response.sendError(404, "No WorkflowProcess with process.label " + model);
            return;
        }
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
            // Every other parameter becomes metadata: a single value as a String, several as the
            // array.
            if (!"model".equals(p.getKey()) && !"payload".equals(p.getKey())) {
                metadata.put(p.getKey(), p.getValue().length == 1 ? p.getValue()[0] : p.getValue());
            }
        }
        ResourceResolver resolver = context.resourceResolver();
        // A new instance id per request; nothing is stored at this path.
        String id = WORKFLOW_INSTANCES + "/" + UUID.randomUUID();
        // The workflow data and the workflow share this one metadata map, so whatever the step
        // puts into it appears in the 201 answer.
        MetaDataMap metaDataMap = proxy(MetaDataMap.class, new ValueMapDecorator(metadata));
        WorkflowData data = proxy(WorkflowData.class, null, "getPayload", request.getParameter("payload"),
                "getPayloadType", "JCR_PATH", "getMetaDataMap", metaDataMap);
        Workflow workflow = proxy(Workflow.class, null, "getId", id, "getInitiator", resolver.getUserID(),
                "getWorkflowData", data, "getMetaDataMap", metaDataMap, "isActive", true, "getState", "RUNNING");
        WorkItem item = proxy(WorkItem.class, null, "getId", id + "/item", "getWorkflow", workflow, "getWorkflowData", data,
                "getMetaDataMap", proxy(MetaDataMap.class, new ValueMapDecorator(new HashMap<String, Object>())));
        // The session's adaptTo gives the shared resolver itself or its JCR Session, and null for
        // any other type.
        Function<Object[], Object> adaptTo = args -> ((Class<?>) args[0]).isInstance(resolver) ? resolver
                : ((Class<?>) args[0]).isAssignableFrom(Session.class) ? resolver.adaptTo(Session.class) : null;
        try {
            // The step's own arguments, the third parameter, are an empty map.
            process.execute(item, proxy(WorkflowSession.class, null, "adaptTo", adaptTo),
                    proxy(MetaDataMap.class, new ValueMapDecorator(new HashMap<String, Object>())));
        } catch (WorkflowException e) {
            LOG.error("Workflow {} on {} failed", model, data.getPayload(), e);
            response.sendError(500, "WorkflowException: " + e.getMessage());
            return;
        }
        response.setStatus(201);
        response.setHeader("Location", id);
        response.setContentType("application/json");
        response.getWriter().write(GSON.toJson(metadata));
    }

    /** A plain implementation: named answers (a Function gets the call's arguments), else the target's method. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object target, Object... answers) {
        Map<String, Object> named = new HashMap<String, Object>();
        // answers alternate between name and value, e.g. "getId", id, "isActive", true. Matching
        // is by method name only, so overloads share one answer.
        for (int i = 0; i < answers.length; i += 2) {
            named.put((String) answers[i], answers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(AemStandIn.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object answer = named.get(method.getName());
            // A null answer counts as absent and falls through to the target or to a default.
            if (answer != null) {
                return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
            }
            if (target != null) {
                try {
                    // Uses the interface's own method when the target implements it; otherwise a
                    // public method of the target's class with the same name and parameter types,
                    // as for a ValueMapDecorator behind MetaDataMap.
                    return (method.getDeclaringClass().isInstance(target) ? method // e.g. a non-public class's interface method
                            : target.getClass().getMethod(method.getName(), method.getParameterTypes())).invoke(target, args);
                } catch (NoSuchMethodException e) {
                    // not the target's: a default below
                } catch (InvocationTargetException e) {
                    // The target's own exception is rethrown unwrapped.
                    throw e.getCause();
                }
            }
            Class<?> result = method.getReturnType(); // else a default value: false, 0, null
            // A one-element primitive array holds the type's default, e.g. false for boolean and 0
            // for int; so without a target, equals answers false and hashCode 0.
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0)
                    : method.getName().equals("toString") ? type.getSimpleName() + "@" + System.identityHashCode(self) : null;
        });
    }

    private BundleContext bundleContext() {
        return context.bundleContext();
    }

    private List<ServiceReference<?>> services(String type, String filter) {
        try {
            ServiceReference<?>[] refs = bundleContext().getServiceReferences(type, filter);
            // getServiceReferences gives null when nothing matches, and that becomes an empty
            // list; an invalid filter becomes an unchecked exception.
            return refs == null ? new ArrayList<ServiceReference<?>>() : new ArrayList<ServiceReference<?>>(Arrays.asList(refs));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A property value (String, array or collection) as a list of strings. */
    private static List<String> strings(Object value) {
        // null gives an empty list, and a single String gives a one-element list.
        return Arrays.asList(PropertiesUtil.toStringArray(value, new String[0]));
    }

    /** The folders (not jars) of the classpath that hold the folder: the bundle's classes. */
    private static List<Path> classpathFolders(String folder) throws IOException {
        return Collections.list(AemStandIn.class.getClassLoader().getResources(folder)).stream()
                .filter(url -> "file".equals(url.getProtocol())).map(url -> Paths.get(URI.create(url.toString()))).collect(Collectors.toList());
    }

    private static JsonObject readJson(String file) throws Exception {
        // A file on disk wins over a classpath resource of the same name; a relative name is
        // looked up from the classpath root, e.g. tcc/site.json as /tcc/site.json.
        InputStream in = new File(file).exists() ? new FileInputStream(file)
                : AemStandIn.class.getResourceAsStream(file.startsWith("/") ? file : "/" + file);
        if (in == null) {
            throw new FileNotFoundException(file);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /** {"pid": {"name": value}}: whole numbers become Long, other numbers Double, arrays String arrays. */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> readConfig(String file) throws Exception {
        Map<String, Map<String, Object>> config = GSON.fromJson(readJson(file), Map.class);
        for (Map<String, Object> props : config.values()) {
            for (Map.Entry<String, Object> p : props.entrySet()) {
                Object v = p.getValue();
                // Gson reads every JSON number as Double, so 30 becomes the Long 30 while 1.5
                // stays a Double; a JSON array becomes a String array.
                boolean whole = v instanceof Double && (Double) v == Math.rint((Double) v);
                p.setValue(whole ? (Object) ((Double) v).longValue() : v instanceof List ? strings(v).toArray(new String[0]) : v);
            }
        }
        return config;
    }
}
