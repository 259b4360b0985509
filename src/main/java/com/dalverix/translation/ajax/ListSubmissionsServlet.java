/*
 * Serves a paged JSON list of translation submissions. doGet parses the request parameters into a
 * SearchRequest, and toQuery turns them into a QueryTemplate of IN, LIKE and equality conditions
 * plus offset, limit and sort. SubmissionDao runs that template. Each returned Submission is
 * wrapped in a SubmissionFullTrack and given a readable locale name and, when a site configuration
 * maps it, a target path. The result is written with Jackson as an object holding the records and
 * the search total, and the three services arrive through the bind and unbind methods.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.services.submission.QueryTemplate;
import com.dalverix.services.submission.SearchResult;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.CqLocaleService;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that retrieves all submissions and their translations state
 */
@SlingServlet(paths = "/services/dalverix/submission/fileStatus.json", methods = "GET")
public class ListSubmissionsServlet extends SlingAllMethodsServlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(ListSubmissionsServlet.class);

	@Reference
	private SubmissionDao submissionDao;

	@Reference
	private DalverixSiteConfigService dalverixSiteConfigService;

	@Reference
	private CqLocaleService cqLocaleService;

	@Override
	protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp)
			throws ServletException, IOException {
		// Parsing throws before any query runs when start or limit is missing or not a number
		// (NumberFormatException from Long.valueOf), or when a states value is not a
		// Submission.State name (IllegalArgumentException).
		SearchRequest searchRequest = new SearchRequest(req);
		SearchResult searchResult = submissionDao.findByQueryTemplate(toQuery(searchRequest));
		// The capacity matches the submissions returned, because exactly one track is added per
		// submission.
		List<SubmissionFullTrack> results = Lists.newArrayListWithCapacity(searchResult.getSubmissions().size());
		try {
			for(Submission submission : searchResult.getSubmissions()) {
				SubmissionFullTrack submissionFullTrack = new SubmissionFullTrack(submission);
				// A RepositoryException from any one submission aborts the whole listing rather
				// than skipping that entry.
				tryAddLocaleAndTargetPath(submission, submissionFullTrack);
				results.add(submissionFullTrack);
			}
		} catch (RepositoryException e) {
			// The searchRequest's toString supplies the parsed parameters for this log line.
			LOGGER.error("Failed to list submissions with parameters={}:", searchRequest, e);
			throw new ServletException(e);
		}

		// Encoding and content type are set before getWriter is called, because the servlet API
		// ignores a character encoding set after the writer exists.
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json");
		// Jackson serializes ResponseWrapper through its public getters as records and results.
		// Results is searchResult.getTotal(), not records.size(), so the two can differ: a page of
		// 20 records may come with results 137.
		new ObjectMapper().writeValue(resp.getWriter(), new ResponseWrapper(results, searchResult.getTotal()));
	}

	/**
	 * If the locale code is known, sets the full locale name and tries to map the target path. If
	 * it is unknown, falls back to the raw code. A missing config or a DalverixConfigException
	 * only logs and leaves the target path unset.
	 */
	private void tryAddLocaleAndTargetPath(Submission submission, SubmissionFullTrack submissionFullTrack) throws RepositoryException {
		// The lookup is keyed by the submission's raw target locale code.
		Optional<CqLocale> localeOptional = cqLocaleService.findByCode(submission.getTargetLocale());
		if(localeOptional.isPresent()) {
			CqLocale locale = localeOptional.get();
			submissionFullTrack.setTargetLocale(locale.getFullLocaleName());

			DalverixSiteConfig dalverixSiteConfig =
					dalverixSiteConfigService.findBySourcePath(submission.getSourcePath(), submission.getConfigType());
			if (dalverixSiteConfig != null) {
				try {
					// The mapping uses the CQ locale value from locale.getLocale(), not the full
					// locale name that was set for display.
					String targetPath = dalverixSiteConfig.mapToTargetPath(submission.getSourcePath(), locale.getLocale());
					submissionFullTrack.setTargetPath(targetPath);
				} catch (DalverixConfigException e) {
					LOGGER.warn("Target path not found for source path '{}' submission {}",
							submission.getSourcePath(), submission.getFileUri(), e);
				}
			} else {
				LOGGER.info("Configuration for submission {} not found, target path can't be retrieved",
						submission.getFileUri());
			}
		} else {
			LOGGER.info("CQ locale {} for submission {} not found, target path and locale can't be retrieved",
					submission.getTargetLocale(), submission.getFileUri());
			submissionFullTrack.setTargetLocale(submission.getTargetLocale());
		}
	}

	/**
	 * Builds a fresh template from the DAO and adds one condition per filter value. Empty state
	 * and locale arrays and a null or blank path, title or submitter add nothing, so a request
	 * carrying only start=0&limit=20 runs with no filters.
	 */
	private QueryTemplate toQuery(SearchRequest searchRequest) {
		QueryTemplate template = submissionDao.newQueryTemplate();
		for(Submission.State state : searchRequest.getStates()) {
			template.addInCondition("state", state.name());
		}
		for(String locale : searchRequest.getTargetLocales()) {
			template.addInCondition("target_locale", locale);
		}
		// Like submitter below, a whitespace-only path or title does not filter.
		if(StringUtils.isNotBlank(searchRequest.getPathField())) {
			template.addLikeCondition("sourcePath", searchRequest.getPathField());
		}
		if(StringUtils.isNotBlank(searchRequest.getTitleField())) {
			template.addLikeCondition("jcrTitle", searchRequest.getTitleField());
		}
		if(StringUtils.isNotBlank(searchRequest.getSubmitterName())) {
			// With mysubmissions=true the name is the current user's ID, so it is matched exactly.
			// A submitter typed into the filter is matched with LIKE instead.
			if(searchRequest.isOnlyMySubmissions()) {
				template.addEqualCondition("submitterId", searchRequest.getSubmitterName());
			} else {
				template.addLikeCondition("submitterId", searchRequest.getSubmitterName());
			}
		}

		// Offset, limit, sort field and direction are passed through as parsed; sort and dir are
		// null when those parameters are absent.
		template.setOffset(searchRequest.getOffset());
		template.setLimit(searchRequest.getLimit());
		template.setSortField(searchRequest.getSortField());
		template.setSortType(searchRequest.getSortDirection());
		return template;
	}

    protected void bindSubmissionDao(final SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    /**
     * Clears the field only when the departing instance is the bound one, so an unbind that
     * arrives after a replacement was bound leaves the new service in place.
     */
    protected void unbindSubmissionDao(final SubmissionDao dao) {
        if (submissionDao == dao) {
            submissionDao = null;
        }
    }

	protected void bindDalverixSiteConfigService(DalverixSiteConfigService dalverixSiteConfigService) {
		this.dalverixSiteConfigService = dalverixSiteConfigService;
	}

	protected void unbindDalverixSiteConfigService(DalverixSiteConfigService service) {
		if (dalverixSiteConfigService == service) {
			dalverixSiteConfigService = null;
		}
	}

	protected void bindCqLocaleService(CqLocaleService cqLocaleService) {
		this.cqLocaleService = cqLocaleService;
	}

	protected void unbindCqLocaleService(CqLocaleService service) {
		if (cqLocaleService == service) {
			cqLocaleService = null;
		}
	}

	/**
	 * Snapshot of the query parameters, read once in the constructor and only read afterwards.
	 */
	private static final class SearchRequest {

		private final long offset, limit;
		private final Submission.State[] states;
		private final String pathField, titleField, sortField, sortDirection;
		private final String[] targetLocales;
		private String submitterName;
		private boolean onlyMySubmissions;

		SearchRequest(final SlingHttpServletRequest request) {
			offset = Long.valueOf(request.getParameter("start"));
			limit = Long.valueOf(request.getParameter("limit"));
			// nullToEmpty turns an absent multi-value parameter into an empty array, so the loops
			// below and in toQuery need no null check.
			final String[] stateNames = ArrayUtils.nullToEmpty(request.getParameterValues("states"));
			states = new Submission.State[stateNames.length];
			for(int i = 0; i < stateNames.length; i++) {
				states[i] = Submission.State.valueOf(stateNames[i]);
			}
			targetLocales = ArrayUtils.nullToEmpty(request.getParameterValues("locale"));
			pathField = request.getParameter("pathField");
			titleField = request.getParameter("titleField");
			sortField = request.getParameter("sort");
			sortDirection = request.getParameter("dir");
			// parseBoolean yields true only for "true" in any letter case; an absent or other
			// value means false.
			onlyMySubmissions = Boolean.parseBoolean(request.getParameter("mysubmissions"));
			// When set, the submitter comes from the resolver's user ID and any submitter
			// parameter is ignored.
			if (onlyMySubmissions) {
				submitterName = request.getResourceResolver().getUserID();
			} else {
				submitterName = request.getParameter("submitter");
			}
		}

		long getOffset() {
			return offset;
		}

		long getLimit() {
			return limit;
		}

		/**
		 * Returns a copy, so callers cannot alter the parsed states.
		 */
		Submission.State[] getStates() {
			return states.clone();
		}

		String getPathField() {
			return pathField;
		}

		String getTitleField() {
			return titleField;
		}

		String getSortField() {
			return sortField;
		}

		String getSortDirection() {
			return sortDirection;
		}

		String[] getTargetLocales() {
			return targetLocales;
		}

		String getSubmitterName() {
			return submitterName;
		}

		boolean isOnlyMySubmissions() {
			return onlyMySubmissions;
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this)
					.add("offset", offset)
					.add("limit", limit)
					.add("states", states)
					.add("pathField", pathField)
					.add("titleField", titleField)
					.add("sortField", sortField)
					.add("sortDirection", sortDirection)
					.add("locales", targetLocales)
					.add("submitterName", submitterName)
					.toString();
		}
	}

	/**
	 * Shape of the JSON body; Jackson takes the field names from the public getters.
	 */
	private static final class ResponseWrapper {
		private final Collection<SubmissionFullTrack> records;
		private final int results;

		ResponseWrapper(final Collection<SubmissionFullTrack> records,
						final int results) {
			this.records = records;
			this.results = results;
		}

		public Collection<SubmissionFullTrack> getRecords() {
			return records;
		}

		public int getResults() {
			return results;
		}
	}
}
