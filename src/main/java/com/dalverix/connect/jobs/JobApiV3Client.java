/*
 * Implements the jobs client over the v3 translation jobs API, scoping every request to one
 * project id fixed at construction. Each write or lookup builds a command object, calls the API
 * and turns RestApiRuntimeException into DalverixException. That exception's message joins the
 * server's errors as key:message pairs. addLocaleToJob and asyncProcessesCompleted let the runtime
 * exception through unchanged. Responses are mapped to Job objects, and a loaded job's source
 * files are resolved to known submissions through the SubmissionDao.
 */
package com.dalverix.connect.jobs;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.dalverix.api.external.client.exception.RestApiRuntimeException;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.sdk.jobs.v3.TranslationJobApi;
import com.dalverix.sdk.jobs.v3.pto.AddLocaleCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.PagingCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.SortCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.SourceFilePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobAddFileCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobAuthorizeCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobCreateCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobCreateResponsePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobGetResponsePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobListCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobListItemPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobUidsCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobUpdateCommandPTO;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.web.api.v2.ListResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Jobs API client backed by the v3 translation jobs API.
 *
 */
class JobApiV3Client implements JobApiClient {
	private final TranslationJobApi jobApi;
	/**
	 * Used only by mapToSubmission to turn source file URIs into stored submissions.
	 */
	private final SubmissionDao submissionDao;
	private final String projectId;

	/**
	 * requireNonNull makes a missing API, DAO or project id fail here with NullPointerException
	 * rather than on the first request.
	 */
	JobApiV3Client (TranslationJobApi jobApi, SubmissionDao submissionDao, String projectId) {
		this.jobApi = Objects.requireNonNull(jobApi);
		this.projectId = Objects.requireNonNull(projectId);
		this.submissionDao = Objects.requireNonNull(submissionDao);
	}

	@Override
	public String createJob (String name, Collection<String> localeIds, String description, Date dueDate) throws DalverixException {
		TranslationJobCreateCommandPTO jobCreateCommand = new TranslationJobCreateCommandPTO();
		jobCreateCommand.setJobName(name);
		jobCreateCommand.setDescription(description);
		// Copies localeIds into a new list, so later changes to the caller's collection don't
		// reach the command; a null collection fails here.
		jobCreateCommand.setTargetLocaleIds(Lists.newArrayList(localeIds));
		jobCreateCommand.setDueDate(toGmtString(dueDate));
		try {
			TranslationJobCreateResponsePTO response = jobApi.createTranslationJob(projectId, jobCreateCommand);
			return response.getTranslationJobUid();
		} catch (RestApiRuntimeException e) {
			// Example: a single error with key K and message M ends the message with ": K:M";
			// several errors are separated by a comma and a space.
			throw new DalverixException(String.format("Failed to create job for project %s: %s", projectId, Joiner.on(", ").join(mapErrorsToStrings(e.getErrors()))), e);
		}
	}

	@Override
	public void updateJob (String translationJobUid, String jobName, String description, Date dueDate) throws DalverixException {
		TranslationJobUpdateCommandPTO translationJobUpdateCommand = new TranslationJobUpdateCommandPTO();
		translationJobUpdateCommand.setJobName(jobName);
		translationJobUpdateCommand.setDescription(description);
		translationJobUpdateCommand.setDueDate(toGmtString(dueDate));
		try {
			jobApi.updateTranslationJob(projectId, translationJobUid, translationJobUpdateCommand);
		} catch (RestApiRuntimeException e) {
			throw new DalverixException(String.format("Failed to update job %s for project %s: %s", translationJobUid, projectId, Joiner.on(", ").join(mapErrorsToStrings(e.getErrors()))), e);
		}
	}


	@Override
	public void addLocaleToJob (String translationJobUid, String localeId) {
		// A RestApiRuntimeException is not converted here, so callers get the raw runtime
		// exception with its error list.
		jobApi.addLocaleToTranslationJob(projectId, translationJobUid, localeId, new AddLocaleCommandPTO(false));
	}

	/**
	 * Formats in GMT with a literal Z suffix, e.g. the epoch instant becomes 1970-01-01T00:00:00Z.
	 * A null date returns null, so an optional due date is sent unset. A new SimpleDateFormat per
	 * call keeps formatter state from being shared between threads.
	 */
	private static String toGmtString (Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(date);
	}

	@Override
	public void addFileToJob (String jobUid, String fileUri, String localeId) throws DalverixException {
		TranslationJobAddFileCommandPTO jobFileCommand = new TranslationJobAddFileCommandPTO();
		jobFileCommand.setFileUri(fileUri);
		// Sends a single-element locale list, so each call covers only the one locale given.
		jobFileCommand.setTargetLocaleIds(ImmutableList.of(localeId));
		try {
			jobApi.addFileToTranslationJob(projectId, jobUid, jobFileCommand);
		} catch (RestApiRuntimeException e) {
			throw new DalverixException(String.format("Failed to add file %s to job %s for project %s: %s", fileUri, jobUid, projectId, Joiner.on(", ").join(mapErrorsToStrings(e.getErrors()))), e);
		}
	}

	@Override
	public void authorizeJob (String jobUid) throws DalverixException {
		TranslationJobAuthorizeCommandPTO authorizeCommand = new TranslationJobAuthorizeCommandPTO();
		// No per-locale workflows are supplied with the authorization, only an empty list.
		authorizeCommand.setLocaleWorkflows(Collections.emptyList());
		try {
			jobApi.authorizeTranslationJob(projectId, jobUid, authorizeCommand);
		} catch (RestApiRuntimeException e) {
			throw new DalverixException(String.format("Failed to authorize job %s for project %s: %s", jobUid, projectId, Joiner.on(", ").join(mapErrorsToStrings(e.getErrors()))), e);
		}
	}

	@Override
	public Job loadJob (String jobUid) throws DalverixException {
		try {
			TranslationJobGetResponsePTO translationJobResponse = jobApi.getTranslationJob(projectId, jobUid);
			Job job = new Job();
			job.setUid(translationJobResponse.getTranslationJobUid());
			job.setName(translationJobResponse.getJobName());
			job.setTargetLocaleIds(translationJobResponse.getTargetLocaleIds());
			job.setDueDate(translationJobResponse.getDueDate());
			job.setDescription(translationJobResponse.getDescription());
			// Resolves the job's source files to stored submissions, issuing one DAO lookup per
			// source file.
			job.setContent(mapToSubmission (translationJobResponse));
			// valueOf throws IllegalArgumentException for a status name missing from Job.State, or
			// NullPointerException for null. Neither is wrapped as DalverixException.
			job.setState(Job.State.valueOf(translationJobResponse.getJobStatus()));
			return job;
		} catch (RestApiRuntimeException e) {
			throw new DalverixException(String.format("Failed to load job %s for project %s: %s", jobUid, projectId, Joiner.on(", ").join(mapErrorsToStrings(e.getErrors()))), e);
		}
	}

	private Collection<Submission> mapToSubmission (TranslationJobGetResponsePTO translationJobResponse) {
		List<SourceFilePTO> sourceFiles = translationJobResponse.getSourceFiles();
		// Collections2.transform returns a lazy view; the lookups actually run when the view is
		// copied into the linked list below, once per source file.
		Collection<Submission> transformedUris = Collections2.transform(sourceFiles, new Function<SourceFilePTO, Submission>() {
			@Override
			public Submission apply (final SourceFilePTO input) {
				List<Submission> byFileUri = submissionDao.findByFileUri(input.getUri());
				// Takes the first submission found for the URI, or null when there is none;
				// further matches are ignored.
				return Iterables.getFirst(byFileUri, null);
			}
		});
		// source files without a known submission are dropped
		List<Submission> result = Lists.newLinkedList(transformedUris);
		// Example: three source files where one URI has no submission yield two entries; two files
		// that map to the same submission keep it twice.
		Iterables.removeIf(result, Predicates.isNull());
		return result;
	}

	@Override
	public List<Job> listJobsByState(Collection<Job.State> states) throws DalverixException {
		TranslationJobListCommandPTO listCommand = new TranslationJobListCommandPTO();
		listCommand.setTranslationJobStatus(Lists.newArrayList(mapToName(states)));
		try {
    		// Offset 0 with limit Integer.MAX_VALUE asks for all matching jobs in one page, while
    		// listJobsByName sends a paging command with nothing set.
    		PagingCommandPTO pagingCommand = new PagingCommandPTO();
    		pagingCommand.setOffset(0);
    		pagingCommand.setLimit(Integer.MAX_VALUE);
			ListResponse<TranslationJobListItemPTO> listResponse = jobApi.listTranslationJobs(projectId, listCommand, pagingCommand, new SortCommandPTO());
			// toJob fills only uid, name, locales, due date and state; loadJob is the path that
			// also sets description and content.
			return FluentIterable.from(listResponse.getItems()).transform(toJob()).toList();
		} catch (RestApiRuntimeException e) {
			throw new DalverixException(String.format("Failed to list jobs for project %s: %s", projectId, Joiner.on(", ").join(mapErrorsToStrings(e.getErrors()))), e);
		}
	}

	/**
	 * Sends each state as its enum constant name, the same form that Job.State.valueOf parses back
	 * when responses are mapped.
	 */
	private Collection<String> mapToName(Collection<Job.State> states) {
		List<String> result = new ArrayList<String>();
		for(Job.State state: states){
			result.add(state.name());
		}
		return result;
	}

	@Override
	public List<Job> listJobsByName (String jobName) throws DalverixException {
		TranslationJobListCommandPTO listCommand = new TranslationJobListCommandPTO();
		listCommand.setJobName(jobName);
		try {
			ListResponse<TranslationJobListItemPTO> listResponse = jobApi.listTranslationJobs(projectId, listCommand, new PagingCommandPTO(), new SortCommandPTO());
			return FluentIterable.from(listResponse.getItems()).transform(toJob()).toList();
		} catch (RestApiRuntimeException e) {
			throw new DalverixException(String.format("Failed to list jobs for project %s: %s", projectId, Joiner.on(", ").join(mapErrorsToStrings(e.getErrors()))), e);
		}
	}

	private List<String> mapErrorsToStrings (List<com.dalverix.web.api.v2.Error> errors) {
		return FluentIterable.from(errors).transform(new Function<com.dalverix.web.api.v2.Error, String>() {
			@Override
			public String apply (com.dalverix.web.api.v2.Error input) {
				// Formats each error as key, colon and message with no space, e.g. key K and
				// message M give K:M.
				return input.getKey() + ":" + input.getMessage();
			}
		}).toList();
	}

	@Override
	public boolean asyncProcessesCompleted (String jobUid) {
		TranslationJobUidsCommandPTO commandPTO = new TranslationJobUidsCommandPTO();
		commandPTO.setTranslationJobUids(ImmutableList.of(jobUid));
		// True only when the API reports zero async processes for this single job; a
		// RestApiRuntimeException is not wrapped.
		return jobApi.getAsyncProcesses(projectId, commandPTO).getTotalCount() == 0;
	}

	private static Function<TranslationJobListItemPTO, Job> toJob () {
		return new Function<TranslationJobListItemPTO, Job>() {
					@Override
					public Job apply (TranslationJobListItemPTO item) {
						Job job = new Job();
						job.setUid(item.getTranslationJobUid());
						job.setName(item.getJobName());
						job.setTargetLocaleIds(item.getTargetLocaleIds());
						job.setDueDate(item.getDueDate());
						// An unrecognised status makes valueOf throw while toList runs, failing
						// the whole list call rather than skipping that item.
						job.setState(Job.State.valueOf(item.getJobStatus()));
						return job;
					}
				};
	}


}
