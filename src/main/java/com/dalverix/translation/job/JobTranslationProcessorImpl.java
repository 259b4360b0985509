/*
 * Two public calls are used in order for one translation. obtainJobUid validates the due date and
 * then either creates a job, named from the parameters or generated from the first path, or
 * updates an existing one by its UID. uploadSubmissions opens a batch against that job UID, adds
 * the files and executes the batch. When namespaces are switched on, each file URI may be
 * rewritten and a namespace directive attached before the file is added. Remote client errors are
 * turned into DalverixException for update, batch creation and batch execution.
 */
package com.dalverix.translation.job;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.dalverix.api.external.client.exception.RestApiRuntimeException;
import com.dalverix.api.sdk.file.FileType;
import com.dalverix.configuration.PluginMetadata;
import com.dalverix.connect.jobs.Job;
import com.dalverix.connect.jobs.JobApiClient;
import com.dalverix.connect.jobs.JobFacadeApiAdapterFactory;
import com.dalverix.connect.jobs.JobsApiClientFactory;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.JobCreationException;
import com.dalverix.exception.DalverixException;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.pto.BatchActionRequestPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateBatchRequestPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateBatchResponsePTO;
import com.dalverix.jobs.facade.sdk.pto.FileUploadPTO;
import com.dalverix.proxy.context.connection.ContextConnectionManager;
import com.dalverix.services.DalverixDao;
import com.dalverix.services.SubmissionFileLoaderService;
import com.dalverix.services.dalverix.DalverixFileUploadException;
import com.dalverix.services.submission.FileUriGenerator;
import com.dalverix.translation.TranslationParameters;
import com.dalverix.translation.model.DalverixProjectConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.utils.SubmissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates or updates Dalverix jobs and pushes submissions into them through one batch per upload
 * call, recording each submission's outcome in the DAO.
 */
@Service(JobTranslationProcessor.class)
@Component
public class JobTranslationProcessorImpl implements JobTranslationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobTranslationProcessorImpl.class);

    /**
     * Directive key sent with each upload when namespaces are enabled; its value is the
     * submission's stored namespace.
     */
    private static final String DALVERIX_NAMESPACE = "dalverix.namespace";

    /**
     * All injected services are set and cleared by the bind/unbind pairs at the end of the class.
     */
    @Reference
    private JobsApiClientFactory jobsApiClientFactory;

    @Reference
    private JobFacadeApiAdapterFactory jobsFacadeApiFactory;

    @Reference
    private SubmissionFileLoaderService fileLoaderService;

    @Reference
    private ContextConnectionManager contextConnectionManager;

    @Reference
    private PluginMetadata metadata;

    @Reference
    private DalverixDao dalverixDao;

    @Reference
    private StringSharingProcessor stringSharingProcessor;

    @Reference
    private FileUriGenerator fileUriGenerator;

    @Override
    public String obtainJobUid(TranslationParameters translationParameters, DalverixSiteConfig config) throws DalverixException {
        // Checked before any client is built, so a past due date fails without remote calls; an
        // absent date passes.
        ensureDateInFuture(translationParameters.getJobDueDate());

        JobApiClient jobApiClient = createJobApiClient(config);

        // An absent job UID means create; a present one means update, and on that path the target
        // locales are not sent.
        if (!translationParameters.getTranslationJobUid().isPresent()) {
            LOGGER.debug("Creating new job...");
            return createJob(translationParameters, config, jobApiClient);
        } else {
            LOGGER.debug("Going to update jobUid={}", translationParameters.getTranslationJobUid().get());
            return updateJob(translationParameters, jobApiClient);
        }
    }

    /**
     * Keeps the job's existing name and overwrites description and due date, sending null where
     * the parameters lack them. Remote errors become DalverixException.
     */
    private String updateJob(TranslationParameters translationParameters, JobApiClient jobApiClient) throws DalverixException {
        String jobUid = translationParameters.getTranslationJobUid().get();
        try {
            // The job is loaded so its current name can be passed back unchanged to the update
            // call.
            Job job = jobApiClient.loadJob(jobUid);
            jobApiClient.updateJob(jobUid, job.getName(), translationParameters.getJobDescription().orNull(), translationParameters.getJobDueDate().orNull());
            LOGGER.info("Successfully updated jobUid={}", jobUid);
        } catch (RestApiRuntimeException e) {
            throw new DalverixException("Exception while updating job.", e);
        }
        return jobUid;
    }

    private String createJob(TranslationParameters translationParameters, DalverixSiteConfig config, JobApiClient jobApiClient) throws DalverixException {
        // or() receives its argument eagerly, so a generated name is computed even when a name is
        // supplied, and Iterables.get(..., 0) throws IndexOutOfBoundsException if getPaths() is
        // empty.
        String jobName = translationParameters.getJobName().or(generateJobName(Iterables.get(translationParameters.getPaths(), 0)));

        // Names are compared ignoring case, so an existing job named "Home" blocks creating one
        // named "home".
        if (!jobByNameIsNotFound(jobApiClient, jobName)) {
            throw new JobCreationException("A job with this name already exists");
        }

        // Duplicate target locales collapse to one, and locales with no site mapping are dropped
        // instead of failing the job creation.
        Collection<String> dalverixLocales = convertToDalverixLocales(translationParameters.getTargetLocales(), config);
        String jobUid = jobApiClient.createJob(jobName, dalverixLocales, translationParameters.getJobDescription().orNull(), translationParameters.getJobDueDate().orNull());
        LOGGER.info("Created jobUid={}, jobName=\"{}\"", jobUid, jobName);

        return jobUid;
    }

    private void ensureDateInFuture(Optional<Date> jobDueDate) throws DalverixException {
        // Only a date strictly before the current instant fails.
        if (jobDueDate.isPresent() && (jobDueDate.get().before(new Date()))) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss'Z'");
            throw new DalverixException(String.format("jobDueDate %s must be in future ", dateFormat.format(jobDueDate.get())));
        }
    }

    private boolean jobByNameIsNotFound(JobApiClient jobApiClient, final String jobName) throws DalverixException {
        // The listing result is filtered again by case-insensitive equality, so only a job whose
        // whole name matches counts as found; firstMatch stops at the first such job.
        return !FluentIterable.from(jobApiClient.listJobsByName(jobName)).firstMatch(new Predicate<Job>() {
            @Override
            public boolean apply(@Nullable Job input) {
                return jobName.equalsIgnoreCase(input.getName());
            }
        }).isPresent();
    }

    private Collection<String> convertToDalverixLocales(Collection<String> input, final DalverixSiteConfig siteConfig) {
        // Copying into a HashSet removes duplicate codes and does not keep input order.
        Collection<String> localeIds = Sets.newHashSet(input);

        // Transformed view over the set: removing through it removes from the set, and each later
        // iteration calls getDalverixLocale again.
        Collection<String> dalverixLocales = Collections2.transform(localeIds, new Function<String, String>() {
            @Override
            public String apply(String input) {
                return siteConfig.getDalverixLocale(input).orNull();
            }
        });

        // remove nulls as some of them may happen to if siteConfig hasn't been properly configured
        Iterables.removeIf(dalverixLocales, Predicates.isNull());

        // Example: input [de, de, xx] with only de mapped becomes the set {de, xx}; the null
        // produced for xx is removed from it, leaving one Dalverix locale.
        return dalverixLocales;
    }


    private static String generateJobName(String path) {
        // Today's date, then the last 130 characters of the path, then System.nanoTime(). A
        // negative start counts from the end and shorter paths stay whole, so a 200-character path
        // keeps its characters from index 70 on.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + " - " + StringUtils.substring(path, -130) + " - " + System.nanoTime();
    }

    @Override
    public void uploadSubmissions(Collection<Submission> submissions, String jobUid, boolean authorize, DalverixSiteConfig config) throws DalverixException {

        // Every file URI is logged before any remote work, including when the collection is empty.
        LOGGER.info("Adding submissions into jobUid={}, job will be authorized={}:\n{}", jobUid, authorize, Joiner.on(",\n").join(SubmissionUtils.mapSubmissionToFileUri(submissions)));

        // Context connections start only when something will be uploaded; an empty collection
        // still creates and executes an empty batch.
        if (!submissions.isEmpty()) {
            LOGGER.info("Uploads detected. Going to initialize Context infrastructure");
            contextConnectionManager.startConnections();
        }

        JobFacadeApi jobFacadeApi = createJobFacadeApi(config);
        // The batch must exist before files are added, since every addFile call needs its batch
        // UID; the authorize flag is fixed at this point for the whole batch.
        CreateBatchResponsePTO batchResponse = createJobsBatch(jobUid, authorize, config, jobFacadeApi);

        // Per-file failures are recorded and swallowed here, so execution below still runs even if
        // every file failed.
        addFilesToBatch(submissions, config, jobFacadeApi, batchResponse);

        try {
            // A failure here throws even though the added submissions were already marked PUSHED
            // in the DAO.
            jobFacadeApi.executeBatch(config.getProjectId(), batchResponse.getBatchUid(), new BatchActionRequestPTO());
            LOGGER.info("Executed batch with batchUid=\"{}\"", batchResponse.getBatchUid());
        } catch (RestApiRuntimeException ex) {
            LOGGER.error("Failed to execute batch=\"{}\":", batchResponse.getBatchUid(), ex);
            throw new DalverixException(String.format("Failed to execute batch=\"%s\"", batchResponse.getBatchUid()), ex);
        }
    }

    /**
     * One file per submission. Only RestApiRuntimeException and DalverixException are caught
     * here; any other exception ends the loop and the batch is never executed.
     */
    private void addFilesToBatch(Collection<Submission> submissions, DalverixSiteConfig config, JobFacadeApi jobFacadeApi, CreateBatchResponsePTO batchResponse) {
        for (Submission submission : submissions) {
            try {
                FileUploadPTO fileUploadPTO = toFileUpload(submission, config);

                // Runs after the upload object is built so it can overwrite that object's file URI
                // and add directives.
                processNamespace(submission, fileUploadPTO);

                jobFacadeApi.addFile(config.getProjectId(), batchResponse.getBatchUid(), fileUploadPTO);
                LOGGER.debug("Added file with fileUri=\"{}\" to batchUid={}", fileUploadPTO.getFileUri(), batchResponse.getBatchUid());
                // The submitted date and PUSHED status are set only after addFile returns without
                // throwing.
                submission.setSubmitted(new Date());
                dalverixDao.changeStatus(submission, Submission.State.PUSHED);
            } catch (RestApiRuntimeException e) {
                // A remote rejection fails only this submission; the loop carries on with the next
                // one.
                LOGGER.error("Failed to add fileUri=\"{}\" to batchUid={}, locale={}", submission.getFileUri(), batchResponse.getBatchUid(), submission.getTargetLocale(), e);
                dalverixDao.failSubmission(submission);
            } catch (DalverixException e) {
                // A DalverixException raised while building the upload also fails just this
                // submission and the loop continues.
                LOGGER.error("File upload failed: fileUri=\"{}\", batchUid={}, locale={}", submission.getFileUri(),
                        batchResponse.getBatchUid(), submission.getTargetLocale(), e);
                dalverixDao.failSubmission(submission);
            }
        }
    }

    private void processNamespace(Submission submission, FileUploadPTO fileUploadPTO) {
        // A global switch; when it is off, the upload keeps the submission's existing file URI and
        // carries no directives.
        if (stringSharingProcessor.useNamespaces()) {

            // The namespace is the submission's source path itself.
            String namespace = submission.getSourcePath();
            String newFileUri = fileUriGenerator.generateFileUriWithNsSuffix(submission.getConfigType().name(), submission.getSourcePath(), submission.getTargetLocale());

            // The caller sets the submitted date only after addFile, so on a first upload
            // getSubmitted() is still absent here. A new submission, or one with a blank
            // namespace, gets the suffixed URI and namespace stored through the DAO. A previously
            // submitted one that already has a namespace keeps both unchanged.
            if (!submission.getSubmitted().isPresent() || StringUtils.isBlank(submission.getNamespace())) {
                submission.setNamespace(namespace);
                submission.setFileUri(newFileUri);
                dalverixDao.changeFileUri(submission, newFileUri, namespace);
                fileUploadPTO.setFileUri(newFileUri);
            }

            Map<String, String> directives = new HashMap<>();
            // Uses the stored namespace, which for an earlier-submitted file is the one kept from
            // before rather than the value just computed.
            directives.put(DALVERIX_NAMESPACE, submission.getNamespace());
            fileUploadPTO.setDirectives(directives);
        }
    }

    /**
     * Builds the upload for one submission; a target locale without a Dalverix mapping fails just
     * this submission.
     */
    private FileUploadPTO toFileUpload(Submission submission, DalverixSiteConfig config) throws DalverixException {
        String targetLocale = submission.getTargetLocale();
        Optional<String> dalverixLocale = config.getDalverixLocale(targetLocale);
        if (!dalverixLocale.isPresent()) {
            throw new DalverixFileUploadException("Can not get Dalverix locale " + targetLocale);
        }
        String fileUri = submission.getFileUri();

        FileUploadPTO fileUploadPTO = new FileUploadPTO();
        // The file type comes from the URI extension and is set before the contents are read, so
        // an unknown extension fails without loading the file.
        fileUploadPTO.setFileType(getFileType(fileUri).getIdentifier());
        fileUploadPTO.setFileUri(fileUri);
        fileUploadPTO.setFile(getFileContents(submission));
        // Only this submission's one mapped target locale is marked for authorization.
        fileUploadPTO.setLocaleIdsToAuthorize(ImmutableList.of(dalverixLocale.get()));

        // The callback token is the plugin metadata UUID.
        fileUploadPTO.setCallbackUrl(buildFullCallbackUrl(config.getCallbackUrl(), metadata.getUuid()));

        return fileUploadPTO;
    }

    private byte[] getFileContents(Submission submission) throws DalverixException {
        // try-with-resources closes the stream whether reading succeeds or fails; an IOException
        // becomes a failure of this submission only.
        File file = fileLoaderService.getFile(submission);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new DalverixFileUploadException("Can not serialize file", e);
        }
    }

    private CreateBatchResponsePTO createJobsBatch(String jobUid, boolean authorize, DalverixSiteConfig config, JobFacadeApi jobFacadeApi) throws DalverixException {
        try {
            CreateBatchRequestPTO createBatchRequestPTO = new CreateBatchRequestPTO(jobUid, authorize);
            // The site config supplies the project ID for both batch creation and each later
            // addFile and executeBatch call.
            CreateBatchResponsePTO batchResponse = jobFacadeApi.createBatch(config.getProjectId(), createBatchRequestPTO);
            LOGGER.debug("Created batch with batchUid={}", batchResponse.getBatchUid());
            return batchResponse;
        } catch (RestApiRuntimeException e) {
            // A batch creation failure aborts the whole upload before any file is added, so no
            // submission status changes.
            LOGGER.error("Error during creating batch for jobUid =\"{}\" projectId=\"{}\":", jobUid, config.getProjectId(), e);
            throw new DalverixException(String.format("Error during creating batch for jobUid =\"%s\" projectId=\"%s\":", jobUid, config.getProjectId()), e);
        }
    }

    private FileType getFileType(String fileUri) throws DalverixFileUploadException {
        // Takes the text after the last dot; with no dot, lastIndexOf returns -1 and the whole URI
        // becomes the extension. Example: "a/b.page.xml" gives "xml".
        String extension = fileUri.substring(fileUri.lastIndexOf(".") + 1);
        FileType fileType;
        // "txt" maps to PLAIN_TEXT without lookup; every other extension goes through
        // FileType.lookup, and a null result fails the submission.
        if ("txt".equals(extension)) {
            fileType = FileType.PLAIN_TEXT;
        } else {
            fileType = FileType.lookup(extension);
        }
        if (fileType == null) {
            throw new DalverixFileUploadException("File Type was not found for file with extension " + extension);
        }
        return fileType;
    }

    /**
     * Strips one trailing slash and appends the callback path and token: "X/" becomes
     * "X/services/dalverix/content/callback?token=T". An empty or null configured URL is returned
     * as is.
     */
    private static String buildFullCallbackUrl(String configuredUrl, String token) {
        final String fullUrl;
        if (StringUtils.isNotEmpty(configuredUrl)) {
            fullUrl = new StringBuilder().append(StringUtils.chomp(configuredUrl, "/"))
                    .append("/services/dalverix/content/callback")
                    .append("?token=").append(token).toString();
        } else {
            fullUrl = configuredUrl;
        }
        return fullUrl;
    }

    /**
     * The site config is passed in its DalverixProjectConfig form, which is all the factories
     * take.
     */
    private JobApiClient createJobApiClient(DalverixProjectConfig config) {
        return jobsApiClientFactory.createClient(config);
    }

    private JobFacadeApi createJobFacadeApi(DalverixProjectConfig config) {
        return jobsFacadeApiFactory.createClient(config);
    }

    /**
     * Each bind/unbind pair below follows one rule: unbind clears its field only if it still holds
     * the departing service, so a late unbind cannot wipe a newer binding.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void bindJobsApiClientFactory(JobsApiClientFactory jobsApiClientFactory) {
        this.jobsApiClientFactory = jobsApiClientFactory;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindJobsApiClientFactory(JobsApiClientFactory jobsApiClientFactory) {
        if (this.jobsApiClientFactory == jobsApiClientFactory) {
            this.jobsApiClientFactory = null;
        }
    }


    @SuppressWarnings("UnusedDeclaration")
    protected void bindJobsFacadeApiFactory(JobFacadeApiAdapterFactory jobsFacadeApiFactory) {
        this.jobsFacadeApiFactory = jobsFacadeApiFactory;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindJobsFacadeApiFactory(JobFacadeApiAdapterFactory jobsFacadeApiFactory) {
        if (this.jobsFacadeApiFactory == jobsFacadeApiFactory) {
            this.jobsFacadeApiFactory = null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void bindFileLoaderService(SubmissionFileLoaderService fileLoaderService) {
        this.fileLoaderService = fileLoaderService;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindFileLoaderService(SubmissionFileLoaderService fileLoaderService) {
        if (this.fileLoaderService == fileLoaderService) {
            this.fileLoaderService = null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void bindContextConnectionManager(ContextConnectionManager contextConnectionManager) {
        this.contextConnectionManager = contextConnectionManager;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindContextConnectionManager(ContextConnectionManager contextConnectionManager) {
        if (this.contextConnectionManager == contextConnectionManager) {
            this.contextConnectionManager = null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void bindMetadata(PluginMetadata metadata) {
        this.metadata = metadata;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindMetadata(PluginMetadata metadata) {
        if (this.metadata == metadata) {
            this.metadata = null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void bindDalverixDao(DalverixDao dalverixDao) {
        this.dalverixDao = dalverixDao;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindDalverixDao(DalverixDao dalverixDao) {
        if (this.dalverixDao == dalverixDao) {
            this.dalverixDao = null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void bindStringSharingProcessor(StringSharingProcessor stringSharingProcessor) {
        this.stringSharingProcessor = stringSharingProcessor;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindStringSharingProcessor(StringSharingProcessor stringSharingProcessor) {
        if (this.stringSharingProcessor == stringSharingProcessor) {
            this.stringSharingProcessor = null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void bindFileUriGenerator(FileUriGenerator fileUriGenerator) {
        this.fileUriGenerator = fileUriGenerator;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindFileUriGenerator(FileUriGenerator fileUriGenerator) {
        if (this.fileUriGenerator == fileUriGenerator) {
            this.fileUriGenerator = null;
        }
    }
}
