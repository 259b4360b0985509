package com.dalverix.connect.jobs;

import com.dalverix.exception.DalverixException;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Common Jobs API client.
 *
 */
public interface JobApiClient {

	/**
	 * Create a Dalverix Job.
	 *
	 * @param name name of the job to create
	 * @param localeIds localeIds of the job to create
	 * @param description description of the job to create
	 * @param dueDate due date of the job to create, may be null
	 * @return uid of the newly-created job
	 * @throws com.dalverix.exception.DalverixException - Thrown if the job could not be created.
	 */
	String createJob (String name, Collection<String> localeIds, String description, Date dueDate) throws DalverixException;

	/**
	 * dueDate may be null; the v3 client then sends no due date.
	 */
	void updateJob (String jobId, String jobName, String description, Date dueDate) throws DalverixException;

	/**
	 * Declares no DalverixException, unlike most methods here.
	 */
	void addLocaleToJob (String jobUid, String localeId);

	void addFileToJob (String jobUid, String fileUri, String localeId) throws DalverixException;

	void authorizeJob (String jobUid) throws DalverixException;

	Job loadJob (String jobUid) throws DalverixException;

	public List<Job> listJobsByState(Collection<Job.State> states) throws DalverixException;

	List<Job> listJobsByName (String jobName) throws DalverixException;

	/**
	 * True once the job has no asynchronous processes left.
	 */
	boolean asyncProcessesCompleted(String jobUid);
}
