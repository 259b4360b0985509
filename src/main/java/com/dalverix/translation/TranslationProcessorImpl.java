/*
 * Turns a request to translate repository paths into a translation job, returning the job uid at
 * once and doing the rest on a background thread. The site config comes from the first path. The
 * job uid is obtained synchronously, and the remaining work is queued on a single-thread executor.
 * The queued task logs into the repository as a service, resolves the paths to nodes and keeps
 * only requested locales that the config also targets. It then saves submissions per node through
 * a handler picked for that node, stamps the submitter, and uploads the submissions to the job.
 * The bind/unbind methods set the referenced services.
 */
package com.dalverix.translation;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.rest.ServletUtils;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.job.JobTranslationProcessor;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.utils.SubmissionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dalverix.translation.TranslationSettings.RevisionStrategy.NEW;
import static com.dalverix.translation.TranslationSettings.RevisionStrategy.PUBLISHED;
import static java.lang.String.format;
import static org.apache.commons.collections.CollectionUtils.isEmpty;

@Service(TranslationProcessor.class)
@Component
public class TranslationProcessorImpl implements TranslationProcessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			TranslationProcessorImpl.class);
	@Reference
	private SlingRepository repository;
	@Reference
	private TranslationHandlersFactory handlersFactory;
	@Reference
	private SubmissionDao submissionDao;
	@Reference
	private JobTranslationProcessor jobTranslationProcessor;
	@Reference
	private ServletUtils servletUtils;

	/**
	 * One worker thread runs queued send tasks strictly one after another in submission order, so
	 * two requests never save submissions concurrently.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * Queued send requests still run; the worker thread ends after them.
	 */
	@Deactivate
	protected void deactivate() {
		executorService.shutdown();
	}

	@Override
	public TranslationInfo sendForTranslation(final TranslationParameters parameters)
			throws DalverixException {
		final Collection<String> paths = parameters.getPaths();
		LOGGER.info("Sending following paths for translation for aemLocales=[{}]. Translation parameters: " +
				"authorize={}, jobName=\"{}\", translationJobUid={}\n{}",
				Joiner.on(",").join(parameters.getTargetLocales()),
				parameters.isAuthorize(), parameters.getJobName().or(""),
				parameters.getTranslationJobUid().or(""), Joiner.on(",\n").join(paths));

		// Only the first path picks the site config, and every other path in the request is
		// processed with that same config. An empty path collection makes Iterables.get throw
		// IndexOutOfBoundsException before any job is obtained.
		final DalverixSiteConfig config = servletUtils.getSiteConfigByPath(Iterables.get(paths, 0));

		// Obtained before queuing so the caller can be given the uid immediately. If this throws,
		// the exception reaches the caller and nothing is queued.
		final String jobUid = jobTranslationProcessor.obtainJobUid(parameters, config);

		LOGGER.debug("Using job with jobUid={}", jobUid);

		// Only DalverixException is logged here. Anything else thrown by the task stays in the
		// Future, which nobody reads.
		executorService.submit(new Runnable() {
			public void run() {
				try {
					LOGGER.debug("Asynchronous jobUid={} updating process is being started", jobUid);
					postJobCreationProcessing(parameters, paths, config, jobUid);
				} catch (DalverixException e) {
					LOGGER.error("Got error during sending for translation:\n{}", Joiner.on(",\n").join(paths), e);
				}
			}
		});

		// Returned before the background task finishes, so it reports only the job uid, not
		// whether saving or uploading succeeded.
		return new TranslationInfo(jobUid);
	}

	private void postJobCreationProcessing(TranslationParameters parameters,
										   Collection<String> paths,
										   DalverixSiteConfig config,
										   String jobUid)
			throws DalverixException {
		Session session = null;
		try {
			// Service login with a null subservice name and a null workspace, which JCR treats as
			// the default workspace; the finally block below logs this session out on every exit
			// path.
			session = repository.loginService(null, null);
			// A path with no node throws a RepositoryException. Nothing is sent for any path then,
			// and the error is rethrown as a DalverixException.
			Collection<Node> payloadNodes = mapToNodes(session, paths);
            // Keeps the config's target order and drops any requested locale the config does not
            // target. Example: config targets de, fr, ja and the request asks fr, de, es; the list
            // becomes [de, fr] and es is ignored.
            List<String> cqLocaleCodes = FluentIterable.from(config.getBaseTargetInfoList())
                    .transform(targetInfoToLanguageCode())
                    .filter(Predicates.in(parameters.getTargetLocales())).toList();
            TranslationSettings settings = new TranslationSettings(cqLocaleCodes);
			settings.setBulk(parameters.isBulk());
			// A null flag leaves the settings at RevisionStrategy.DEFAULT; true selects PUBLISHED
			// and false selects NEW.
			if (parameters.getUsePublishedRevision() != null) {
				settings.setRevisionStrategy(parameters.getUsePublishedRevision() ? PUBLISHED : NEW);
			}

			LOGGER.debug("Sending paths for translation to {}:\n{}", settings.getTargetCqLocaleCodes(), Joiner.on(",\n").join(paths));
			SavedSubmissionsFailedPaths savedSubmissionsFailedPaths = sendNodesForTranslation(payloadNodes, parameters.getExcludedPaths(), settings, config);

			// Runs after all saving and before upload, so every submission handed to upload
			// carries the requesting user's name.
			for (Submission submission : savedSubmissionsFailedPaths.successfulSubmissions()) {
				submission.setSubmitterId(parameters.getUserName());
			}
			postSavingProcessing(savedSubmissionsFailedPaths, jobUid, parameters.isAuthorize(), config);
		} catch (RepositoryException e) {
			throw new DalverixException(e);
		} finally {
			if (session != null) {
				session.logout();
			}
		}
	}

	private void postSavingProcessing(SavedSubmissionsFailedPaths savedSubmissionsFailedPaths,
									  String jobUid,
									  boolean authorize,
									  DalverixSiteConfig config)
			throws DalverixException {
		// Successful submissions are uploaded even when some paths failed, but authorization is
		// requested only when nothing failed. Example: authorize=true with one failed path uploads
		// with authorize=false, then throws naming that path. The upload happens before the throw,
		// so the saved work is still sent.
		Collection<String> failed = savedSubmissionsFailedPaths.getFailedPaths();
		Collection<Submission> success = savedSubmissionsFailedPaths.successfulSubmissions();
		LOGGER.info("Saved submissions with fileUri:\n{}", Joiner.on(",\n").join(
				SubmissionUtils.mapSubmissionToFileUri(success)));
		jobTranslationProcessor.uploadSubmissions(success, jobUid, authorize && isEmpty(failed), config);
		if (!isEmpty(failed)) {
			LOGGER.warn("Failed to save nodes for paths:\n{}", Joiner.on(",\n").join(failed));
			throw new DalverixException(format("Failed to save nodes for paths %s",
					Joiner.on(", ").join(failed)));
		}
	}

	/**
	 * Maps paths to nodes.
	 *
	 * @throws RepositoryException
	 */
	private Collection<Node> mapToNodes(Session session, Collection<String> paths) throws RepositoryException {
		// Keeps the input order; the first path without a node throws and ends the loop.
		Collection<Node> nodes = new ArrayList<Node>();
		for (String path : paths) {
			Node node = session.getNode(path);
			nodes.add(node);
		}
		return nodes;
	}

	private static Function<TargetInfo, String> targetInfoToLanguageCode() {
		return new Function<TargetInfo, String>() {
			@Override
			public String apply(TargetInfo input) {
				// The locale string compared against the requested target locales in
				// postJobCreationProcessing.
				return input.getCqLocale().getLocale();
			}
		};
	}

	/**
	 * Saves submissions for the payload nodes and collects the paths that failed.
	 *
	 * @throws RepositoryException
	 */
	private SavedSubmissionsFailedPaths sendNodesForTranslation(Collection<Node> sources,
																Collection<String> excludedPaths,
																TranslationSettings settings,
																DalverixSiteConfig siteConfig)
			throws RepositoryException {
		// Each source node is handled independently, so one failing node does not stop the others;
		// its path is recorded as failed instead.
		SavedSubmissionsFailedPaths savedSubmissionsFailedPaths = new SavedSubmissionsFailedPaths();
		for (Node node : sources) {
			savedSubmissionsFailedPaths.add(sendNodeForTranslation(node, excludedPaths, settings, siteConfig));
		}
		return savedSubmissionsFailedPaths;
	}

	private SavedSubmissionsFailedPath sendNodeForTranslation(Node source,
															  Collection<String> excludedPaths,
															  TranslationSettings settings,
															  DalverixSiteConfig siteConfig) throws RepositoryException {
		try {
			// The handler is chosen per source node, so one request may mix node kinds that are
			// processed by different handlers.
			TranslationHandler translationHandler = handlersFactory.getHandlerFor(source, siteConfig);
			Collection<Node> nodes = getNodes(source, settings.isBulk(), excludedPaths, translationHandler);
			Collection<Submission> submissions = new ArrayList<>();
			for (Node node : nodes) {
				// Every node is saved once for all target locales in settings, and one node can
				// yield several submissions.
				submissions.addAll(translationHandler.copyAndSave(node, siteConfig, settings));
			}

			// Exactly one side of the pair is set: a submission list (possibly empty) here, or the
			// failed path below.
			return new SavedSubmissionsFailedPath(submissions, null);
		} catch (RepositoryException | DalverixException e) {
			LOGGER.error("Sending node to translation failed for path=\"{}\"", source.getPath(), e);
		}
		// getPath itself can throw RepositoryException, which then leaves the method uncaught.
		return new SavedSubmissionsFailedPath(null, source.getPath());
	}

	private Collection<Node> getNodes(Node source,
									  boolean bulk,
									  Collection<String> excludedPaths,
									  TranslationHandler handler) throws RepositoryException {
		// In bulk mode the handler expands the source into the nodes to send, given the excluded
		// paths. Otherwise only the source node is sent and excludedPaths is not used.
		if (bulk) {
			return handler.extractNodes(source, excludedPaths);
		}

		return Collections.singleton(source);
	}

	/**
	 * Accumulates results over all source nodes. Failed paths go into a HashSet, so a path appears
	 * once and in no set order; submissions keep arrival order.
	 */
	private static final class SavedSubmissionsFailedPaths {
		private Collection<Submission> success = new ArrayList<>();
		private Collection<String> failed = new HashSet<>();

		private void add(SavedSubmissionsFailedPath savedSubmissionsFailedPath) {
			// Skips both a null list (a failed source) and an empty one.
			if (!CollectionUtils.isEmpty(savedSubmissionsFailedPath.getSavedSubmissions())) {
				success.addAll(savedSubmissionsFailedPath.getSavedSubmissions());
			}
			if (savedSubmissionsFailedPath.getFailedPath() != null) {
				failed.add(savedSubmissionsFailedPath.getFailedPath());
			}
		}

		Collection<Submission> successfulSubmissions() {
			// Returns the live list; postJobCreationProcessing relies on reaching these same
			// submission objects to set the submitter.
			return success;
		}

		Collection<String> getFailedPaths() {
			// Read-only view, so callers cannot add or remove failed paths.
			return Collections.unmodifiableCollection(failed);
		}
	}

	private static final class SavedSubmissionsFailedPath {
		private Collection<Submission> success;
		private String failed;

		SavedSubmissionsFailedPath(Collection<Submission> success, String failed) {
			this.success = success;
			this.failed = failed;
		}

		String getFailedPath() {
			return failed;
		}

		Collection<Submission> getSavedSubmissions() {
			return success;
		}
	}

	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	/**
	 * Clears the field only if it still holds the instance being unbound, so a replacement bound
	 * earlier is not wiped out. The other unbind methods follow the same rule.
	 */
	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindHandlersFactory(TranslationHandlersFactory handlersFactory) {
		this.handlersFactory = handlersFactory;
	}

	protected void unbindHandlersFactory(TranslationHandlersFactory factory) {
		if (handlersFactory == factory) {
			handlersFactory = null;
		}
	}

	protected void bindSubmissionDao(SubmissionDao submissionDao) {
		this.submissionDao = submissionDao;
	}

	protected void unbindSubmissionDao(SubmissionDao dao) {
		if (submissionDao == dao) {
			submissionDao = null;
		}
	}

	protected void bindJobTranslationProcessor(JobTranslationProcessor jobTranslationProcessor) {
		this.jobTranslationProcessor = jobTranslationProcessor;
	}

	protected void unbindJobTranslationProcessor(JobTranslationProcessor processor) {
		if (jobTranslationProcessor == processor) {
			jobTranslationProcessor = null;
		}
	}

	protected void bindServletUtils(ServletUtils servletUtils) {
		this.servletUtils = servletUtils;
	}

	protected void unbindServletUtils(ServletUtils utils) {
		if (servletUtils == utils) {
			servletUtils = null;
		}
	}
}
