// Stand-in for the Dalverix vendor service, written from the project's calls (no network).
package com.dalverix.stub;

import com.dalverix.api.sdk.file.response.FileLocaleStatus;
import com.dalverix.jobs.facade.sdk.pto.FileUploadPTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * The vendor service, in process, with its state in a folder: system property
 * {@code dalverix.stub.dir}, default {@code ${java.io.tmpdir}/dalverix-stub}.
 * <ul>
 * <li>{@code projects/<projectId>.properties}: name, userId, userSecret, targetLocales
 * (comma-separated), optional sourceLocale</li>
 * <li>{@code <projectId>/jobs/<jobUid>.json}: the jobs (see StubJobs)</li>
 * <li>{@code <projectId>/files/<fileUri>}: the source files, bytes as uploaded</li>
 * <li>{@code <projectId>/meta/<fileUri>.json}: file type, locales, callback URL, directives</li>
 * <li>{@code <projectId>/translations/<locale>/<fileUri>}: put there by a translator</li>
 * </ul>
 * File URIs are used without their leading slash below those folders. Callers hold {@link #LOCK}
 * around each API call.
 */
public final class StubService {

    /** Guards the folder: one API call at a time. */
    public static final Object LOCK = new Object();

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** A refused call. */
    public static class Failure extends RuntimeException {

        public enum Kind { NOT_FOUND, AUTHENTICATION, VALIDATION }

        private final Kind kind;
        private final String key;

        Failure(Kind kind, String key, String message) {
            super(message);
            this.kind = kind;
            this.key = key;
        }

        public Kind getKind() {
            return kind;
        }

        public String getKey() {
            return key;
        }
    }

    /** Sidecar of a stored file. */
    static class FileMeta {
        String fileUri;
        String fileType;
        List<String> localeIds = new ArrayList<>();
        String callbackUrl;
        Map<String, String> directives;
    }

    private StubService() {
    }

    public static File root() {
        return new File(System.getProperty("dalverix.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "dalverix-stub").getPath()));
    }

    public static File projectDir(String projectId) {
        return new File(root(), projectId);
    }

    /**
     * The project's properties, if the project exists and the credentials are its own.
     */
    public static Properties project(String projectId, String userId, String userSecret) {
        File file = new File(root(), "projects/" + projectId + ".properties");
        if (projectId == null || !file.isFile()) {
            throw new Failure(Failure.Kind.NOT_FOUND, "project.not.found", "Project " + projectId + " not found");
        }
        Properties project = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            project.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (userId == null || !userId.equals(project.getProperty("userId"))
                || userSecret == null || !userSecret.equals(project.getProperty("userSecret"))) {
            throw new Failure(Failure.Kind.AUTHENTICATION, "invalid.credentials",
                    "Invalid user id or user secret for project " + projectId);
        }
        return project;
    }

    static List<String> targetLocales(Properties project) {
        List<String> locales = new ArrayList<>();
        for (String locale : project.getProperty("targetLocales", "").split(",")) {
            if (!locale.trim().isEmpty()) {
                locales.add(locale.trim());
            }
        }
        return locales;
    }

    /**
     * URIs of the stored source files, as they were uploaded (with their leading slash).
     */
    public static List<String> fileUris(String projectId) {
        synchronized (LOCK) {
            final Path files = new File(projectDir(projectId), "files").toPath();
            List<String> uris = new ArrayList<>();
            if (!Files.isDirectory(files)) {
                return uris;
            }
            try (Stream<Path> paths = Files.walk(files)) {
                paths.filter(Files::isRegularFile).sorted().forEach(path -> {
                    String relative = files.relativize(path).toString().replace(File.separatorChar, '/');
                    FileMeta meta = readJson(metaFile(projectId, relative), FileMeta.class);
                    uris.add(meta != null && meta.fileUri != null ? meta.fileUri : "/" + relative);
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return uris;
        }
    }

    /**
     * The stored source file, or null if there is none.
     */
    public static byte[] readFile(String projectId, String fileUri) {
        synchronized (LOCK) {
            File file = sourceFile(projectId, fileUri);
            return file.isFile() ? read(file) : null;
        }
    }

    static boolean sameUri(String a, String b) {
        return relative(a).equals(relative(b));
    }

    /**
     * Stores the uploaded bytes as the source file and updates its sidecar (locales add up).
     */
    static void storeFile(String projectId, FileUploadPTO upload) {
        if (upload.getFileUri() == null || upload.getFileUri().isEmpty() || upload.getFile() == null) {
            throw new Failure(Failure.Kind.VALIDATION, "validation.error", "A file upload needs a file URI and the file");
        }
        write(sourceFile(projectId, upload.getFileUri()), upload.getFile());
        File metaFile = metaFile(projectId, upload.getFileUri());
        FileMeta meta = readJson(metaFile, FileMeta.class);
        if (meta == null) {
            meta = new FileMeta();
        }
        meta.fileUri = upload.getFileUri();
        meta.fileType = upload.getFileType();
        meta.callbackUrl = upload.getCallbackUrl();
        meta.directives = upload.getDirectives();
        if (upload.getLocaleIdsToAuthorize() != null) {
            for (String locale : upload.getLocaleIdsToAuthorize()) {
                if (!meta.localeIds.contains(locale)) {
                    meta.localeIds.add(locale);
                }
            }
        }
        writeJson(metaFile, meta);
    }

    public static void deleteFile(String projectId, String fileUri) {
        File source = existingSourceFile(projectId, fileUri);
        source.delete();
        metaFile(projectId, fileUri).delete();
        StubJobs.removeFile(projectId, fileUri);
    }

    /**
     * Moves the source file, its sidecar and its translations to the new URI.
     */
    public static void renameFile(String projectId, String fileUri, String newFileUri) {
        File source = existingSourceFile(projectId, fileUri);
        if (sameUri(fileUri, newFileUri)) {
            return;
        }
        move(source, sourceFile(projectId, newFileUri));
        FileMeta meta = readJson(metaFile(projectId, fileUri), FileMeta.class);
        if (meta != null) {
            meta.fileUri = newFileUri;
            writeJson(metaFile(projectId, newFileUri), meta);
            metaFile(projectId, fileUri).delete();
        }
        File[] localeDirs = new File(projectDir(projectId), "translations").listFiles(File::isDirectory);
        for (File localeDir : localeDirs == null ? new File[0] : localeDirs) {
            File translation = translationFile(projectId, localeDir.getName(), fileUri);
            if (translation.isFile()) {
                move(translation, translationFile(projectId, localeDir.getName(), newFileUri));
            }
        }
        StubJobs.renameFile(projectId, fileUri, newFileUri);
    }

    /**
     * Strings and words counted in the source file; the strings of the translation that a translator
     * put in the folder for the locale are completed (fewer than the source's: a partial
     * translation), else they are authorized if a job authorized the file for the locale.
     */
    public static FileLocaleStatus fileStatus(String projectId, String fileUri, String locale) {
        byte[] source = read(existingSourceFile(projectId, fileUri));
        FileMeta meta = readJson(metaFile(projectId, fileUri), FileMeta.class);
        String type = meta != null && meta.fileType != null ? meta.fileType : typeOf(fileUri);
        int[] counts = count(source, type);
        boolean translated = isTranslated(projectId, fileUri, locale);
        int authorized = !translated && StubJobs.isAuthorized(projectId, fileUri, locale) ? counts[0] : 0;
        int completed = translated ? Math.min(counts[0], count(read(translationFile(projectId, locale, fileUri)), type)[0]) : 0;
        return new FileLocaleStatus(fileUri, locale, counts[0], counts[1], authorized, completed, 0);
    }

    /**
     * The translation for the locale if a translator put one in the folder, else the source (the
     * service returns untranslated strings as source).
     */
    public static byte[] download(String projectId, String fileUri, String locale) {
        File source = existingSourceFile(projectId, fileUri);
        File translation = translationFile(projectId, locale, fileUri);
        return read(translation.isFile() ? translation : source);
    }

    static boolean isTranslated(String projectId, String fileUri, String locale) {
        return translationFile(projectId, locale, fileUri).isFile();
    }

    /**
     * {strings, words} of a file: XML counts each element with text of its own, HTML each text
     * between tags, JSON each string value, plain text each non-blank line (words: after removing
     * markup); any other type is one string of no words.
     */
    static int[] count(byte[] data, String fileType) {
        String text = new String(data, StandardCharsets.UTF_8);
        int[] counts = {0, 0};
        try {
            if ("xml".equalsIgnoreCase(fileType)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                countXml(factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement(), counts);
            } else if ("html".equalsIgnoreCase(fileType)) {
                for (String segment : text.split("<[^>]*>")) {
                    add(counts, segment);
                }
            } else if ("json".equalsIgnoreCase(fileType)) {
                countJson(new JsonParser().parse(text), counts);
            } else if ("plain_text".equalsIgnoreCase(fileType)) {
                for (String line : text.split("\r?\n")) {
                    add(counts, line);
                }
            } else {
                return new int[] {1, 0};
            }
        } catch (Exception e) {
            // not parseable as its type: one string, as for a binary file
            return new int[] {1, 0};
        }
        return counts;
    }

    private static void countXml(Node element, int[] counts) {
        StringBuilder own = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                own.append(child.getNodeValue());
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                countXml(child, counts);
            }
        }
        add(counts, own.toString());
    }

    private static void countJson(JsonElement element, int[] counts) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                countJson(entry.getValue(), counts);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                countJson(item, counts);
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            add(counts, element.getAsString());
        }
    }

    private static void add(int[] counts, String string) {
        if (!string.trim().isEmpty()) {
            counts[0]++;
            String words = string.replaceAll("<[^>]*>", " ").trim();
            counts[1] += words.isEmpty() ? 0 : words.split("\\s+").length;
        }
    }

    private static String typeOf(String fileUri) {
        String extension = fileUri.substring(fileUri.lastIndexOf('.') + 1);
        return "txt".equalsIgnoreCase(extension) ? "plain_text" : extension;
    }

    private static String relative(String fileUri) {
        return fileUri.replaceFirst("^/+", "");
    }

    private static File existingSourceFile(String projectId, String fileUri) {
        File file = sourceFile(projectId, fileUri);
        if (!file.isFile()) {
            throw new Failure(Failure.Kind.NOT_FOUND, "file.not.found", "File " + fileUri + " not found");
        }
        return file;
    }

    private static File sourceFile(String projectId, String fileUri) {
        return new File(projectDir(projectId), "files/" + relative(fileUri));
    }

    private static File metaFile(String projectId, String fileUri) {
        return new File(projectDir(projectId), "meta/" + relative(fileUri) + ".json");
    }

    private static File translationFile(String projectId, String locale, String fileUri) {
        return new File(projectDir(projectId), "translations/" + locale + "/" + relative(fileUri));
    }

    static <T> T readJson(File file, Class<T> type) {
        return file.isFile() ? GSON.fromJson(new String(read(file), StandardCharsets.UTF_8), type) : null;
    }

    /** Written beside the file and moved in place, so a reader never sees half of it. */
    static void writeJson(File file, Object value) {
        try {
            file.getParentFile().mkdirs();
            Path partial = Files.createTempFile(file.getParentFile().toPath(), "." + file.getName(), ".partial");
            Files.write(partial, GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
            Files.move(partial, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void move(File from, File to) {
        try {
            to.getParentFile().mkdirs();
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
