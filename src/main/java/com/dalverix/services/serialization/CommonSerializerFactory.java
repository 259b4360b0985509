package com.dalverix.services.serialization;

import com.dalverix.dto.submission.Submission;
import com.google.common.base.Preconditions;

/**
 * Holds the submission of a serializer factory and the path resolver that makes property paths
 * relative to the submission's source path.
 */
abstract class CommonSerializerFactory {

    private final Submission submission;

    CommonSerializerFactory(Submission submission) {
        this.submission = submission;
    }

    protected Submission getSubmission() {
        return submission;
    }

    /**
     * With source path "/content/site/en/page", "/content/site/en/page/jcr:content/par/text/text"
     * gives "jcr:content/par/text/text".
     */
    protected RelativePathResolver getRelativePathResolver() {
        final String sourcePath = submission.getSourcePath();
        Preconditions.checkNotNull(sourcePath, "Source path of submission can't be null");
        return new RelativePathResolver() {
            @Override
            public String resolveRelativePath(String absolutePath) {
                Preconditions.checkNotNull(absolutePath, "Absolute path of node property can't be null");
                Preconditions.checkState(absolutePath.startsWith(sourcePath + "/"),
                        "Absolute path of node property should start with source path");
                return absolutePath.substring(sourcePath.length() + 1);
            }
        };
    }
}
