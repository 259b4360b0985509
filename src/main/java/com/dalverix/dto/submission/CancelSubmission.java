/*
 * Request to cancel the submission of one file in one locale, identified by file URI, source path
 * and locale. It can be filled through the no-argument constructor and setters or built in one
 * call through the factory. Equality covers all three fields. The inner key type narrows identity
 * to file URI and source path, so requests that differ only in locale share one key.
 */
package com.dalverix.dto.submission;

import com.google.common.base.Objects;

public class CancelSubmission {

    private String fileUri;
    private String sourcePath;
    private String locale;

    /**
     * Leaves every field null until the setters are called.
     */
    public CancelSubmission() {
    }

    private CancelSubmission(final String fileUri, final String sourcePath, final String locale) {
        this.fileUri = fileUri;
        this.sourcePath = sourcePath;
        this.locale = locale;
    }

    public static CancelSubmission createCancelSubmission(final String fileUri, final String sourcePath, final String locale) {
        return new CancelSubmission(fileUri, sourcePath, locale);
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(final String fileUri) {
        this.fileUri = fileUri;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(final String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a CancelSubmission. Null
     * fields compare equal to each other.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CancelSubmission that = (CancelSubmission) o;

        return Objects.equal(fileUri, that.getFileUri()) &&
                Objects.equal(sourcePath, that.getSourcePath()) &&
                Objects.equal(locale, that.getLocale());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileUri, sourcePath, locale);
    }

    /**
     * Non-static inner class with no state of its own: it reads the enclosing request's fields
     * live. A later setFileUri or setSourcePath on the request therefore changes the key's
     * equality and hash.
     */
    public class SubmissionKey {
        private SubmissionKey() {
        }

        public String getFileUri() {
            return fileUri;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SubmissionKey submissionKey = (SubmissionKey) o;
            return Objects.equal(fileUri, submissionKey.getFileUri()) && Objects.equal(sourcePath, submissionKey.getSourcePath());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(fileUri, sourcePath);
        }
    }

    /**
     * Creates a new key object on each call; every key is bound to this request instance.
     */
    public SubmissionKey getKey() {
        return new SubmissionKey();
    }

}
