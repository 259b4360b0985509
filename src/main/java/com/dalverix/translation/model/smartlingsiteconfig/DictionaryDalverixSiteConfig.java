/*
 * Site configuration for i18n dictionaries whose target path is found in the repository rather
 * than computed from strings. mapToTargetPath treats the parent of the given content path as the
 * dictionary root and returns the path of its child branch tagged with the target CQ locale.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import com.dalverix.exception.DalverixConfigException;
import com.dalverix.exception.DalverixRepositoryException;
import com.dalverix.translation.model.Dictionary;
import com.dalverix.translation.service.smartlingsiteconfig.impl.SessionHolder;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class DictionaryDalverixSiteConfig extends DalverixSiteConfig {
    /**
     * Supplies the session for path lookups; it is assigned after super returns, so it is still
     * null while the base constructor builds target entries.
     */
    private final SessionHolder sessionHolder;

    public DictionaryDalverixSiteConfig(Node contentNode, final SessionHolder sessionHolder) throws RepositoryException {
        super(contentNode);
        this.sessionHolder = sessionHolder;
    }

    @Override
    public List<DictionaryTargetInfo> getTargetInfoList() {
        List<DictionaryTargetInfo> list = new ArrayList<DictionaryTargetInfo>();
        for (TargetInfo targetInfo : super.getBaseTargetInfoList()) {
            list.add((DictionaryTargetInfo) targetInfo);
        }
        return list;
    }

    @Override
    String mapToTargetPath(final TargetInfo targetInfo, final String contentPath) throws DalverixConfigException {
        final String locale = targetInfo.getCqLocale().getLocale();
        try {
            final Session session = sessionHolder.getSession();
            try {
                // For "/apps/i18n/en" the root is "/apps/i18n", and locale "de" selects the child
                // whose jcr:language is "de".
                final Node dictionaryRoot = session.getNode(contentPath).getParent();
                final Node targetLanguageBranch = new Dictionary(dictionaryRoot).getBranchForLanguage(locale);

                if (targetLanguageBranch == null) {
                    throw new DalverixConfigException("Could not find existing dictionary language branch for " + locale);
                }

                return targetLanguageBranch.getPath();
            } finally {
                // Logged out in finally so the session ends whether the lookup returns or throws.
                session.logout();
            }
        } catch (RepositoryException | DalverixRepositoryException e) {
            // Repository and session failures surface as DalverixConfigException, so callers
            // handle one type.
            throw new DalverixConfigException(e);
        }
    }

    @Override
    protected DictionaryTargetInfo getTargetInfo(Node node) throws RepositoryException {
        return new DictionaryTargetInfo(node);
    }
}
