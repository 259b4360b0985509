/*
 * OSGi component that announces a cancelled submission. It serializes the submission with
 * EventUtils and posts the result on a fixed topic through the bound EventAdmin. The service
 * container injects and removes the EventAdmin through the bind and unbind methods.
 */
package com.dalverix.event;

import com.dalverix.dto.submission.Submission;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
@Service(SubmissionCancelledEventEmitter.class)
public class SubmissionCancelledEventEmitter {
    public static final String EVENT_TOPIC = "com/dalverix/classic/submission/CANCELLED";

    @Reference
    private EventAdmin eventAdmin;

    public void emit(DalverixSiteConfig siteConfig, Submission submission) {
        Map<String, Object> props = EventUtils.serializeSubmission(siteConfig, submission);
        Event event = new Event(EVENT_TOPIC, props);
        // postEvent delivers the event asynchronously, so this returns without waiting for
        // handlers.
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
