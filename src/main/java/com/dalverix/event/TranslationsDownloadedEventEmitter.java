/*
 * OSGi component that announces the outcome of downloading translations for a submission. Both
 * public entry points go through one private method. That method adds "operation.*" keys for the
 * status, the message and the force-download flag to the map built by EventUtils. It then posts
 * the event asynchronously on a fixed topic through the EventAdmin bound by the service container.
 */
package com.dalverix.event;

import com.dalverix.dto.submission.Submission;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
@Service(TranslationsDownloadedEventEmitter.class)
public class TranslationsDownloadedEventEmitter {
    public static final String EVENT_TOPIC = "com/dalverix/classic/translations/DOWNLOADED";

    @Reference
    private EventAdmin eventAdmin;

    public void emitSuccess(DalverixSiteConfig siteConfig, Submission submission, boolean forceDownload) {
        // A successful outcome carries no message, so operation.message becomes an empty string.
        emit(siteConfig, submission, forceDownload, true, null);
    }

    public void emitFailure(DalverixSiteConfig siteConfig, Submission submission, boolean forceDownload, String message) {
        emit(siteConfig, submission, forceDownload, false, message);
    }

    private void emit(DalverixSiteConfig siteConfig, Submission submission, boolean forceDownload, boolean isSuccess, String message) {
        Map<String, Object> props = EventUtils.serializeSubmission(siteConfig, submission);
        // Status is the text "SUCCESS" or "ERROR" rather than a boolean, while forceDownload is
        // stored as a boxed Boolean.
        props.put("operation.status", isSuccess ? "SUCCESS" : "ERROR");
        // defaultString turns a null message into an empty string, so the key is always present
        // with a non-null value.
        props.put("operation.message", StringUtils.defaultString(message));
        props.put("operation.forceDownload", forceDownload);
        Event event = new Event(EVENT_TOPIC, props);
        eventAdmin.postEvent(event);
    }

    @SuppressWarnings("unused")
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    @SuppressWarnings("unused")
    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
