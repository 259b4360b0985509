/*
 * Holds one translation target read from a repository node. Each property except the node type is
 * copied as a string into the content map, and a CqLocale is loaded from the path stored under
 * cqLocalePath. The getters and setters read and write that map, getLocale chooses which locale to
 * report, and save writes the map back onto the node. The setters change only the map:
 * setCqLocalePath does not reload the CqLocale resolved in the constructor.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalverix.translation.model.CqLocale;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TargetInfo {

    private final static Logger LOGGER = LoggerFactory.getLogger(TargetInfo.class);

    public static final String TARGET_PATH = "targetPath";
    public static final String CQ_LOCALE_PATH = "cqLocalePath";
    public static final String DALVERIX_LOCALE = "dalverixLocale";

    private final Node contentNode;
    /**
     * Maps each property name to its string value; subclasses share it, and it is the only state
     * that save persists.
     */
    protected final Map<String, String> content = Maps.newHashMap();

    private CqLocale cqLocale = null;

    public TargetInfo(Node contentNode) throws RepositoryException {
        this.contentNode = contentNode;
        // A null node gives an empty target with no locale, and save later does nothing for it.
        if (null == contentNode) {
            return;
        }
        PropertyIterator props = contentNode.getProperties();
        if (null == props) {
            return;
        }
        while (props.hasNext()) {
            Property valuePairProperty = props.nextProperty();
            // Skipped so the node type never enters the map and is not written back by save.
            List<String> innerJcrProps = Lists.newArrayList("jcr:primaryType");
            if (innerJcrProps.contains(valuePairProperty.getName())) {
                continue;
            }
            // getString throws for a multi-valued property, and that exception stops construction.
            content.put(valuePairProperty.getName(), valuePairProperty.getString());
        }
        if (StringUtils.isNotEmpty(getCqLocalePath())) {
            // The locale node is loaded only if it exists in the node's own session; a missing
            // path leaves cqLocale null instead of failing.
            cqLocale = contentNode.getSession().nodeExists(getCqLocalePath())
                    ? new CqLocale(contentNode.getSession().getNode(getCqLocalePath()))
                    : null;
        } else {
            cqLocale = null;
        }
    }

    public Node getContentNode() {
        return contentNode;
    }

    public String getCqLocalePath() {
        return content.get(CQ_LOCALE_PATH);
    }

    public void setCqLocalePath(String cqLocalePath) {
        content.put(CQ_LOCALE_PATH, cqLocalePath);
    }

    public CqLocale getCqLocale() {
        return cqLocale;
    }

    public String getDalverixLocale() {
        return content.get(DALVERIX_LOCALE);
    }

    public void setDalverixLocale(String dalverixLocale) {
        content.put(DALVERIX_LOCALE, dalverixLocale);
    }

    /**
     * Always null in this base class, even when the map holds targetPath; toString reads that key
     * from the map directly.
     */
    public String getTargetPath() {
        return null;
    }

    /**
     * A non-empty Dalverix locale wins; otherwise the CQ locale is used with underscores turned
     * to hyphens, e.g. "en_US" becomes "en-US". Returns "" when neither is set, never null.
     */
    public String getLocale() {
        String ret = getDalverixLocale();
        if (StringUtils.isEmpty(ret)) {
            CqLocale cqLocale = getCqLocale();
            if (null != cqLocale && StringUtils.isNotEmpty(cqLocale.getLocale())) {
                ret = cqLocale.getLocale().replace("_", "-");
            } else {
                ret = "";
            }
        }
        return ret;
    }

    public void save() {
        try {
            // Nothing is written for a null node or a closed session. If the liveness check itself
            // throws, the error is logged and the writes are still tried.
            if (contentNode == null || !contentNode.getSession().isLive()) {
                return;
            }
        } catch (RepositoryException e) {
            LOGGER.error("Target info can't be saved", e);
        }
        // Each property is written on its own, so one failed write is logged and the rest still go
        // ahead. The session is not saved here, so the changes persist only when the caller saves
        // it.
        for (Map.Entry<String, String> entry : content.entrySet()) {
            try {
                contentNode.setProperty(entry.getKey(), entry.getValue());
            } catch (RepositoryException e) {
                LOGGER.error("Can not write property '{}'", entry.getKey(), e);
            }
        }
    }

    @Override
    public String toString() {
        // Prints the CQ locale code, not the path stored in the map.
        return "TargetInfo{" +
                "dalverixLocale=" + getDalverixLocale() +
                ", cqLocale=" + (cqLocale != null ? cqLocale.getLocale() : null) +
                ", targetPath=" + content.get(TARGET_PATH) +
                '}';
    }
}
