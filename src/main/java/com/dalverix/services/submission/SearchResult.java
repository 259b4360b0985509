/*
 * Holds one page of submissions and a separately supplied total, which does not have to equal the
 * list size. The list is copied into an ImmutableList, so later changes to the caller's list never
 * show here, and null elements are rejected.
 */
package com.dalverix.services.submission;

import com.google.common.collect.ImmutableList;
import com.dalverix.dto.submission.Submission;

import java.util.List;

public final class SearchResult {

	private final List<Submission> submissions;
	private final int total;

	public SearchResult(List<Submission> submissions, int total) {
		this.submissions = ImmutableList.copyOf(submissions);
		this.total = total;
	}

	public List<Submission> getSubmissions() {
		return submissions;
	}

	public int getTotal() {
		return total;
	}
}
