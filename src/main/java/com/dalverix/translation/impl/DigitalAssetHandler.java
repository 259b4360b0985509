/*
 * Handles digital assets. For each target CQ locale it copies the asset node to the locale's
 * mapped path, unless a node is already there, and records a DIGITAL_ASSET submission. It adds a
 * MEDIA_FILE submission when the file extension is listed in the config's file types. The config
 * passed in must be a DigitalAssetDalverixSiteConfig, which supplies target infos, path mapping
 * and the file type list. Submissions are fetched or created through SubmissionDao, reset to NEW,
 * and returned only when the DAO reports them saved; a locale without target info is logged and
 * skipped.
 */
package com.dalverix.translation.impl;

import com.day.cq.commons.jcr.JcrUtil;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.AssetInfoException;
import com.dalverix.exception.DalverixException;
import com.dalverix.exception.DalverixRepositoryException;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.services.submission.SubmissionOperationResult;
import com.dalverix.translation.TranslationHandler;
import com.dalverix.translation.TranslationSettings;
import com.dalverix.translation.model.smartlingsiteconfig.DigitalAssetDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DigitalAssetHandler.class)
public class DigitalAssetHandler implements TranslationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DigitalAssetHandler.class);

    @Reference
    private SubmissionDao submissionDao;

    @Override
    public Collection<Node> extractNodes(Node rootNode, Collection<String> excluded) {
        // The asset is handled as one node, and the excluded paths are not consulted.
        return Collections.singletonList(rootNode);
    }

    @Override
    public Collection<Submission> copyAndSave(Node sourceNode, DalverixSiteConfig config,
                                              TranslationSettings translationSettings) throws DalverixException {
        try {
            Collection<String> cqLocales = translationSettings.getTargetCqLocaleCodes();

            // Sized for up to two submissions per locale: one asset submission and one media file
            // submission.
            Collection<Submission> result = new ArrayList<Submission>(cqLocales.size() * 2);
            // Throws ClassCastException if the config is not a DigitalAssetDalverixSiteConfig.
            DigitalAssetDalverixSiteConfig siteConfig = (DigitalAssetDalverixSiteConfig) config;
            for (String cqLocale : cqLocales) {
                try {
                    // Copying comes first, so a missing target info throws AssetInfoException
                    // before any submission is saved for that locale.
                    copyAsset(siteConfig, sourceNode, cqLocale);
                    // checks whether the asset also needs a media file submission
                    String extension = FilenameUtils.getExtension(sourceNode.getName());
                    Boolean needsMediaFileSubmission = false;
                    List<String> fileTypes = siteConfig.getFileTypes();
                    if (fileTypes.contains(extension)) {
                        needsMediaFileSubmission = true;
                    }
                    result.addAll(saveAssetSubmissionJob(sourceNode, cqLocale, siteConfig, needsMediaFileSubmission));
                } catch (AssetInfoException e) {
                    // Because the exception is the array element after the two placeholders'
                    // values, SLF4J logs it with its stack trace.
                    LOGGER.error("Target info was not found for source path = {}, cqLocale = {}:",
                            new Object[]{sourceNode.getPath(), cqLocale, e});
                }
            }

            return result;
        } catch (RepositoryException e) {
            // A repository error from any locale ends the whole loop, so the caller gets no
            // result, even for locales already processed.
            throw new DalverixException("Got repository exception:", e);
        }
    }

    /**
     * Target info is only checked for existence here; the actual target path comes from
     * mapToTargetPath.
     */
    private void copyAsset(DigitalAssetDalverixSiteConfig siteConfig, Node sourceNode, String cqLocale)
    throws DalverixException {
        TargetInfo digitalAssetTargetInfo = siteConfig.findTargetInfoByCqLocale(cqLocale);
        if (null == digitalAssetTargetInfo) {
            throw new AssetInfoException();
        }
        String path;
        try {
            path = sourceNode.getPath();
        } catch (RepositoryException e) {
            throw new DalverixRepositoryException();
        }
        String targetPath = siteConfig.mapToTargetPath(path, cqLocale);
        copyAsset(sourceNode, targetPath);
    }

    /**
     * Splits the target path at its last slash, e.g. "/content/dam/fr/img.png" gives parent
     * "/content/dam/fr" and name "img.png". A path without a slash makes substring throw
     * StringIndexOutOfBoundsException. An existing node at the target is left untouched, so
     * repeated runs do not overwrite earlier copies. Missing parents are created as nt:folder, and
     * the session is saved right after the copy.
     */
    private void copyAsset(Node sourceNode, String targetPath) throws DalverixException {
        int splitterPosition = targetPath.lastIndexOf("/");
        String parentPath = targetPath.substring(0, splitterPosition);
        String targetName = targetPath.substring(splitterPosition + 1);
        try {
            Session session = sourceNode.getSession();
            if (!session.nodeExists(targetPath)) {
                Node parentNode;
                if (session.nodeExists(parentPath)) {
                    parentNode = session.getNode(parentPath);
                } else {
                    parentNode = JcrUtil.createPath(parentPath, "nt:folder", session);
                }
                JcrUtil.copy(sourceNode, parentNode, targetName);
                session.save();
            }
        } catch (RepositoryException e) {
            throw new DalverixRepositoryException("Error executing workflow step. Can't copy node.", e);
        }
    }

    /**
     * Yields zero, one or two submissions for one locale. The asset submission is always attempted
     * and the media file one only when requested, and each is added only if the DAO reports it
     * saved.
     */
    private Collection<Submission> saveAssetSubmissionJob(Node sourceNode, String cqLocale,
                                                          DalverixSiteConfig siteConfig, Boolean needsMediaFileSubmission) throws RepositoryException {
        Collection<Submission> result = new ArrayList<Submission>(2);
        Pair<SubmissionOperationResult, Submission> assetSubmissionOperationResult =
                saveAssetSubmission(siteConfig, sourceNode, cqLocale);
        if (assetSubmissionOperationResult.getLeft().isSaved()) {
            result.add(assetSubmissionOperationResult.getRight());
        }
        if (needsMediaFileSubmission) {
            Pair<SubmissionOperationResult, Submission> mediaFileSubmissionOperationResult =
                    saveMediaFileSubmission(siteConfig, sourceNode, cqLocale);
            if (mediaFileSubmissionOperationResult.getLeft().isSaved()) {
                result.add(mediaFileSubmissionOperationResult.getRight());
            }
        }

        return result;
    }

    /**
     * Looked up under MEDIA_FILE with the same path and locale, so it stays separate from the
     * asset's own submission. It is reset to NEW with zero word count and progress, and its title
     * gets a "File: " prefix, e.g. "File: clip.mp4".
     */
    private Pair<SubmissionOperationResult, Submission> saveMediaFileSubmission(
            DalverixSiteConfig siteConfig, Node sourceNode, String cqLocale) throws RepositoryException {
        String sourceNodeName = sourceNode.getName();
        Submission mediaFileSubmission =
                submissionDao.getExistingOrCreateNew(DalverixSiteConfigType.MEDIA_FILE, sourceNode.getPath(), cqLocale);
        mediaFileSubmission.setOriginalLocale(siteConfig.getSourceLocale().getLocale());
        mediaFileSubmission.setState(Submission.State.NEW);
        mediaFileSubmission.setWordCount(0);
        mediaFileSubmission.setProgress(0D);
        mediaFileSubmission.setConfigType(DalverixSiteConfigType.MEDIA_FILE.name());
        mediaFileSubmission.setJcrTitle("File: " + sourceNodeName);
        return Pair.of(submissionDao.save(mediaFileSubmission), mediaFileSubmission);
    }

    /**
     * Same reset as the media file submission, but keyed and typed DIGITAL_ASSET and titled with
     * the bare node name.
     */
    private Pair<SubmissionOperationResult, Submission> saveAssetSubmission(DalverixSiteConfig siteConfig,
                                                                            Node sourceNode, String cqLocale) throws RepositoryException {
        String sourceNodeName = sourceNode.getName();
        Submission assetSubmission =
                submissionDao.getExistingOrCreateNew(DalverixSiteConfigType.DIGITAL_ASSET, sourceNode.getPath(), cqLocale);
        assetSubmission.setOriginalLocale(siteConfig.getSourceLocale().getLocale());
        assetSubmission.setState(Submission.State.NEW);
        assetSubmission.setWordCount(0);
        assetSubmission.setProgress(0D);
        assetSubmission.setConfigType(DalverixSiteConfigType.DIGITAL_ASSET.name());
        assetSubmission.setJcrTitle(sourceNodeName);
        return Pair.of(submissionDao.save(assetSubmission), assetSubmission);
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(SubmissionDao submissionDao) {
        if (this.submissionDao == submissionDao) {
            this.submissionDao = null;
        }
    }
}
