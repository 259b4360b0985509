/*
 * Flattens a submission into an event property map keyed by "submission.*" names, for the emitters
 * in this package. It reads every field through the submission's accessors. It also asks the site
 * configuration to derive a target path from the source path and target locale.
 */
package com.dalverix.event;

import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventUtils.class);

    public static Map<String, Object> serializeSubmission(
            DalverixSiteConfig siteConfig,
            Submission submission
    ) {
        // HashMap accepts null values, so unset fields appear as keys with null values.
        Map<String, Object> props = new HashMap<>();
        // A missing or unknown config type makes getConfigType throw here, and no map is returned.
        props.put("submission.configType", submission.getConfigType().name());
        props.put("submission.created", submission.getCreated().orNull());
        props.put("submission.fileUri", submission.getFileUri());
        props.put("submission.jcrTitle", submission.getJcrTitle());
        props.put("submission.lockedProperties", submission.getLockedProperties());
        props.put("submission.originalLocale", submission.getOriginalLocale());
        props.put("submission.progress", submission.getProgress());
        props.put("submission.revision", submission.getRevision());
        props.put("submission.sourcePath", submission.getSourcePath());
        // A failed path mapping is only logged at warning level. The map is then returned without
        // a "submission.targetPath" key, rather than failing the whole serialization.
        try {
            props.put(
                    "submission.targetPath",
                    siteConfig.mapToTargetPath(
                            submission.getSourcePath(),
                            submission.getTargetLocale()
                    )
            );
        } catch (DalverixConfigException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        // Stores the human-readable description, not the constant name; PUSHED becomes "In
        // translation".
        props.put("submission.state", submission.getState().getDescription());
        props.put("submission.submitted", submission.getSubmitted().orNull());
        props.put("submission.submitterId", submission.getSubmitterId());
        props.put("submission.targetLocale", submission.getTargetLocale());
        props.put("submission.updated", submission.getUpdated().orNull());
        props.put("submission.wordCount", submission.getWordCount());
        return props;
    }
}
