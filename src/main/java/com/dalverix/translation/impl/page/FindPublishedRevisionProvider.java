/*
 * Picks the existing page revision that matches the resource's last publication, and asks a
 * fallback provider when none fits. Revisions are sorted by creation time, oldest first, and then
 * searched for the one created just before publishing or within a second after it. With no
 * revisions, no publication date or no match, the fallback's revision is returned.
 */
package com.dalverix.translation.impl.page;

import com.day.cq.replication.ReplicationStatus;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.WCMException;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.apache.sling.api.resource.Resource;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FindPublishedRevisionProvider implements RevisionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(FindPublishedRevisionProvider.class);
	/**
	 * Tolerance for a revision created right after the publish time to still count as the
	 * published one.
	 */
	private static final long EXPECTED_TIME_DIFF_SECONDS = 1;
	private final Resource resource;
	private final RevisionProvider fallbackProvider;

    FindPublishedRevisionProvider(final Resource resource, final RevisionProvider fallbackProvider) {
        this.resource = Objects.requireNonNull(resource, "Resource can not be null");
        this.fallbackProvider = Objects.requireNonNull(fallbackProvider, "Provider can not be null");
    }

    @Override
    public Revision getRevision() throws WCMException {
        final List<Revision> sortedRevisions = getSortedRevisions();
        final Calendar lastPublished = resource.adaptTo(ReplicationStatus.class)
                .getLastPublished();
        // The resource must adapt to ReplicationStatus; a never-published resource or one without
        // revisions goes straight to the fallback.
        final Revision revision = !sortedRevisions.isEmpty() && lastPublished != null ? findLastPublishedRevisionIfAny(sortedRevisions, lastPublished) : null;
        if (revision == null) {
            return fallbackProvider.getRevision();
        }
        LOGGER.info("Using existing revision '{}' for {}", revision.getLabel(), resource.getPath());
        return revision;
    }

    private List<Revision> getSortedRevisions() throws WCMException {
        final PageManager pageManager = resource
                .getResourceResolver().adaptTo(PageManager.class);
        final Collection<Revision> revisions = pageManager
                .getRevisions(resource.getPath(), null);
        // Copies and sorts by creation Calendar ascending, so later searches can rely on time
        // order.
        return Ordering.natural().onResultOf(revisionCreationDate())
                .sortedCopy(revisions);
    }

    /**
     * Finds the first revision created after the publish time. If it is less than a second later
     * it is taken; otherwise the one before it is taken, or null if there is none. If no revision
     * is later, the newest one is used. For example, with revisions at 10, 20 and 30 s: publish at
     * 25 gives 20, publish at 29.5 gives 30, publish at 5 gives null, and publish at 40 gives 30.
     */
    private Revision findLastPublishedRevisionIfAny(
            List<Revision> sortedRevisions, Calendar lastPublished) {
        final ListIterator<Revision> it = sortedRevisions.listIterator();
        while (it.hasNext()) {
            final Revision revision = it.next();
            if (revision.getCreated().after(lastPublished)) {
                if (isCloseEnough(lastPublished, revision.getCreated())) {
                    return revision;
                }
                // After next(), the first previous() returns the same element again, so a second
                // previous() is needed to reach the revision before it.
                it.previous();
                return it.hasPrevious() ? it.previous() : null;
            }
        }
        return Iterables.getLast(sortedRevisions);
    }

    /**
     * Only called when the second time is after the first, so the duration is positive; exactly
     * one second is not close enough.
     */
    private static boolean isCloseEnough(Calendar first, Calendar second) {
        return new Duration(first.getTimeInMillis(), second.getTimeInMillis())
                .isShorterThan(Duration.standardSeconds(EXPECTED_TIME_DIFF_SECONDS));
    }

    private static Function<Revision, Calendar> revisionCreationDate() {
        return new Function<Revision, Calendar>() {
            @Override
            public Calendar apply(Revision revision) {
                return revision.getCreated();
            }
        };
    }
}
