/*
 * Workflow step that sends the workflow payload path for translation and records the resulting job
 * UID in the workflow metadata. execute tags the logging MDC with the site config's project id,
 * builds TranslationParameters from the payload and metadata map, calls the translation processor,
 * and stores the returned UID under translationJobUid. The MDC key is removed in finally whatever
 * the outcome. Target locales come from the metadata when present, otherwise from the site config
 * for the payload path.
 */
package com.dalverix.workflow.impl;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.dalverix.exception.DalverixException;
import com.dalverix.rest.ServletUtils;
import com.dalverix.translation.TranslationInfo;
import com.dalverix.translation.TranslationParameters;
import com.dalverix.translation.TranslationProcessor;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * process.label is the name under which this step is offered when a process step is chosen in a
 * workflow model.
 */
@Service
@Component
@Property(
        name = "process.label",
        value = "Send for Translation via Dalverix")
public class SendForTranslationWorkflowProcess implements WorkflowProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(SendForTranslationWorkflowProcess.class);
    /**
     * MDC key, put in insertIntoMDC and removed in clearMDC, so both must use this same constant.
     */
    private static final String PROJECT_ID = "projectId";

    @Reference
    private TranslationProcessor translationProcessor;
    @Reference
    private ServletUtils servletUtils;

    @Override
    public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
        // Runs before the try, so an MDC setup failure is only logged and never stops the
        // translation; the payload is cast to String, so a non-String payload throws
        // ClassCastException here.
        insertIntoMDC((String) workItem.getWorkflowData().getPayload(), workItem);
        try {
            executeInternal(workItem);
        } catch (DalverixException e) {
            LOGGER.error("Failed to send {} for translation:", workItem.getWorkflowData().getPayload(), e);
            // Only DalverixException is logged and wrapped; wrapping it in WorkflowException
            // passes the failure on to the workflow engine.
            throw new WorkflowException(e);
        } finally {
            clearMDC();
        }
    }

    private void insertIntoMDC(String path, WorkItem workItem) {
        try {
            DalverixSiteConfig siteConfig = servletUtils.getSiteConfigByPath(path);
            MDC.put(PROJECT_ID, siteConfig.getProjectId());
        } catch (DalverixException e) {
            // The metadata map is written to the log so the workflow can still be identified when
            // no project id could be set.
            LOGGER.error("Can't init MDC for workflow {}", dumpParameterMap(workItem.getWorkflowData().getMetaDataMap()), e);
        }
    }

    /**
     * Renders each entry as "[key = value]" with no separator, e.g. bulk=true and jobName=x give
     * "[bulk = true][jobName = x]"; entry order follows the map's entry set.
     */
    private String dumpParameterMap(MetaDataMap metaDataMap) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry e : metaDataMap.entrySet()) {
            stringBuilder.append("[").append(e.getKey()).append(" = ").append(e.getValue()).append("]");
        }
        return stringBuilder.toString();
    }

    private void clearMDC() {
        // Removes only this key, so the thread, which may be reused for other work, does not carry
        // this project id into later log lines.
        MDC.remove(PROJECT_ID);
    }

    private void executeInternal(WorkItem workItem) throws DalverixException {
        TranslationParameters translationParameters = mapToTranslationParameters(workItem);
        TranslationInfo info = translationProcessor.sendForTranslation(translationParameters);
        String actualJobUid = info.getJobUid();
        // The UID goes into the workflow metadata, where mapToTranslationParameters also reads
        // translationJobUid, so if this step runs again on the same data the stored UID is passed
        // to the processor.
        putTranslationJobUid(workItem, actualJobUid);
    }

    private void putTranslationJobUid(WorkItem workItem, String translationJobUid) {
        MetaDataMap metaDataMap = workItem.getWorkflowData().getMetaDataMap();
        metaDataMap.put("translationJobUid", translationJobUid);
    }

    private TranslationParameters mapToTranslationParameters(WorkItem workItem) throws DalverixException {
        TranslationParameters translationParameters = new TranslationParameters();
        // The payload is the single path sent; paths[0] is reused below to find target locales in
        // the site config when the metadata has none.
        String[] paths = new String[]{(String) workItem.getWorkflowData().getPayload()};
        translationParameters.setPaths(Arrays.asList(paths));
        translationParameters.setExcludedPaths(Collections.<String>emptyList());
        MetaDataMap metaDataMap = workItem.getWorkflowData().getMetaDataMap();
        // bulk and authorize default to false when absent, while usePublishedRevision,
        // jobDescription, jobName and translationJobUid are read by type with no default given.
        translationParameters.setBulk(metaDataMap.get("bulk", false));
        translationParameters.setUsePublishedRevision(metaDataMap.get("usePublishedRevision", Boolean.class));
        String[] targetLocales = getTargetLocales(metaDataMap, paths[0]);
        translationParameters.setTargetLocales(Arrays.asList(targetLocales));
        translationParameters.setAuthorize(metaDataMap.get("authorize", false));
        translationParameters.setJobDescription(metaDataMap.get("jobDescription", String.class));
        translationParameters.setJobName(metaDataMap.get("jobName", String.class));
        translationParameters.setTranslationJobUid(metaDataMap.get("translationJobUid", String.class));
        // The due date is converted to a Date only when present, so a missing jobDueDate leaves
        // that parameter unset instead of failing.
        Calendar calendarJobDueDate = metaDataMap.get("jobDueDate", Calendar.class);
        if (calendarJobDueDate != null) {
            translationParameters.setJobDueDate(calendarJobDueDate.getTime());
        }
        // The workflow initiator is passed as the user name for the translation request.
        translationParameters.setUserName(workItem.getWorkflow().getInitiator());
        return translationParameters;
    }

    private String[] getTargetLocales(MetaDataMap metaDataMap, String path) throws DalverixException {
        // Because of the empty-array default, a missing key and a stored empty array both fall
        // through to the site config lookup.
        String[] targetLocales = metaDataMap.get("targetLocales", new String[0]);
        if (ArrayUtils.isEmpty(targetLocales)) {
            DalverixSiteConfig config = servletUtils.getSiteConfigByPath(path);
            // Falls back to every base target of the site config for the path, mapping each to its
            // locale string; e.g. targets with locales de and fr give {"de", "fr"}.
            return FluentIterable.from(config.getBaseTargetInfoList()).transform(targetInfoToLanguageCode()).toArray(String.class);
        }
        return targetLocales;
    }

    /**
     * Converter from a TargetInfo to its CQ locale string, used by getTargetLocales.
     */
    private static Function<TargetInfo, String> targetInfoToLanguageCode() {
        return new Function<TargetInfo, String>() {
            @Override
            public String apply(TargetInfo input) {
                return input.getCqLocale().getLocale();
            }
        };
    }

    /**
     * Called by the component runtime to inject the reference; the matching unbind clears the
     * field only when the departing instance is the one held, so a replacement bound first is not
     * lost.
     */
    protected void bindTranslationProcessor(TranslationProcessor translationProcessor) {
        this.translationProcessor = translationProcessor;
    }

    protected void unbindTranslationProcessor(TranslationProcessor translationProcessor) {
        if (this.translationProcessor == translationProcessor) {
            this.translationProcessor = null;
        }
    }

    /**
     * Same bind and unbind rule as for the translation processor.
     */
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    protected void unbindServletUtils(ServletUtils utils) {
        if (this.servletUtils == utils) {
            this.servletUtils = null;
        }
    }
}
