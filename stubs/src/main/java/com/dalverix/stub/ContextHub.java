// Stand-in for the Dalverix vendor service (context gateway), written from the project's calls (no network).
package com.dalverix.stub;

import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.cms.gateway.client.command.BaseCommand;
import com.dalverix.cms.gateway.client.command.CommandChannelHandler;
import com.dalverix.cms.gateway.client.command.ErrorResponse;
import com.dalverix.cms.gateway.client.command.GetHtmlCommand;
import com.dalverix.cms.gateway.client.command.GetResourceCommand;
import com.dalverix.cms.gateway.client.upload.FileUpload;
import com.dalverix.cms.gateway.client.upload.HtmlUpload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The context gateway of the stand-in service, in the same process as its clients.
 * <p>
 * When a client connects, and whenever {@link #filesStored(String)} is called, the project's first
 * connected client is asked (GetHtmlCommand with the file URI) for the HTML of each stored file
 * that has none yet; the HTML it sends is stored at {@code <projectDir>/context/html/<fileUri>}.
 * Each {@code src}/{@code href} that the HTML names (resolved against the upload's base URL; http,
 * https or relative only) is then asked for (GetResourceCommand with that URI) unless stored already,
 * and stored at {@code <projectDir>/context/resources/<path of the URI>}. Error responses are
 * appended to {@code <projectDir>/context/errors.log}. A command is not asked again while it is
 * unanswered.
 */
public final class ContextHub {

    private static final Pattern REFERENCE =
            Pattern.compile("(?i)\\b(?:src|href)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))");

    /** Connected clients, in the order they connected. */
    private static final Map<Object, Connection> CONNECTIONS = new LinkedHashMap<Object, Connection>();
    /** Commands sent and not answered yet, as "projectId command-type uri". */
    private static final Set<String> PENDING = new HashSet<String>();

    private ContextHub() {
    }

    /**
     * Refuses an unknown project or credentials other than the project file's userId/userSecret.
     */
    public static void authenticate(String projectId, String userId, String userSecret)
            throws CmsGatewayClientException {
        try {
            StubService.project(projectId, userId, userSecret);
        } catch (StubService.Failure e) {
            throw new CmsGatewayClientException(e.getMessage());
        }
    }

    /**
     * Adds a connected client; commands for it go to the handler, on the executor if there is one.
     */
    public static void register(Object client, String projectId, CommandChannelHandler handler, Executor executor) {
        synchronized (ContextHub.class) {
            CONNECTIONS.put(client, new Connection(projectId, handler, executor));
        }
        filesStored(projectId);
    }

    public static void unregister(Object client) {
        synchronized (ContextHub.class) {
            Connection removed = CONNECTIONS.remove(client);
            if (removed != null && firstConnection(removed.projectId) == null) {
                // nobody is left to answer the project's open commands
                Iterator<String> pending = PENDING.iterator();
                while (pending.hasNext()) {
                    if (pending.next().startsWith(removed.projectId + " ")) {
                        pending.remove();
                    }
                }
            }
        }
    }

    /**
     * Called once the service has stored source files of the project: asks for the missing HTML.
     */
    public static void filesStored(String projectId) {
        for (String fileUri : StubService.fileUris(projectId)) {
            if (!htmlFile(projectId, fileUri).isFile()) {
                request(projectId, new GetHtmlCommand(fileUri));
            }
        }
    }

    public static void htmlReceived(String projectId, HtmlUpload upload) throws IOException {
        answered(projectId, upload.getCommand());
        String body = upload.getBody() == null ? "" : upload.getBody();
        File file = htmlFile(projectId, upload.getCommand().getUri());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        for (String uri : resourceUris(upload.getBaseUrl(), body)) {
            if (!resourceFile(projectId, uri).isFile()) {
                request(projectId, new GetResourceCommand(uri));
            }
        }
    }

    public static void resourceReceived(String projectId, FileUpload upload) throws IOException {
        answered(projectId, upload.getCommand());
        File file = resourceFile(projectId, upload.getCommand().getUri());
        file.getParentFile().mkdirs();
        InputStream in = upload.getContentStream();
        if (in == null) {
            Files.write(file.toPath(), new byte[0]);
            return;
        }
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    public static void errorReceived(String projectId, ErrorResponse error) throws IOException {
        answered(projectId, error.getCommand());
        File file = new File(contextDir(projectId), "errors.log");
        synchronized (ContextHub.class) {
            String line = Instant.now() + "\t" + error.getCommand() + "\t" + error.getErrorMessages() + "\n";
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private static void request(String projectId, BaseCommand command) {
        Connection connection;
        synchronized (ContextHub.class) {
            connection = firstConnection(projectId);
            if (connection == null || !PENDING.add(key(projectId, command))) {
                return;
            }
        }
        connection.dispatch(command);
    }

    private static void answered(String projectId, BaseCommand command) {
        synchronized (ContextHub.class) {
            PENDING.remove(key(projectId, command));
        }
    }

    private static Connection firstConnection(String projectId) {
        for (Connection connection : CONNECTIONS.values()) {
            if (connection.projectId.equals(projectId)) {
                return connection;
            }
        }
        return null;
    }

    private static String key(String projectId, BaseCommand command) {
        return projectId + " " + command.getClass().getSimpleName() + " " + command.getUri();
    }

    private static File contextDir(String projectId) {
        return new File(StubService.projectDir(projectId), "context");
    }

    private static File htmlFile(String projectId, String fileUri) {
        return new File(new File(contextDir(projectId), "html"), fileUri);
    }

    private static File resourceFile(String projectId, String uri) {
        String path;
        try {
            path = new URI(uri).getPath();
        } catch (URISyntaxException e) {
            path = uri;
        }
        if (path == null || path.isEmpty() || path.endsWith("/")) {
            path = (path == null ? "" : path) + "index";
        }
        return new File(new File(contextDir(projectId), "resources"), path);
    }

    private static Set<String> resourceUris(String baseUrl, String html) {
        Set<String> uris = new LinkedHashSet<String>();
        Matcher matcher = REFERENCE.matcher(html);
        while (matcher.find()) {
            String reference = matcher.group(1) != null ? matcher.group(1)
                    : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            reference = reference.trim().replace("&amp;", "&");
            if (reference.isEmpty() || reference.startsWith("#")) {
                continue;
            }
            try {
                URI uri = baseUrl == null ? new URI(reference) : new URI(baseUrl).resolve(reference);
                String scheme = uri.getScheme();
                if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    uris.add(uri.toString());
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                // not a URI: nothing to ask for
            }
        }
        return uris;
    }

    private static final class Connection {

        private final String projectId;
        private final CommandChannelHandler handler;
        private final Executor executor;

        private Connection(String projectId, CommandChannelHandler handler, Executor executor) {
            this.projectId = projectId;
            this.handler = handler;
            this.executor = executor;
        }

        private void dispatch(final BaseCommand command) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (command instanceof GetHtmlCommand) {
                            handler.onGetHtmlCommand((GetHtmlCommand) command);
                        } else {
                            handler.onGetResourceCommand((GetResourceCommand) command);
                        }
                    } catch (RuntimeException e) {
                        handler.onError(e);
                    }
                }
            };
            if (executor == null) {
                task.run();
            } else {
                executor.execute(task);
            }
        }
    }
}
