/*
 * Connects translation submissions stored in the repository to the remote file service. It reads
 * per-locale file status to update a submission's word count and progress, downloads translated
 * content into the repository, renames and deletes remote files, and records state changes through
 * SubmissionDao. Each remote call resolves the site config for the submission's source path and
 * config type, maps the target locale to the remote locale, and builds a client from that config's
 * credentials. A Guava cache built in activate holds file locale statuses so refreshStatus can
 * skip repeat calls; the cache is null until activate has run. Downloads run inside a repository
 * session that is logged out in a finally block, and each outcome is reported to the event
 * emitter.
 */
package com.dalverix.services;

import com.day.cq.dam.api.Asset;
import com.day.cq.wcm.api.WCMException;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dalverix.api.sdk.LibNameVersionHolder;
import com.dalverix.api.sdk.dto.file.StringResponse;
import com.dalverix.api.sdk.exceptions.DalverixApiException;
import com.dalverix.api.sdk.file.FileApiClient;
import com.dalverix.api.sdk.file.parameters.GetFileParameterBuilder;
import com.dalverix.api.sdk.file.parameters.RetrievalType;
import com.dalverix.api.sdk.file.response.FileLocaleStatus;
import com.dalverix.configuration.PluginMetadata;
import com.dalverix.connect.FileApiClientAdapterFactory;
import com.dalverix.dto.LogEntry;
import com.dalverix.dto.submission.Submission;
import com.dalverix.event.TranslationsDownloadedEventEmitter;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.exception.DalverixDataUpdateException;
import com.dalverix.exception.DalverixException;
import com.dalverix.exception.DalverixRepositoryException;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.DalverixProjectConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade over the Dalverix File API for submissions: status refresh, download, rename and
 * removal, with file locale statuses cached.
 */
@Service(DalverixDao.class)
@Component(label = "Dalverix - Services Facade", metatype = true)
public class DalverixDao {

	private static final Logger LOGGER = LoggerFactory.getLogger(DalverixDao.class);
	/**
	 * Error codes that isCriticalApiException looks for as substrings of an API exception message;
	 * a match makes a failed download mark the submission FAILED.
	 */
	private static final String VALIDATION_ERROR_CODE = "VALIDATION_ERROR";
	private static final String AUTHENTICATION_ERROR_CODE = "AUTHENTICATION_ERROR";
	private static final String AUTHORIZATION_ERROR_CODE = "AUTHORIZATION_ERROR";
    private static final String GENERAL_ERROR_CODE = "GENERAL_ERROR";
	/**
	 * Error keys that exceptionContainsFileNotFoundMessage compares against each original API
	 * error key; either one counts as not found.
	 */
	public static final String FILE_NOT_FOUND_MESSAGE = "file.not.found";
	public static final String RESOURCE_NOT_FOUND_MESSAGE = "resource.not.found";

	/**
	 * Both property values are read in activate as strings and parsed with Integer.valueOf, so a
	 * missing or non-numeric value makes activation throw NumberFormatException; this one is the
	 * number of minutes after a write before a status entry expires.
	 */
	@Property(label = "Cache Timeout", description = "How long will be stored data in cache", value = "5")
	final static String TIME_OUT = "file.status.cache.expiration.time.out";
	/**
	 * Passed to CacheBuilder.concurrencyLevel as the expected number of threads updating the cache
	 * at the same time.
	 */
	@Property(label = "Concurrency Level", description = "How many requests can process cache at same time", value = "4")
	final static String CONCURRENCY_LEVEL = "file.status.cache.concurrency.level";

	private static final String FILE_ENCODING = "UTF-8";
	/**
	 * Message used for every exception wrapped by processTextDocument and processBinaryAsset.
	 */
	private static final String SAVE_OF_TRANSLATION_FAILED = "Save of translation failed";

	/**
	 * These fields are set through the bind methods at the end of the class and read at call time
	 * rather than copied.
	 */
	@Reference
	private DalverixSiteConfigService dalverixSiteConfigService;
	@Reference
	private SubmissionDao submissionDao;
	@Reference
	private DownloadTranslationProcessor downloadTranslationProcessor;
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	@Reference
	private PluginMetadata metadata;
	@Reference
	private FileApiClientAdapterFactory adapterFactory;
	@Reference
	private SlingRepository repository;
	@Reference
	private SubmissionLoggingService loggingService;
	@Reference
	private SubmissionFileLoaderService fileLoaderService;
	@Reference
	private TranslationsDownloadedEventEmitter downloadedEventEmitter;

	/**
	 * Keys are fileUri followed directly by a locale, with no separator; for example "a.xml" and
	 * "de-DE" give "a.xmlde-DE". Entries are written under both the target locale and the mapped
	 * remote locale, and each expires per TIME_OUT.
	 */
	private Cache<String, FileLocaleStatus> cacheStatuses;

	/**
	 * A new client is built on every call from the project id, user id and secret, so nothing is
	 * reused between requests.
	 */
	private FileApiClient createDalverixClient(DalverixProjectConfig config) {
		return adapterFactory.createFileApiClient(config.getProjectId(),
				config.getUserId(),
				config.getUserSecret());
	}

	/**
	 * The message is assembled only when trace is enabled, so the config getters are not called
	 * otherwise.
	 */
	private static void logDalverixApiRequest(String message, DalverixSiteConfig config, String fileUri, List<String> dalverixLocales) {
		if (LOGGER.isTraceEnabled()) {
			String userId = config.getUserId();
			String userSecret = protectUserSecret(config.getUserSecret());
			String projectId = config.getProjectId();
			LOGGER.trace("{}: fileUri=\"{}\", settings profile name=\"{}\", userId=\"{}\", userSecret=\"{}\", projectId=\"{}\", requested locales=\"{}\"",
					new Object[]{message, fileUri, config.getConfigName(), userId, userSecret, projectId, dalverixLocales});
		}
	}

	// The secret is fully masked so that no part of it reaches the log
	private static String protectUserSecret(String userSecret) {
		return "XXXXXXXXXXXX";
	}

	/**
	 * Each activation replaces the cache with a new empty one, then stores the plugin name and
	 * version in LibNameVersionHolder.
	 */
	@Activate
	public void activate(Map<String, ?> properties) {
		Integer timeOut = Integer.valueOf((String) properties.get(TIME_OUT));
		Integer concurrencyLevel = Integer.valueOf((String) properties.get(CONCURRENCY_LEVEL));
		cacheStatuses = CacheBuilder.newBuilder().expireAfterWrite(timeOut, TimeUnit.MINUTES).concurrencyLevel(concurrencyLevel).build();
		LibNameVersionHolder.setClientLibName(metadata.getName());
		LibNameVersionHolder.setClientLibVersion(metadata.getVersion());
	}

	/**
	 * A not-found error is logged as a warning and swallowed, so removing a file that is already
	 * gone succeeds; any other API error reaches the caller.
	 */
	void removeFile(DalverixProjectConfig siteConfig, String fileUri) throws DalverixApiException {
		FileApiClient dalverixClient = createDalverixClient(siteConfig);
		try {
			dalverixClient.deleteFile(fileUri);
		} catch (DalverixApiException e) {
			if (exceptionContainsFileNotFoundMessage(e)) {
				LOGGER.warn("Attempt to remove not existing fileUri=\"{}\" for projectId=\"{}\"", fileUri, siteConfig.getProjectId());
			} else {
				throw e;
			}
		}
	}

	/**
	 * Updates the word count and progress of an active submission from the remote status and saves
	 * it. Missing config or locale mapping is only logged. Unlike downloadSubmission, nothing is
	 * thrown to the caller.
	 */
	public void refreshStatus(Submission submission) {
		// Submissions in any state other than CANCELED, NEW or FAILED query Dalverix for status.
		if (Submission.State.CANCELED != submission.getState() && Submission.State.NEW != submission.getState() && Submission.State.FAILED != submission.getState()) {

			String fileName = submission.getFileUri();
			String sourcePath = submission.getSourcePath();
			String locale = submission.getTargetLocale();

			// A hit means a status was fetched within the expiry window, so the method returns
			// without copying the cached value into the submission or saving it.
			FileLocaleStatus fileStatus = cacheStatuses.getIfPresent(fileName + locale);
			if (fileStatus != null) {
				return;
			}
			try {
				DalverixSiteConfig config = loadDalverixSiteConfig(sourcePath, submission.getConfigType());
				if (config == null) {
					LOGGER.error("Dalverix configuration was not found for source path=\"{}\"", sourcePath);
				} else {
					Optional<String> dalverixLocale = config.getDalverixLocale(locale);
					if (dalverixLocale.isPresent()) {
						FileApiClient dalverixClient = createDalverixClient(config);
						fileStatus = requestFileStatus(dalverixClient, config, fileName, dalverixLocale.get());
						copyProgress(submission, fileStatus);
						submissionDao.save(submission);
						// This entry is keyed by the target locale, which is the key the lookup
						// above reads; requestFileStatus also stores the status under the
						// Dalverix locale.
						cacheStatuses.put(fileName + locale, fileStatus);
					} else {
						LOGGER.error("Required locale mapping was not found for source path=\"{}\", locale=\"{}\"",
								sourcePath, locale);
					}
				}
			} catch (DalverixApiException ex) {
				LOGGER.error("Unable to get FileStatus", ex);
				// Only not-found errors fail the submission; other API errors leave it unchanged,
				// and because nothing was cached the next refresh asks the service again.
				if (exceptionContainsFileNotFoundMessage(ex)) {
					failSubmission(submission);
				}
			}
		}
	}

	/**
	 * The submission must already hold the new fileUri; it is only read here, not saved. A
	 * repository error during the config lookup also ends in DalverixConfigException, because
	 * loadDalverixSiteConfig returns null in that case.
	 */
	public void updateFileUri(Submission submission, String oldFileUri) throws DalverixConfigException, DalverixDataUpdateException {
		// The rename is written to the submission log before the call and again with its outcome;
		// the failure message is also logged there at info level.
		String message = String.format("Rename Dalverix file from fileUri=\"%s\" to \"%s\"", oldFileUri, submission.getFileUri());
		loggingService.log(LogEntry.info(message));
		LOGGER.info(message);

		DalverixSiteConfig config = loadDalverixSiteConfig(submission.getSourcePath(), submission.getConfigType());
		if (config == null) {
			throw new DalverixConfigException("Dalverix configuration was not found for source path = "
					+ submission.getSourcePath());
		}
		FileApiClient dalverixClient = createDalverixClient(config);
		try {
			dalverixClient.renameFile(oldFileUri, submission.getFileUri());
			message = String.format("Renaming fileUri=\"%s\" is successful.", submission.getFileUri());
			loggingService.log(LogEntry.info(message));
			LOGGER.info(message);
		} catch (DalverixApiException e) {
			message = String.format("Renaming fileUri=\"%s\" is failed.", submission.getFileUri());
			loggingService.log(LogEntry.info(message));
			LOGGER.error(message, e);
			// Wrapping the API exception as the cause lets isNotFoundException detect a not-found
			// rename failure.
			throw new DalverixDataUpdateException("Error on updating fileUri", e);
		}
	}

	/**
	 * The status is cached under fileName plus the remote locale before it is returned; an API
	 * error propagates before anything is cached.
	 */
	private FileLocaleStatus requestFileStatus(FileApiClient dalverixClient, DalverixSiteConfig config,
	                                           String fileName, String locale) throws DalverixApiException {
		logDalverixApiRequest("Get file status (request)", config, fileName, Collections.singletonList(locale));
		FileLocaleStatus fileStatusApiResponse = dalverixClient.getFileLocaleStatus(fileName, locale);
		LOGGER.debug("Get file status (response): {}", fileStatusApiResponse);
		cacheStatuses.put(fileName + locale, fileStatusApiResponse);
		return fileStatusApiResponse;
	}

	/**
	 * Downloads translation for {@code submission}. Marks {@code submission} as {@link Submission.State#PULLED} if translation
	 * is fully downloaded {@link Submission#getProgress()} is 100% completed.
	 *
	 * @param submission a submission
	 * @throws DalverixException if downloaded is failed
	 */
	public void downloadCompleteSubmission(Submission submission) throws DalverixException {
		// With forceDownload false, content is fetched only when the fresh progress equals exactly
		// 1.
		downloadSubmission(submission, false);
	}

	public void forceSubmissionDownload(Submission submission) throws DalverixException {
		// NEW and CANCELED submissions are skipped with a warning and no exception; FAILED and
		// every other state are downloaded whatever the progress.
		if (Submission.State.NEW == submission.getState() || Submission.State.CANCELED == submission.getState()) {
			LOGGER.warn("Can't download submission with {} state", submission.getState());
		} else {
			downloadSubmission(submission, true);
		}
	}

	/**
	 * Downloads the translation of {@link Submission#getTargetLocale()} for
	 * {@link Submission#getFileUri()} within a repository service session
	 *
	 * @param submission {@link Submission}
	 * @param forceDownload download even if the translation is not completed
	 * @throws DalverixException if any exception occurs
	 */
	private void downloadSubmission(Submission submission, boolean forceDownload) throws DalverixException {
		try {
			// The session is opened before any remote call, and the finally block logs it out even
			// when the download throws.
			Session session = repository.loginService(null, null);
			try {
				downloadSubmission(submission, session, forceDownload);
			} finally {
				session.logout();
			}
		} catch (RepositoryException e) {
			// Repository errors, including a failed login, are rethrown as
			// DalverixRepositoryException.
			LOGGER.error("Failed to save translations of fileUri=\"{}\"", submission.getFileUri(), e);
			throw new DalverixRepositoryException(e);
		}
	}

	/**
	 * Unlike refreshStatus, a missing config or locale mapping throws DalverixConfigException here
	 * instead of only logging.
	 */
	private void downloadSubmission(Submission submission, Session session, boolean forceDownload) throws RepositoryException, DalverixException {
		// The lookup uses the session opened for this download rather than
		// loadDalverixSiteConfig.
		DalverixSiteConfig siteConfig = dalverixSiteConfigService.findBySourcePath(session,
				submission.getSourcePath(),
				submission.getConfigType());
		if (siteConfig == null) {
			LOGGER.error("Could not find {} site config for path=\"{}\"", submission.getConfigType(), submission.getSourcePath());
			throw new DalverixConfigException(String.format("Could not find %s site config for path=\"%s\"", submission.getConfigType(), submission.getSourcePath()));
		}
		LOGGER.trace("Loaded Site Config {}.", siteConfig.toString());
		String locale = submission.getTargetLocale();
		LOGGER.trace("Submission locale=\"{}\"", locale);

		Optional<String> dalverixLocaleOptional = siteConfig.getDalverixLocale(locale);
		if (dalverixLocaleOptional.isPresent()) {
			String dalverixLocale = dalverixLocaleOptional.get();
			LOGGER.trace("Dalverix locale=\"{}\"", dalverixLocale);

			processSubmission(submission, forceDownload, siteConfig, dalverixLocale);
		} else {
			LOGGER.error("Required locale mapping was not found for source path=\"{}\", locale=\"{}\"",
					submission.getSourcePath(), locale);
			throw new DalverixConfigException(String.format("Required locale mapping was not found for source path=\"%s\", locale=\"%s\"",
					submission.getSourcePath(), locale));
		}
	}

	/**
	 * Fetches a fresh status with no cache check, copies progress, then downloads if forced or
	 * complete. For example, 40 completed of 50 countable strings gives 0.8: a forced download
	 * applies it and logs 80% with the state unchanged, while progress 1 sets PULLED. The
	 * submission is saved and success is emitted even when nothing was downloaded.
	 */
	private void processSubmission(Submission submission, boolean forceDownload,
	                               DalverixSiteConfig siteConfig, String dalverixLocale) throws DalverixException {
		FileApiClient dalverixClient = createDalverixClient(siteConfig);
		try {
			String fileUri = submission.getFileUri();
			FileLocaleStatus fileStatus = requestFileStatus(dalverixClient, siteConfig, fileUri, dalverixLocale);
			cacheStatuses.put(fileUri + submission.getTargetLocale(), fileStatus);
			copyProgress(submission, fileStatus);
			// Exact comparison of a double: only completed equal to total minus excluded, or the
			// zero-countable case in copyProgress, counts as complete.
			boolean completed = submission.getProgress() == 1;
			if (forceDownload || completed) {
				String message = String.format("%s translation fileUri=\"%s\" with locale=\"%s\"",
						forceDownload ? "Force download" : "Download", submission.getFileUri(), submission.getTargetLocale());
				loggingService.log(LogEntry.info(message));
				LOGGER.info(message);
				try {
					downloadTranslation(submission, siteConfig, dalverixLocale, dalverixClient);
				} catch (DalverixException e) {
					// A critical failure marks the submission FAILED and saves it before the
					// failure event; a non-critical one leaves its state as it is, but both are
					// rethrown.
					if (criticalException(e)) {
						failSubmission(submission);
					}
					downloadedEventEmitter.emitFailure(siteConfig, submission, forceDownload, e.getMessage());
					throw e;
				}
				if (completed) {
					submission.setState(Submission.State.PULLED);
					loggingService.log(LogEntry.info(String.format("Translation is complete and applied for fileUri=\"%s\" and locale=\"%s\"",
							submission.getFileUri(), submission.getTargetLocale())));
					LOGGER.info("Submission is completed: {}", submission);
				} else {
					loggingService.log(LogEntry.info(String.format("Translation is not completed, but applied for fileUri=\"%s\" and locale=\"%s\", completeness is %.0f%%",
							submission.getFileUri(), submission.getTargetLocale(), submission.getProgressAsPercent())));
				}
				// The applied time is set for both complete and forced partial downloads.
				submission.setApplied(new Date());
			} else {
				LOGGER.debug("Didn't download submission because it's not completed yet: {}", submission);
			}
			submissionDao.save(submission);
			downloadedEventEmitter.emitSuccess(siteConfig, submission, forceDownload);
		} catch (DalverixApiException e) {
			LOGGER.error("Failed to get a file status from Dalverix", e);
			if (exceptionContainsFileNotFoundMessage(e)) {
				failSubmission(submission);
			}
			downloadedEventEmitter.emitFailure(siteConfig, submission, forceDownload, e.getMessage());
			// Only the status request can throw DalverixApiException here; errors from fetching
			// the file are wrapped inside downloadTranslation and handled by the inner catch.
			throw new DalverixDataUpdateException("Failed to get a file status from Dalverix", e);
		}
	}

	/**
	 * Any cause that is not a DalverixApiException counts as critical, including a missing cause.
	 * An API cause is critical only when its message names one of the four error codes.
	 */
	private boolean criticalException(DalverixException e) {
		// For example, a DalverixDataUpdateException wrapping an API exception whose message
		// contains "AUTHORIZATION_ERROR" is critical, and so is one that wraps an IOException.
		if (e.getCause() instanceof DalverixApiException) {
			return isCriticalApiException((DalverixApiException) e.getCause());
		} else {
            return true;
        }
	}

	private boolean isCriticalApiException(DalverixApiException apiException) {
		// Matching uses the message text, so a code anywhere in it counts; a non-null message is
		// assumed.
		String code = apiException.getMessage();
		return code.contains(VALIDATION_ERROR_CODE) || code.contains(AUTHENTICATION_ERROR_CODE) ||
				code.contains(AUTHORIZATION_ERROR_CODE) || code.contains(GENERAL_ERROR_CODE);
	}

	private static boolean exceptionContainsFileNotFoundMessage(DalverixApiException e) {
		// Returns true at the first error whose key equals either not-found key; an empty error
		// list gives false.
		for (com.dalverix.api.sdk.file.response.Error error : e.getOriginalErrors()) {
			if (FILE_NOT_FOUND_MESSAGE.equals(error.getKey()) || RESOURCE_NOT_FOUND_MESSAGE.equals(error.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a direct DalverixApiException cause is examined, not causes nested deeper.
	 */
	public static boolean isNotFoundException(DalverixDataUpdateException caught) {
		// This matches updateFileUri, which puts the API exception directly as the cause; a null
		// cause or a cause of any other type gives false.
		if (caught.getCause() != null) {
			if (caught.getCause() instanceof DalverixApiException) {
				return exceptionContainsFileNotFoundMessage((DalverixApiException) caught.getCause());
			}
		}
		return false;
	}

	/**
	 * Saved at once; refreshStatus then skips this submission, because FAILED is excluded from
	 * status queries.
	 */
	public void failSubmission(Submission submission) {
		LOGGER.error("Submission {} is set to FAILED state", submission);
		submission.setState(Submission.State.FAILED);
		submissionDao.save(submission);
	}

	/**
	 * Any state is written without checks, and no cache entry is touched.
	 */
	public void changeStatus(Submission submission, Submission.State state) {
		submission.setState(state);
		submissionDao.save(submission);
	}

	/**
	 * Namespace and fileUri are overwritten in place, so a caller that later needs the old URI for
	 * updateFileUri must read it before calling this.
	 */
	public void changeFileUri(Submission submission, String fileUri, String namespace) {
		submission.setNamespace(namespace);
		submission.setFileUri(fileUri);
		// Only the stored submission changes here; no Dalverix call is made.
		submission.setNeedFileUriModification(true);
		submissionDao.save(submission);
	}

	private void downloadTranslation(Submission submission, DalverixSiteConfig siteConfig, String dalverixLocale,
	                                 FileApiClient dalverixClient) throws DalverixException {
		logDalverixApiRequest("Get file (request)",
				siteConfig,
				submission.getFileUri(),
				Collections.singletonList(dalverixLocale));

		// MEDIA_FILE submissions replace the target asset's original rendition with raw bytes;
		// every other config type passes the text to DownloadTranslationProcessor.
		if (DalverixSiteConfigType.MEDIA_FILE.equals(submission.getConfigType())) {
			processBinaryAsset(submission, siteConfig, dalverixLocale, dalverixClient);
		} else {
			processTextDocument(submission, siteConfig, dalverixLocale, dalverixClient);
		}
	}

	private void processTextDocument(Submission submission, DalverixSiteConfig siteConfig, String locale,
	                                 FileApiClient dalverixClient) throws DalverixException {
		try {
			// The configured retrieval type is upper-cased to match an enum constant; an unknown
			// name throws IllegalArgumentException, which leaves this method unchanged.
			RetrievalType retrievalType = RetrievalType.valueOf(siteConfig.getRetrievalType().toUpperCase());
			GetFileParameterBuilder getFileParameterBuilder = new GetFileParameterBuilder(submission.getFileUri(), locale);
			getFileParameterBuilder.retrievalType(retrievalType);
			StringResponse response = dalverixClient.getFile(getFileParameterBuilder);
			LOGGER.trace("Get file (response): {}", response.getContents());
			downloadTranslationProcessor.saveTranslation(submission, siteConfig, DalverixFile.fromContent(response.getContents()));
		} catch (RepositoryException | LoginException e) {
			throw new DalverixRepositoryException(SAVE_OF_TRANSLATION_FAILED, e);
		} catch (IOException | WCMException | DalverixApiException e) {
			throw new DalverixDataUpdateException(SAVE_OF_TRANSLATION_FAILED, e);
		}
	}

	private void processBinaryAsset(Submission submission, DalverixSiteConfig siteConfig,
	                                String locale, FileApiClient dalverixClient) throws DalverixException {
		try {
			RetrievalType retrievalType = RetrievalType.valueOf(siteConfig.getRetrievalType().toUpperCase());
			GetFileParameterBuilder getFileParameterBuilder = new GetFileParameterBuilder(submission.getFileUri(), locale);
			getFileParameterBuilder.retrievalType(retrievalType);
			StringResponse response = dalverixClient.getFile(getFileParameterBuilder);
			LOGGER.trace("Get file (response): {}.", response);

			// Opened with an empty authentication map and closed by try-with-resources once the
			// rendition has been written.
			try (ResourceResolver rr = resourceResolverFactory.getServiceResourceResolver(new HashMap<String, Object>())) {
				// The target path is derived from the source path and the target locale, not the
				// Dalverix locale.
				String targetPath = siteConfig.mapToTargetPath(submission.getSourcePath(), submission.getTargetLocale());

				Resource resource = rr.getResource(targetPath);
				// A missing resource and one that does not adapt to Asset both end in a
				// DalverixDataUpdateException with no cause, which criticalException treats as
				// critical.
				Asset targetAsset = resource == null ? null : resource.adaptTo(Asset.class);
				if (targetAsset == null) {
					throw new DalverixDataUpdateException(SAVE_OF_TRANSLATION_FAILED + ": no target asset at " + targetPath);
				}
				LOGGER.trace("Translation was founded for asset path=\"{}\"", targetAsset.getPath());
				// getContentsRaw supplies the bytes as returned, unlike the string contents used
				// for text documents; the rendition keeps the asset's current MIME type.
				InputStream contents = new ByteArrayInputStream(response.getContentsRaw());
				String mimeType = targetAsset.getMimeType();
				targetAsset.addRendition("original", contents, mimeType);
				LOGGER.trace("Original rendition was successfully replaced in target asset");
			}
		} catch (DalverixApiException e) {
			LOGGER.error("Error on getting digital translation from dalverix", e);
			throw new DalverixDataUpdateException(SAVE_OF_TRANSLATION_FAILED, e);
		} catch (LoginException e) {
			LOGGER.info("Error on saving digital translation into repository", e);
			throw new DalverixRepositoryException(SAVE_OF_TRANSLATION_FAILED, e);
		} catch (DalverixConfigException e) {
			LOGGER.error("Error on getting target path", e);
			throw e;
		}
	}

	/**
	 * Returns null both when no config matches and when the lookup throws RepositoryException, so
	 * callers see the same result for both cases.
	 */
	private DalverixSiteConfig loadDalverixSiteConfig(String sourcePath, DalverixSiteConfigType configType) {
		DalverixSiteConfig config = null;
		try {
			config = dalverixSiteConfigService.findBySourcePath(sourcePath, configType);
		} catch (RepositoryException e) {
			LOGGER.error("Failed to load site config for path " + sourcePath, e);
		}
		return config;
	}

	/**
	 * Progress is completed strings divided by total minus excluded strings; authorized strings
	 * only choose the branch and are not counted as done. For example, total 120, excluded 20,
	 * completed 50 and authorized 10 give 50/100 = 0.5. With nothing completed or authorized,
	 * progress is 1 when total equals excluded, and 0 otherwise.
	 */
	private static void copyProgress(Submission submission, FileLocaleStatus fileStatus) {
		submission.setWordCount(fileStatus.getTotalWordCount());
		double progress;
		if (fileStatus.getCompletedStringCount() + fileStatus.getAuthorizedStringCount() > 0) {
			progress = (double) fileStatus.getCompletedStringCount() / (fileStatus.getTotalStringCount() - fileStatus.getExcludedStringCount());
		} else {
			progress = fileStatus.getTotalStringCount() - fileStatus.getExcludedStringCount() == 0 ? 1 : 0;
		}
		submission.setProgress(progress);
	}

	/**
	 * Sets the same field as bindSubmissionDao, from code within this package.
	 */
	void setSubmissionDao(SubmissionDao submissionDao) {
		this.submissionDao = submissionDao;
	}

	/**
	 * Each unbind method clears its field only if it still holds the instance being removed, so an
	 * unbind for an older instance leaves a newer binding in place.
	 */
	protected void bindDalverixSiteConfigService(DalverixSiteConfigService dalverixSiteConfigService) {
		this.dalverixSiteConfigService = dalverixSiteConfigService;
	}

	protected void unbindDalverixSiteConfigService(DalverixSiteConfigService service) {
		if (dalverixSiteConfigService == service) {
			dalverixSiteConfigService = null;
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

	protected void bindDownloadTranslationProcessor(DownloadTranslationProcessor downloadTranslationProcessor) {
		this.downloadTranslationProcessor = downloadTranslationProcessor;
	}

	protected void unbindDownloadTranslationProcessor(DownloadTranslationProcessor processor) {
		if (downloadTranslationProcessor == processor) {
			downloadTranslationProcessor = null;
		}
	}

	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
	}

	protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
		if (resourceResolverFactory == factory) {
			resourceResolverFactory = null;
		}
	}

	/**
	 * Metadata is read only in activate, so binding a new instance afterwards does not change the
	 * name and version already stored.
	 */
	protected void bindMetadata(PluginMetadata metadata) {
		this.metadata = metadata;
	}

	protected void unbindMetadata(PluginMetadata metadata) {
		if (this.metadata == metadata) {
			this.metadata = null;
		}
	}

	/**
	 * createDalverixClient reads this field on each call, so a newly bound factory is used from
	 * the next remote request on.
	 */
	protected void bindAdapterFactory(FileApiClientAdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	protected void unbindAdapterFactory(FileApiClientAdapterFactory factory) {
		if (adapterFactory == factory) {
			adapterFactory = null;
		}
	}

	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindLoggingService(SubmissionLoggingService loggingService) {
		this.loggingService = loggingService;
	}

	protected void unbindLoggingService(SubmissionLoggingService service) {
		if (loggingService == service) {
			loggingService = null;
		}
	}

	protected void bindFileLoaderService(SubmissionFileLoaderService fileLoaderService) {
		this.fileLoaderService = fileLoaderService;
	}

	protected void unbindFileLoaderService(SubmissionFileLoaderService service) {
		if (fileLoaderService == service) {
			fileLoaderService = null;
		}
	}

	protected void bindDownloadedEventEmitter(TranslationsDownloadedEventEmitter downloadedEventEmitter) {
		this.downloadedEventEmitter = downloadedEventEmitter;
	}

	protected void unbindDownloadedEventEmitter(TranslationsDownloadedEventEmitter emitter) {
		if (downloadedEventEmitter == emitter) {
			downloadedEventEmitter = null;
		}
	}
}
