/*
 * Writes a list of submissions to a UTF-8 CSV file in a csv folder under the JVM temp directory
 * and returns that file. convert creates the file, writes one header row, then one row per
 * submission, and every row has the same sixteen columns in the same order. The q helpers quote
 * each field and add a comma after it, or CRLF after the last column. Any IOException, including
 * one raised while creating the file, is wrapped in a DalverixIOException.
 */
package com.dalverix.log.io.csv;

import com.dalverix.dto.submission.Submission;
import com.dalverix.log.io.DalverixIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(SubmissionToCsvConverter.class)
public class SubmissionToCsvConverter {

    /**
     * Every output file is placed here, so a temp directory of /tmp and a name of subs.csv give
     * /tmp/csv/subs.csv.
     */
    private final String rootDirectory = System.getProperty("java.io.tmpdir") + "/csv";

    static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public File convert(List<Submission> submissionList, String fileName)
            throws DalverixIOException {
        try {
            File submissionsFile = createFile(fileName);
            // try-with-resources closes the writer before the file is returned, which flushes
            // buffered characters to disk. The charset is fixed to UTF-8 rather than the platform
            // default.
            try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(submissionsFile), Charset.forName("UTF-8"))) {

                writeHeader(fileWriter);
                // An empty list produces a file that holds only the header row.
                for (Submission submission : submissionList) {
                    writeSubmission(submission, fileWriter);
                }
            }
            return submissionsFile;
        } catch (IOException e) {
            throw new DalverixIOException("Failed to construct CSV file for submissions", e);
        }
    }

    private File createFile(String fileName) throws IOException {
        // fileName is joined as given, so a name that contains separators places the file in
        // subfolders of rootDirectory.
        File file = new File(rootDirectory + File.separator + fileName);
        // Creates the csv folder and any subfolders on first use, and does nothing if they already
        // exist.
        file.getParentFile().mkdirs();
        // An existing file is left in place here, but FileOutputStream later opens it without
        // append, so its old content is replaced.
        file.createNewFile();
        return file;
    }

    private void writeSubmission(Submission submission, Writer fileWriter) throws IOException {
        // Columns must stay in the same order as writeHeader. state, configType, progress and
        // wordCount are dereferenced, so a null in any of them throws NullPointerException, while
        // other null strings are written as empty fields.
        fileWriter.append(q(submission.getJcrTitle()))
                .append(q(submission.getSourcePath()))
                .append(q(submission.getSubmitterId()))
                .append(q(submission.getState().name()))
                .append(q(submission.getFileUri()))
                .append(q(submission.getConfigType().name()))
                .append(q(submission.getProgress().toString()))
                .append(q(submission.getWordCount().toString()))
                .append(q(submission.getOriginalLocale()))
                .append(q(submission.getTargetLocale()))
                .append(q(submission.getSubmitted().orNull()))
                .append(q(submission.getApplied().orNull()))
                .append(q(submission.getCreated().orNull()))
                .append(q(submission.getUpdated().orNull()))
                .append(q(submission.getRevision()))
                .append(q(submission.getNodePath(), "\r\n"));
    }

    private void writeHeader(Writer writer) throws IOException {
        // The sixteen names must match writeSubmission one for one, and only the final name ends
        // the row with CRLF.
        writer.append(q("jcrTitle"))
                .append(q("sourcePath"))
                .append(q("submitterId"))
                .append(q("state"))
                .append(q("fileUri"))
                .append(q("configType"))
                .append(q("progress"))
                .append(q("word_count"))
                .append(q("original_locale"))
                .append(q("target_locale"))
                .append(q("submitted"))
                .append(q("applied"))
                .append(q("created"))
                .append(q("updated"))
                .append(q("revision"))
                .append(q("nodePath", "\r\n"));
    }

    private String q(String toQuote) {
        return q(toQuote, ",");
    }

    private String q(Date dateOrNull) {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // formats in the JVM default time zone with a 24-hour clock. A null date becomes an empty
        // quoted field, so the column count stays at sixteen.
        return dateOrNull != null ? q(new SimpleDateFormat(DATE_TIME_PATTERN).format(dateOrNull)) : q("");
    }

    private String q(String toQuote, String thenAppend) {
        // thenAppend is the field separator: a comma for every column except the last, which gets
        // CRLF.
        return quoted(toQuote) + thenAppend;
    }

    /**
     * A value of He said "hi" becomes "He said ""hi""" with the outer quotes, so commas and line
     * breaks inside a value stay within one field.
     */
    private String quoted(String toQuote) {
        // embedded quotes are doubled so the value stays a single CSV field; no value is ""
        return "\"" + (toQuote == null ? "" : toQuote).replace("\"", "\"\"") + "\"";
    }
}
