/*
 * Holds one revision shared by every locale that needs one, fetched from the provider the first
 * time any locale is marked. It answers per locale with that revision, or absent for locales never
 * marked.
 */
package com.dalverix.translation.impl.page;

import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.WCMException;
import com.google.common.base.Optional;

import java.util.HashSet;
import java.util.Set;

class RevisionForLocales {
    private final Set<String> targetLocales = new HashSet<String>();
	private final RevisionProvider revisionProvider;
    private Revision revision;

	RevisionForLocales(final RevisionProvider revisionProvider) {
		this.revisionProvider = revisionProvider;
	}


    /**
     * Later marks reuse the stored revision; if the provider throws, the locale stays marked, the
     * revision stays null, and the next mark tries again.
     */
    void makeRevisionNeededForLocale(
            final String targetLocale) throws WCMException {
        targetLocales.add(targetLocale);
        if (revision == null) {
            revision = revisionProvider.getRevision();
        }
    }

    /**
     * Absent for unmarked locales, and also for marked ones when the provider returned null.
     */
    Optional<Revision> getRevisionForLocale(final String targetLocale) {
        if (targetLocales.contains(targetLocale)) {
            return Optional.fromNullable(revision);
        } else {
            return Optional.absent();
        }
    }
}
