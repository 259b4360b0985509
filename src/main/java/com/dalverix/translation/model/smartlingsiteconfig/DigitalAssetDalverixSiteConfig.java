/*
 * Site configuration for digital assets that adds a list of file types, loaded from the
 * multi-valued fileTypes property after the base constructor and written back by save. Target
 * paths either replace the source path with a configured target path or, when none is set, insert
 * the CQ locale before the file extension.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalAssetDalverixSiteConfig extends DalverixSiteConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixSiteConfig.class);

    private List<String> fileTypes = Lists.newArrayList();

    public DigitalAssetDalverixSiteConfig(Node contentNode) throws RepositoryException {
        super(contentNode);
        // Runs after super because the fileTypes field is initialised only once the base
        // constructor returns.
        initializeFileTypes();
    }

    private void initializeFileTypes() throws RepositoryException {
        if (contentNode.hasProperty(FILE_TYPES)) {
            for (Value fileType : contentNode.getProperty(FILE_TYPES).getValues()) {
                fileTypes.add(fileType.getString());
            }
        }
    }

    public List<String> getFileTypes() throws RepositoryException {
        return fileTypes;
    }

    public void setFileTypes(String[] fileTypes) throws RepositoryException {
        // Copies the array into a new list; the change reaches the node only on save.
        this.fileTypes = Lists.newArrayList(fileTypes);
    }

    @Override
    public List<DigitalAssetTargetInfo> getTargetInfoList() {
        List<DigitalAssetTargetInfo> list = new ArrayList<DigitalAssetTargetInfo>();
        for (TargetInfo targetInfo : super.getBaseTargetInfoList()) {
            list.add((DigitalAssetTargetInfo) targetInfo);
        }
        return list;
    }

    @Override
    public String mapToTargetPath(final TargetInfo targetInfo, final String contentPath) {
        final String pathWithoutExtension = FilenameUtils.removeExtension(contentPath);
        final String extension = FilenameUtils.getExtension(contentPath);

        if (StringUtils.isEmpty(targetInfo.getTargetPath())) {
            // "/content/dam/img.png" with locale "de" gives "/content/dam/img-de.png"; a path
            // without extension, such as "/content/dam/doc", gives "/content/dam/doc-de".
            return pathWithoutExtension + "-" + targetInfo.getCqLocale().getLocale() + (extension.isEmpty() ? "" : "." + extension);
        } else {
            return contentPath.replace(this.getSourcePath(), targetInfo.getTargetPath());
        }
    }

    @Override
    protected DigitalAssetTargetInfo getTargetInfo(Node node) throws RepositoryException {
        return new DigitalAssetTargetInfo(node);
    }

    @Override
    public void save() {
        super.save();
        try {
            // Written separately as a multi-valued property because the base class keeps fileTypes
            // out of its buffered content.
            contentNode.setProperty(FILE_TYPES, fileTypes.toArray(new String[fileTypes.size()]));
        } catch (RepositoryException e) {
            LOGGER.error("Can not write property '{}'", fileTypes, e);
        }
    }
}
