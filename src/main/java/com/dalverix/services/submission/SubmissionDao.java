package com.dalverix.services.submission;

import com.google.common.base.Optional;
import com.dalverix.dto.submission.Submission;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.List;

/**
 * Does persistent storage of Submission entities
 */
public interface SubmissionDao {

	/**
	 * Get existing Submission instance from JCR repository or creates new
	 */
	Submission getExistingOrCreateNew(DalverixSiteConfigType configType, String sourcePath, String targetLocale);

	/**
	 * Finds in current JCR repository Submission nodes with specified fileUri.
	 */
	List<Submission> findByFileUri(String fileUri);

	/**
	 * Looks for exact Submission node by a composite searching key
	 */
	Optional<Submission> findByFileUriAndTargetLocale(String fileUri, String targetLocale);

	/**
	 * Finds in current JCR repository Submission nodes with specified sourcePath.
	 */
	List<Submission> findBySourcePath(String sourcePath);

	/**
	 * Looks for exact Submission node by a composite searching key
	 */
	Optional<Submission> findBySourcePathAndTargetLocale(String sourcePath, String targetLocale);

	/**
	 * Looks for exact Submission node by a node's path
	 */
	Optional<Submission> findByNodePath(String nodePath);

	/**
	 * Looks for nodes that have specified states
	 * @param states to check
	 */
	List<Submission> findByStates(Submission.State... states);

	/**
	 * @return new QueryTemplate instance with default Submission nodes sql2 query statement
	 */
	QueryTemplate newQueryTemplate();

	/**
	 * Gets nodes by passed custom query template
	 */
	SearchResult findByQueryTemplate(QueryTemplate queryTemplate);

	/**
	 * Saves node to persistent repository
	 */
	SubmissionOperationResult save(Submission resource);

	/**
	 * Removes node by a composite searching key
	 */
	SubmissionOperationResult removeByFileUriAndTargetLocale(String fileUri, String targetLocale);
}
