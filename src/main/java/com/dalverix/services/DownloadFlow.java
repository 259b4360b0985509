package com.dalverix.services;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.dto.submission.Submission;

import javax.jcr.RepositoryException;

/**
 * Used to download translated String representation of components into the JCR.
 */
public interface DownloadFlow {

    /**
     * Downloads the translation into the given target path.
     *
     * @param submission Submission related to the file.
     * @param targetPath Path to write the translation to.
     * @param properties Translated properties
     * @return {@code true} if anything was modified, {@code false} otherwise; a failure throws.
     */
    boolean download(final Submission submission, final String targetPath, final Iterable<TranslatedProperty> properties)
            throws WCMException, RepositoryException;
}
