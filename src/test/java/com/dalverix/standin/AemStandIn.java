// Stand-in for AEM (Adobe Experience Manager), the host that runs this bundle: aem-mock on a real Oak
// repository, the bundle's components wired from their OSGI-INF descriptors, and Sling's request handling
// over HTTP. Only the host's parts that the project needs; no page rendering, no UI.
package com.dalverix.standin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.util.ConfigurationWatchListUtil;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Session;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockServletContext;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the AEM stand-in. Main arguments: content JSON files of a person's site, each a JSON object
 * mapping JCR paths to content trees in Sling's JSON content form, e.g.
 * {@code {"/content/site": {"jcr:primaryType": "cq:Page", ...}, "/etc/dalverix/configuration/site": {...}}}
 * (a file name that is not found is looked up on the classpath), and optionally {@code --config <file>}: a
 * JSON object of OSGi configurations per PID (component name), {@code {"pid": {"property": value, ...}}}.
 * System properties: {@code aem.port} (default 4502), {@code aem.scheduler.seconds} (interval for
 * {@code scheduler.expression} jobs, default 60), {@code sling.home} (base of relative log files, default
 * {@code ./target/aem-standin}).
 * <p>
 * Tests start it with {@link #start(int, String...)} (port 0 picks a free port) and call {@link #stop()}.
 */
public final class AemStandIn {

    private static final Logger LOG = LoggerFactory.getLogger("aem-standin");
    public static final String LANGUAGES_PATH = "/libs/wcm/core/resources/languages";
    public static final String WORKFLOW_INSTANCES = "/etc/workflow/instances";
    private static final String LOG_CONFIG_ROOT = "/apps/dalverix/config";
    private static final String LOG_CONFIG_PREFIX = "org.apache.sling.commons.log.LogManager.factory.config";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** The running aem-mock context: resource resolver, OSGi services, content loader. */
    public final AemContextImpl context;
    /** Components that stayed unregistered: component name to reason. */
    public final Map<String, String> unregistered = new TreeMap<String, String>();

    private final ReentrantLock lock = new ReentrantLock();
    private final Set<Object> initialized = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final List<Object[]> attachedAppenders = new ArrayList<Object[]>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("aem-scheduler"));
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(daemon("aem-http"));
    private HttpServer server;

    private AemStandIn(Context context) {
        this.context = context;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Map<String, Object>> config = Collections.emptyMap();
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if ("--config".equals(args[i])) {
                config = readConfig(args[++i]);
            } else {
                files.add(args[i]);
            }
        }
        final AemStandIn aem = start(Integer.getInteger("aem.port", 4502), config, files.toArray(new String[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(aem::stop));
        LOG.info("AEM stand-in serves {}", aem.baseUrl());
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
        Context ctx = new Context();
        ctx.setUp();
        AemStandIn aem = new AemStandIn(ctx);
        try {
            aem.loadContent(contentFiles);
            aem.configureLogFiles(lc);
            aem.registerComponents(config);
            aem.attachAppenders(lc);
            aem.scheduleRunnables();
            aem.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            aem.server.createContext("/", aem::handle);
            aem.server.setExecutor(aem.httpThreads);
            aem.server.start();
        } catch (Exception | Error e) {
            aem.stop();
            throw e;
        }
        return aem;
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Runs code under the lock that HTTP requests and scheduled jobs take (the resolver is shared). */
    public void runLocked(Runnable code) {
        lock.lock();
        try {
            code.run();
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        scheduler.shutdownNow();
        httpThreads.shutdownNow();
        runLocked(() -> {
            for (Object[] a : attachedAppenders) {
                ((ch.qos.logback.classic.Logger) a[0]).detachAppender((Appender<ILoggingEvent>) a[1]);
                ((Appender<?>) a[1]).stop();
            }
            attachedAppenders.clear();
            ((Context) context).tearDown();
        });
    }

    // ---- start-up -------------------------------------------------------------------------------

    /** aem-mock's context, with setUp/tearDown callable outside JUnit. */
    private static final class Context extends AemContextImpl {
        Context() {
            setResourceResolverFactoryActivatorProps(resourceResolverFactoryActivatorPropsMergeWithAemDefault(null));
            setResourceResolverType(ResourceResolverType.JCR_OAK);
        }

        @Override
        protected void setUp() {
            super.setUp();
        }

        @Override
        protected void tearDown() {
            super.tearDown();
        }
    }

    /** AEM's languages, the bundle's SLING-INF/content/<path>.json at /<path>, then the given files. */
    private void loadContent(String[] contentFiles) throws Exception {
        context.load().json("/aem-standin/languages.json", LANGUAGES_PATH);
        Map<String, Path> shipped = new TreeMap<String, Path>();
        for (Path root : classpathFolders("SLING-INF/content")) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".json")).collect(Collectors.toList())) {
                    String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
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
            for (Map.Entry<String, JsonElement> e : readJson(file).entrySet()) {
                byte[] tree = e.getValue().toString().getBytes(StandardCharsets.UTF_8);
                context.load().json(new ByteArrayInputStream(tree), e.getKey());
            }
        }
    }

    /** Like Sling Commons Log: each log writer configuration sends its loggers to its file. */
    private void configureLogFiles(LoggerContext lc) {
        Resource configs = context.resourceResolver().getResource(LOG_CONFIG_ROOT);
        if (configs == null) {
            return;
        }
        for (Resource config : configs.getChildren()) {
            Map<String, Object> props = config.getValueMap();
            String file = (String) props.get("org.apache.sling.commons.log.file");
            if (!config.getName().startsWith(LOG_CONFIG_PREFIX) || file == null) {
                continue;
            }
            File logFile = new File(file);
            if (!logFile.isAbsolute()) {
                logFile = new File(System.getProperty("sling.home", "./target/aem-standin"), file);
            }
            logFile.getParentFile().mkdirs();
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            encoder.setPattern(logbackPattern((String) props.get("org.apache.sling.commons.log.pattern")));
            encoder.start();
            FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
            appender.setContext(lc);
            appender.setName(config.getName());
            appender.setFile(logFile.getPath());
            appender.setEncoder(encoder);
            appender.start();
            Level level = Level.toLevel((String) props.get("org.apache.sling.commons.log.level"), Level.INFO);
            for (String name : strings(props.get("org.apache.sling.commons.log.names"))) {
                ch.qos.logback.classic.Logger logger = lc.getLogger(name);
                logger.setLevel(level);
                logger.setAdditive(false);
                logger.addAppender(appender);
                attachedAppenders.add(new Object[] {logger, appender});
            }
            LOG.info("Log {} goes to {}", props.get("org.apache.sling.commons.log.names"), logFile);
        }
    }

    /** Sling's MessageFormat pattern ({0} date, {1} marker, {2} thread, {3} logger, {4} level, {5} message). */
    static String logbackPattern(String pattern) {
        if (pattern == null) {
            return "%d{dd.MM.yyyy HH:mm:ss.SSS} *%level* [%thread] %logger %msg%n";
        }
        if (pattern.contains("%")) {
            return pattern.endsWith("%n") ? pattern : pattern + "%n";
        }
        String[] names = {"%d", "%marker", "%thread", "%logger", "%level", "%msg"};
        Matcher m = Pattern.compile("\\{(\\d)(?:,date,([^}]*))?\\}").matcher(pattern);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String p = names[Integer.parseInt(m.group(1)) % names.length] + (m.group(2) != null ? "{" + m.group(2) + "}" : "");
            m.appendReplacement(out, Matcher.quoteReplacement(p));
        }
        return m.appendTail(out).append("%n").toString();
    }

    /** One component of the bundle's OSGI-INF descriptors. */
    private static final class Component {
        String name;
        String implementation;
        String disabledReason;
        final List<String[]> mandatory = new ArrayList<String[]>(); // interface, target filter
    }

    /**
     * Registers each component of the bundle (the OSGI-INF descriptors of the classpath folders) once its
     * mandatory references are satisfied, repeating until no progress, as SCR does.
     */
    private void registerComponents(Map<String, Map<String, Object>> config) throws Exception {
        List<Component> pending = new ArrayList<Component>();
        for (Path root : classpathFolders("OSGI-INF")) {
            try (Stream<Path> files = Files.list(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList())) {
                    pending.addAll(readDescriptor(f, config));
                }
            }
        }
        for (Iterator<Component> it = pending.iterator(); it.hasNext();) {
            Component c = it.next();
            if (c.disabledReason != null) {
                unregistered.put(c.name, c.disabledReason);
                it.remove();
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Iterator<Component> it = pending.iterator(); it.hasNext();) {
                Component c = it.next();
                if (missingReference(c) != null) {
                    continue;
                }
                it.remove();
                progress = true;
                try {
                    java.lang.reflect.Constructor<?> constructor = Class.forName(c.implementation).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    Map<String, Object> props = config.containsKey(c.name) ? config.get(c.name) : Collections.<String, Object>emptyMap();
                    context.registerInjectActivateService(constructor.newInstance(), props);
                } catch (Throwable t) {
                    Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                    unregistered.put(c.name, "failed: " + cause);
                    LOG.warn("Component {} failed to start", c.name, cause);
                }
            }
        }
        for (Component c : pending) {
            unregistered.put(c.name, "missing mandatory reference " + missingReference(c));
        }
        for (Map.Entry<String, String> e : unregistered.entrySet()) {
            LOG.warn("Not registered: {} ({})", e.getKey(), e.getValue());
        }
    }

    private static List<Component> readDescriptor(Path file, Map<String, Map<String, Object>> config) throws Exception {
        List<Component> components = new ArrayList<Component>();
        NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (!e.getTagName().equals("component") && !e.getTagName().endsWith(":component")) {
                continue;
            }
            Component c = new Component();
            c.name = e.getAttribute("name");
            c.implementation = ((Element) e.getElementsByTagName("implementation").item(0)).getAttribute("class");
            if (c.name.isEmpty()) {
                c.name = c.implementation;
            }
            if ("false".equals(e.getAttribute("enabled"))) {
                c.disabledReason = "disabled in its descriptor";
            } else if ("require".equals(e.getAttribute("configuration-policy")) && !config.containsKey(c.name)) {
                c.disabledReason = "requires a configuration";
            }
            NodeList references = e.getElementsByTagName("reference");
            for (int r = 0; r < references.getLength(); r++) {
                Element ref = (Element) references.item(r);
                if (!ref.getAttribute("cardinality").startsWith("0")) {
                    String target = ref.getAttribute("target");
                    c.mandatory.add(new String[] {ref.getAttribute("interface"), target.isEmpty() ? null : target});
                }
            }
            components.add(c);
        }
        return components;
    }

    private String missingReference(Component c) {
        for (String[] ref : c.mandatory) {
            try {
                ServiceReference<?>[] found = bundleContext().getServiceReferences(ref[0], ref[1]);
                if (found == null || found.length == 0) {
                    return ref[0] + (ref[1] != null ? " " + ref[1] : "");
                }
            } catch (Exception e) {
                return ref[0] + " (" + e + ")";
            }
        }
        return null;
    }

    /** Like Sling Commons Log: an Appender service is attached to the loggers of its "loggers" property. */
    @SuppressWarnings("unchecked")
    private void attachAppenders(LoggerContext lc) {
        for (ServiceReference<?> ref : services(Appender.class.getName())) {
            Appender<ILoggingEvent> appender = (Appender<ILoggingEvent>) bundleContext().getService(ref);
            if (appender.getContext() == null) {
                appender.setContext(lc);
            }
            if (!appender.isStarted()) {
                appender.start();
            }
            for (String name : strings(ref.getProperty("loggers"))) {
                lc.getLogger(name).addAppender(appender);
                attachedAppenders.add(new Object[] {lc.getLogger(name), appender});
            }
        }
    }

    /**
     * Runnable services with scheduler.period (seconds) or scheduler.expression (a cron, run every
     * aem.scheduler.seconds seconds, default 60), under the request lock.
     */
    private void scheduleRunnables() {
        for (ServiceReference<?> ref : services(Runnable.class.getName())) {
            Object period = ref.getProperty("scheduler.period");
            Object expression = ref.getProperty("scheduler.expression");
            if (period == null && expression == null) {
                continue;
            }
            long seconds = period != null ? Long.parseLong(String.valueOf(period)) : Long.getLong("aem.scheduler.seconds", 60);
            final Runnable job = (Runnable) bundleContext().getService(ref);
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

    // ---- requests -------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (!lock.tryLock(30, TimeUnit.SECONDS)) { // e.g. a request made from inside another one
                LOG.error("{} {}: waited 30 s for the request lock", exchange.getRequestMethod(), exchange.getRequestURI());
                send(exchange, 503, null, Collections.<String, Collection<String>>emptyMap(), "busy".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                serve(exchange, body);
            } finally {
                lock.unlock();
            }
        } catch (Throwable t) {
            LOG.error("{} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), t);
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, byte[] body) throws Exception {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String method = exchange.getRequestMethod().toUpperCase();
        ResourceResolver resolver = context.resourceResolver();
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, bundleContext());
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        request.setMethod(method);
        request.setRemoteUser("admin");
        request.setServerName("localhost");
        request.setServerPort(server.getAddress().getPort());
        request.setPathInfo(path);
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            for (String value : h.getValue()) {
                request.addHeader(h.getKey(), value);
            }
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(contentType == null ? "" : contentType);
        request.setCharacterEncoding(charset.find() ? charset.group(1) : "UTF-8");
        if (contentType != null) {
            request.setContentType(contentType);
        }
        if (uri.getRawQuery() != null) {
            request.setQueryString(uri.getRawQuery());
        }
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    request.addRequestParameter(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        request.setContent(body);

        if ("POST".equals(method) && WORKFLOW_INSTANCES.equals(path)) {
            startWorkflow(request, response);
        } else {
            dispatch(path, method, request, response);
        }

        byte[] output = response.getOutput();
        String outputType = response.getContentType();
        Object dataSource = request.getAttribute(DataSource.class.getName());
        if (dataSource instanceof DataSource) { // what Granite UI would render
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (Iterator<Resource> it = ((DataSource) dataSource).iterator(); it.hasNext();) {
                items.add(plain(it.next().getValueMap()));
            }
            output = GSON.toJson(items).getBytes(StandardCharsets.UTF_8);
            outputType = "application/json;charset=UTF-8";
        } else if (output.length == 0 && response.getStatus() >= 400 && response.getStatusMessage() != null) {
            output = response.getStatusMessage().getBytes(StandardCharsets.UTF_8);
        }
        if (outputType != null && !outputType.contains("charset") && response.getCharacterEncoding() != null) {
            outputType += ";charset=" + response.getCharacterEncoding();
        }
        Map<String, Collection<String>> headers = new LinkedHashMap<String, Collection<String>>();
        for (String name : response.getHeaderNames()) {
            headers.put(name, response.getHeaders(name));
        }
        send(exchange, response.getStatus(), outputType, headers, "HEAD".equals(method) ? null : output);
    }

    /** Sling's resolution: filters, then the servlet bound to the path or to the resource's type. */
    private void dispatch(String path, String method, MockSlingHttpServletRequest request,
                          MockSlingHttpServletResponse response) throws Exception {
        ResourceResolver resolver = context.resourceResolver();
        Map<String, ServiceReference<?>> byPath = new HashMap<String, ServiceReference<?>>();
        List<ServiceReference<?>> servlets = services(Servlet.class.getName());
        for (ServiceReference<?> ref : servlets) {
            for (String p : strings(ref.getProperty("sling.servlet.paths"))) {
                byPath.put(p, ref);
            }
        }
        ServiceReference<?> servlet = null;
        Resource resource = null;
        for (int i = path.length(); i > 0 && servlet == null && resource == null; i = path.lastIndexOf('.', i - 1)) {
            String candidate = path.substring(0, i);
            servlet = byPath.get(candidate);
            if (servlet != null) {
                Resource existing = resolver.getResource(candidate);
                resource = existing != null ? existing : new SyntheticResource(resolver, candidate, candidate);
            } else {
                resource = resolver.getResource(candidate);
            }
        }
        if (resource == null) {
            int dot = path.indexOf('.', path.lastIndexOf('/'));
            resource = new NonExistingResource(resolver, dot < 0 ? path : path.substring(0, dot));
        }
        MockRequestPathInfo info = (MockRequestPathInfo) request.getRequestPathInfo();
        info.setResourcePath(resource.getPath());
        String rest = path.substring(resource.getPath().length());
        if (rest.startsWith(".")) {
            int slash = rest.indexOf('/');
            String selectorsAndExtension = slash < 0 ? rest.substring(1) : rest.substring(1, slash);
            int lastDot = selectorsAndExtension.lastIndexOf('.');
            info.setExtension(selectorsAndExtension.substring(lastDot + 1));
            info.setSelectorString(lastDot < 0 ? null : selectorsAndExtension.substring(0, lastDot));
            info.setSuffix(slash < 0 ? null : rest.substring(slash));
        }
        request.setResource(resource);

        if (servlet == null) {
            servlet = servletByType(resource, info, method, servlets);
        }
        final Servlet target = servlet == null ? null : (Servlet) bundleContext().getService(servlet);
        if (target != null && initialized.add(target)) {
            target.init(new Config(String.valueOf(servlet.getProperty("component.name"))));
        }
        List<ServiceReference<?>> filters = new ArrayList<ServiceReference<?>>();
        for (ServiceReference<?> ref : services(Filter.class.getName())) {
            List<String> scopes = strings(ref.getProperty("sling.filter.scope"));
            scopes.addAll(strings(ref.getProperty("filter.scope")));
            String pattern = (String) ref.getProperty("sling.filter.pattern");
            if (scopes.stream().anyMatch("REQUEST"::equalsIgnoreCase) && (pattern == null || path.matches(pattern))) {
                filters.add(ref);
            }
        }
        filters.sort(Comparator.comparingInt((ServiceReference<?> ref) -> ranking(ref)).reversed());
        final Iterator<ServiceReference<?>> next = filters.iterator();
        new FilterChain() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse resp) {
                try {
                    if (next.hasNext()) {
                        ServiceReference<?> ref = next.next();
                        Filter filter = (Filter) bundleContext().getService(ref);
                        if (initialized.add(filter)) {
                            filter.init(new Config(String.valueOf(ref.getProperty("component.name"))));
                        }
                        filter.doFilter(req, resp, this);
                    } else if (target != null) {
                        target.service(req, resp);
                    } else {
                        ((MockSlingHttpServletResponse) resp).sendError(404, "No resource or servlet at " + path);
                    }
                } catch (Exception e) {
                    LOG.error("{} {} failed", method, path, e);
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    response.reset();
                    response.setStatus(500);
                    response.setContentType("text/plain;charset=UTF-8");
                    response.getWriter().write(trace.toString());
                }
            }
        }.doFilter(request, response);
    }

    /**
     * The servlet for the resource's type, its super types, then sling/servlet/default: the most matching
     * selectors first, then a matching extension, then a nearer type.
     */
    private ServiceReference<?> servletByType(Resource resource, MockRequestPathInfo info, String method,
                                              List<ServiceReference<?>> servlets) {
        ResourceResolver resolver = context.resourceResolver();
        List<String> types = new ArrayList<String>();
        boolean exists = !(resource instanceof NonExistingResource);
        String type = exists ? resource.getResourceType() : "sling:nonexisting";
        while (type != null && !types.contains(type.replace(':', '/'))) {
            types.add(type.replace(':', '/'));
            type = exists && types.size() == 1 ? resolver.getParentResourceType(resource) : resolver.getParentResourceType(type);
        }
        types.add("sling/servlet/default");
        List<String> requestSelectors = Arrays.asList(info.getSelectors());
        String requestMethod = "HEAD".equals(method) ? "GET" : method;
        ServiceReference<?> best = null;
        int bestScore = -1;
        for (String t : types) {
            for (ServiceReference<?> ref : servlets) {
                if (!strings(ref.getProperty("sling.servlet.resourceTypes")).stream().anyMatch(rt -> rt.replace(':', '/').equals(t))) {
                    continue;
                }
                List<String> methods = strings(ref.getProperty("sling.servlet.methods"));
                List<String> extensions = strings(ref.getProperty("sling.servlet.extensions"));
                if (!(methods.isEmpty() ? Arrays.asList("GET") : methods).contains(requestMethod)
                        || !extensions.isEmpty() && !extensions.contains(info.getExtension())) {
                    continue;
                }
                List<String> selectors = strings(ref.getProperty("sling.servlet.selectors"));
                int matched = selectors.isEmpty() ? 0 : -1;
                for (String s : selectors) {
                    List<String> parts = Arrays.asList(s.split("\\."));
                    if (requestSelectors.size() >= parts.size() && requestSelectors.subList(0, parts.size()).equals(parts)) {
                        matched = Math.max(matched, parts.size());
                    }
                }
                int score = matched < 0 ? -1 : matched * 4 + (extensions.isEmpty() ? 0 : 2) + (methods.isEmpty() ? 0 : 1);
                if (score > bestScore) {
                    best = ref;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * AEM's workflow engine, for one process step: POST /etc/workflow/instances with model = the
     * WorkflowProcess's process.label, payload = a JCR path, other parameters = the workflow metadata.
     * Answers 201 with the metadata after the step as JSON.
     */
    private void startWorkflow(MockSlingHttpServletRequest request, MockSlingHttpServletResponse response) throws Exception {
        String model = request.getParameter("model");
        WorkflowProcess process = null;
        for (ServiceReference<?> ref : services(WorkflowProcess.class.getName())) {
            if (model != null && model.equals(ref.getProperty("process.label"))) {
                process = (WorkflowProcess) bundleContext().getService(ref);
            }
        }
        if (process == null) {
            response.sendError(404, "No WorkflowProcess with process.label " + model);
            return;
        }
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
            if (!"model".equals(p.getKey()) && !"payload".equals(p.getKey())) {
                metadata.put(p.getKey(), p.getValue().length == 1 ? p.getValue()[0] : p.getValue());
            }
        }
        final ResourceResolver resolver = context.resourceResolver();
        String id = WORKFLOW_INSTANCES + "/" + UUID.randomUUID();
        MetaDataMap metaDataMap = proxy(MetaDataMap.class, new ValueMapDecorator(metadata));
        WorkflowData data = proxy(WorkflowData.class, null, "getPayload", request.getParameter("payload"),
                "getPayloadType", "JCR_PATH", "getMetaDataMap", metaDataMap);
        Workflow workflow = proxy(Workflow.class, null, "getId", id, "getInitiator", resolver.getUserID(),
                "getWorkflowData", data, "getMetaDataMap", metaDataMap, "isActive", true, "getState", "RUNNING");
        WorkItem item = proxy(WorkItem.class, null, "getId", id + "/item", "getWorkflow", workflow, "getWorkflowData", data,
                "getMetaDataMap", proxy(MetaDataMap.class, new ValueMapDecorator(new HashMap<String, Object>())));
        Function<Object[], Object> adaptTo = args -> ((Class<?>) args[0]).isInstance(resolver) ? resolver
                : ((Class<?>) args[0]).isAssignableFrom(Session.class) ? resolver.adaptTo(Session.class) : null;
        WorkflowSession session = proxy(WorkflowSession.class, null, "adaptTo", adaptTo);
        try {
            process.execute(item, session, proxy(MetaDataMap.class, new ValueMapDecorator(new HashMap<String, Object>())));
        } catch (WorkflowException e) {
            LOG.error("Workflow {} on {} failed", model, data.getPayload(), e);
            response.sendError(500, "WorkflowException: " + e.getMessage());
            return;
        }
        response.setStatus(201);
        response.setHeader("Location", id);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(GSON.toJson(plain(metadata)));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** A minimal implementation: named answers (a Function gets the call's arguments), else the target's method. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final Object target, Object... answers) {
        final Map<String, Object> named = new HashMap<String, Object>();
        for (int i = 0; i < answers.length; i += 2) {
            named.put((String) answers[i], answers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(AemStandIn.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object answer = named.get(method.getName());
            if (answer != null) {
                return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
            }
            if (target != null) {
                try {
                    return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
                } catch (NoSuchMethodException e) {
                    // fall through
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            switch (method.getName()) {
                case "toString": return type.getSimpleName() + "@" + System.identityHashCode(self);
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default: return method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null;
            }
        });
    }

    private static final class Config implements ServletConfig, FilterConfig {
        private final String name;

        Config(String name) {
            this.name = name;
        }

        @Override
        public String getServletName() {
            return name;
        }

        @Override
        public String getFilterName() {
            return name;
        }

        @Override
        public ServletContext getServletContext() {
            return new MockServletContext();
        }

        @Override
        public String getInitParameter(String s) {
            return null;
        }

        @Override
        public java.util.Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
        }
    }

    private BundleContext bundleContext() {
        return context.bundleContext();
    }

    private List<ServiceReference<?>> services(String type) {
        try {
            ServiceReference<?>[] refs = bundleContext().getServiceReferences(type, null);
            return refs == null ? new ArrayList<ServiceReference<?>>() : new ArrayList<ServiceReference<?>>(Arrays.asList(refs));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int ranking(ServiceReference<?> ref) {
        Object r = ref.getProperty("service.ranking");
        return r == null ? 0 : Integer.parseInt(String.valueOf(r));
    }

    /** A property value (String, array or collection) as a list of strings. */
    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<String>();
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(String.valueOf(Array.get(value, i)));
            }
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    /** Values as JSON writes them plainly: calendars as ISO 8601 text. */
    private static Map<String, Object> plain(Map<String, Object> map) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof GregorianCalendar
                    ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(((GregorianCalendar) v).toZonedDateTime()) : v);
        }
        return out;
    }

    private static List<Path> classpathFolders(String folder) throws Exception {
        List<Path> out = new ArrayList<Path>();
        for (URL url : Collections.list(AemStandIn.class.getClassLoader().getResources(folder))) {
            if ("file".equals(url.getProtocol())) { // the bundle's classes folder, not the jars
                out.add(Paths.get(url.toURI()));
            }
        }
        return out;
    }

    private static JsonObject readJson(String file) throws Exception {
        InputStream in = new File(file).exists() ? Files.newInputStream(Paths.get(file))
                : AemStandIn.class.getResourceAsStream(file.startsWith("/") ? file : "/" + file);
        if (in == null) {
            throw new IllegalArgumentException("No such file: " + file);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /** {"pid": {"name": value}}: numbers become Long or Double, arrays typed arrays. */
    static Map<String, Map<String, Object>> readConfig(String file) throws Exception {
        Map<String, Map<String, Object>> config = new HashMap<String, Map<String, Object>>();
        for (Map.Entry<String, JsonElement> pid : readJson(file).entrySet()) {
            Map<String, Object> props = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> p : pid.getValue().getAsJsonObject().entrySet()) {
                if (p.getValue().isJsonArray()) {
                    List<Object> values = new ArrayList<Object>();
                    for (JsonElement v : p.getValue().getAsJsonArray()) {
                        values.add(value(v.getAsJsonPrimitive()));
                    }
                    Object array = Array.newInstance(values.isEmpty() ? String.class : values.get(0).getClass(), values.size());
                    props.put(p.getKey(), values.toArray((Object[]) array));
                } else {
                    props.put(p.getKey(), value(p.getValue().getAsJsonPrimitive()));
                }
            }
            config.put(pid.getKey(), props);
        }
        return config;
    }

    private static Object value(JsonPrimitive v) {
        if (v.isBoolean()) {
            return v.getAsBoolean();
        }
        if (v.isNumber()) {
            return v.getAsString().matches("-?\\d+") ? (Object) v.getAsLong() : (Object) v.getAsDouble();
        }
        return v.getAsString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType,
                             Map<String, Collection<String>> headers, byte[] body) throws Exception {
        for (Map.Entry<String, Collection<String>> h : headers.entrySet()) {
            if (!h.getKey().equalsIgnoreCase("Content-Type") && !h.getKey().equalsIgnoreCase("Content-Length")) {
                exchange.getResponseHeaders().put(h.getKey(), new ArrayList<String>(h.getValue()));
            }
        }
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
