/*
 * Serves the dalverix log over GET in one of two modes: the last lines of the current log as text,
 * or, with download=true, a zip of recent log files plus a CSV of all submissions. Both modes
 * first resolve the log path from the path.to.log.file setting. If that setting is empty, the path
 * comes from LogPropertyService, and a crx-quickstart/ prefix is added when the file is not found
 * as given. Any DalverixException becomes a 500 response that carries its message.
 */
package com.dalverix.log;

import com.google.common.net.MediaType;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.log.io.FileLoadException;
import com.dalverix.log.io.FileLoaderService;
import com.dalverix.log.io.DalverixIOException;
import com.dalverix.log.io.csv.SubmissionToCsvConverter;
import com.dalverix.log.io.zip.ZipConstructService;
import com.dalverix.services.submission.SubmissionDao;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for reading last lines from the dalverix.log file
 * Parameter linesCount give to you possibility to control, how much last lines to show
 * Parameter download=true sends the recent log files and a submissions CSV as a zip archive
 *
 */
@SlingServlet(
        paths = {"/services/dalverix/log"},
        description = "Servlet displays Dalverix logs from dalverix.log file",
        label = "Dalverix - Log Viewer",
        metatype = true
)
public class LogViewerServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogViewerServlet.class);

    // Read in activate; a missing or empty value makes getActualPathToLogFile ask
    // LogPropertyService instead.
    @Property(label = "Path to Dalverix log file", description = "Path to log file. If path is empty," +
            " then try to get file path from Sling Log configuration")
    private static final String PATH_TO_LOG_FILE = "path.to.log.file";

    @Reference
    private FileLoaderService fileLoaderService;
    @Reference
    private ZipConstructService zipConstructService;
    @Reference
    private LogPropertyService logPropertyService;
    @Reference
    private SubmissionToCsvConverter csvConverter;
    @Reference
    private SubmissionDao submissionDao;

    // Starts empty and is replaced in activate, possibly by null; both empty and null mean no
    // configured path.
    private String pathToLogFileFromSettings = "";

    @Activate
    protected void activate(Map<String, ?> context){
        pathToLogFileFromSettings = (String) context.get(PATH_TO_LOG_FILE);
    }

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {

        try {
            String pathToLogFile = this.getActualPathToLogFile();

            // parseBoolean is true only for a case-insensitive "true", so a missing or other value
            // shows the tail.
            boolean downloadZipped = Boolean.parseBoolean(request.getParameter("download"));

            if (downloadZipped) {
                sendFile(response, pathToLogFile);
            } else {
                getTail(response, request.getParameter("linesCount"), pathToLogFile);
            }
        } catch (DalverixException e) {
            response.reset(); // a failed zip has taken the output stream and its headers
            response.getWriter().println(e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    private void sendFile(SlingHttpServletResponse response, String pathToLogFile)
            throws IOException, DalverixIOException {
        // set headers for the response
        response.setHeader("Content-Disposition", "attachment; filename=\"" + getZipName() + "\"");
        response.setContentType(MediaType.ZIP.toString());

        // use zip service to send file to output; the submissions CSV is deleted once sent
        File submissionsFile = getSubmissionsFile();
        // getSubmissionsFile runs before this try, so if building the CSV fails there is no file
        // to delete and the exception goes on to doGet.
        try {
            // The zip gets the recent log files first and the CSV as the last entry; the returned
            // byte count sets Content-Length, cast to int.
            long bytesAdded = zipConstructService.appendOutputWithZip(response.getOutputStream(),
                    bunch(getLogFiles(pathToLogFile), submissionsFile));

            // add actual content length in headers
            response.setContentLength((int) bytesAdded);
        } finally {
            submissionsFile.delete();
        }
    }

    // Three logs, for example, give a four-element array with the CSV at index 3.
    private File[] bunch(File[] logs, File submissionsAsCsv) {
        File[] result = new File[logs.length + 1];
        System.arraycopy(logs, 0, result, 0, logs.length);
        result[result.length - 1] = submissionsAsCsv;
        return result;
    }

    private File[] getLogFiles(String pathToLogFile) {
        final Calendar from = Calendar.getInstance();
        // The cutoff is exactly six days before now, and a file counts only if it was modified
        // strictly after it.
        from.add(Calendar.DAY_OF_MONTH, -6);

        File logFile = new File(pathToLogFile);
        // Accepts each file in the log's directory whose name starts with the log's name, e.g.
        // dalverix.log and dalverix.log.1.
        File[] files = logFile.getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                Calendar current = Calendar.getInstance();
                current.setTimeInMillis(file.lastModified());
                return file.getName().startsWith(logFile.getName()) && current.after(from);
            }
        });

        // listFiles returns null when the directory can't be listed; an empty array keeps bunch
        // working, and the zip then holds only the CSV.
        return files == null ? new File[0] : files;
    }

    private File getSubmissionsFile() throws DalverixIOException {
        // Passing every State value fetches submissions in all states.
        List<Submission> allSubmissions = submissionDao.findByStates(Submission.State.values());
        return csvConverter.convert(allSubmissions, getSubmissionsFileName());
    }

    private String getActualPathToLogFile() throws DalverixException {
        LOGGER.trace("External access to dalverix.log");

        // A configured path wins over the repository lookup; only an empty or null setting
        // triggers getActualPathProperty.
        try {
            String pathProperty = StringUtils.isEmpty(pathToLogFileFromSettings)
                    ? logPropertyService.getActualPathProperty()
                    : pathToLogFileFromSettings;

            if (StringUtils.isEmpty(pathProperty)) {
                LOGGER.error("Path to dalverix log file was not found in LogManager config.");
                throw new DalverixException("Path to dalverix log file was not found in LogManager config.");
            }

            File file = new File(pathProperty);

            // A path that doesn't exist as given is taken as relative to crx-quickstart/, e.g.
            // logs/dalverix.log becomes crx-quickstart/logs/dalverix.log.
            if (file.exists()) {
                return pathProperty;
            } else {
                LOGGER.info("File does not exist for '{}', will try to find it " +
                        "in 'crx-quickstart/' folder.", pathProperty);
                return "crx-quickstart/" + pathProperty;
            }

        } catch (RepositoryException e) {
            // Repository failures are wrapped so that doGet reports them the same way as a missing
            // path.
            LOGGER.error("Exception on getting path to log.", e);
            throw new DalverixException("Exception on getting path to log.", e);
        }
    }

    private void getTail(SlingHttpServletResponse response, String linesCountParameter, String pathToLogFile) throws
            IOException, FileLoadException {
        // toInt gives 0 for a missing or non-numeric value, and FileLoaderService reads the whole
        // file for zero or less.
        int linesCount = NumberUtils.toInt(linesCountParameter);

        String tail = fileLoaderService.loadLastLines(new File(pathToLogFile), linesCount);

        response.getWriter().println(tail);
    }

    private String getZipName() {
        return "dalverix_" + getFormattedDate() + ".zip";
    }

    private String getSubmissionsFileName() {
        return "submissions_" + getFormattedDate() + ".csv";
    }

    private String getFormattedDate() {
        // A new SimpleDateFormat per call keeps that non-thread-safe class from being shared
        // across request threads; the pattern has no colons, so it fits in file names.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
    }

    protected void bindFileLoaderService(FileLoaderService fileLoaderService) {
        this.fileLoaderService = fileLoaderService;
    }

    // Each unbind clears its field only if it still holds the instance being removed, so a
    // replacement bound first is not lost.
    protected void unbindFileLoaderService(FileLoaderService fileLoaderService) {
        if (this.fileLoaderService == fileLoaderService) {
            this.fileLoaderService = null;
        }
    }

    protected void bindZipConstructService(ZipConstructService zipConstructService) {
        this.zipConstructService = zipConstructService;
    }

    protected void unbindZipConstructService(ZipConstructService zipConstructService) {
        if (this.zipConstructService == zipConstructService) {
            this.zipConstructService = null;
        }
    }

    protected void bindLogPropertyService(LogPropertyService logPropertyService) {
        this.logPropertyService = logPropertyService;
    }

    protected void unbindLogPropertyService(LogPropertyService logPropertyService) {
        if (this.logPropertyService == logPropertyService) {
            this.logPropertyService = null;
        }
    }

    protected void bindCsvConverter(SubmissionToCsvConverter csvConverter) {
        this.csvConverter = csvConverter;
    }

    protected void unbindCsvConverter(SubmissionToCsvConverter csvConverter) {
        if (this.csvConverter == csvConverter) {
            this.csvConverter = null;
        }
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(SubmissionDao submissionDao) {
        if (this.submissionDao == submissionDao) {
            this.submissionDao = null;
        }
    }


}
