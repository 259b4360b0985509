package com.dalverix.connect.jobs;

import com.dalverix.dto.submission.Submission;

import java.util.Collection;

/**
 * A translation job as the Jobs API reports it. Written to clients as JSON by Gson, so the fields
 * are the JSON properties.
 */
public class Job {

	/**
	 * Constant names equal the Jobs API job-status strings (valueOf on the status, name() as filter).
	 */
	public enum State {
		AWAITING_AUTHORIZATION,
		IN_PROGRESS,
		COMPLETED,
		CANCELLED,
		CLOSED
	}

	private String uid;
	private String name;
	private Collection<String> targetLocaleIds;
	private String dueDate;
	private String description;
	private Collection<Submission> content;
	private State state;

	public void setUid (String uid) {
		this.uid = uid;
	}

	public String getName () {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}

	public Collection<String> getTargetLocaleIds () {
		return targetLocaleIds;
	}

	public void setTargetLocaleIds (Collection<String> targetLocaleIds) {
		this.targetLocaleIds = targetLocaleIds;
	}

	public void setDueDate (String dueDate) {
		this.dueDate = dueDate;
	}

	public void setDescription (String description) {
		this.description = description;
	}

	public void setContent (Collection<Submission> content) {
		this.content = content;
	}

	public void setState (State state) {
		this.state = state;
	}
}
