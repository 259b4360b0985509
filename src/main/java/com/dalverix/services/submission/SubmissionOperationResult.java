/*
 * Outcome of a Submission save or remove. success() marks it saved with no exception, and fail(e)
 * marks it unsaved and carries the RepositoryException. Because the constructor is private, these
 * two factories are the only way to create one.
 */
package com.dalverix.services.submission;

import javax.jcr.RepositoryException;

public final class SubmissionOperationResult {

	private final boolean saved;
	private final RepositoryException exception;

	private SubmissionOperationResult(boolean saved, RepositoryException exception) {
		this.saved = saved;
		this.exception = exception;
	}

	public static SubmissionOperationResult fail(RepositoryException e) {
		return new SubmissionOperationResult(false, e);
	}

	public static SubmissionOperationResult success() {
		return new SubmissionOperationResult(true, null);
	}

	public boolean isSaved() {
		return saved;
	}

	public RepositoryException getException() {
		return exception;
	}
}
