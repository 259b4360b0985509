/*
 * Finds tag site configs under a root path chosen by the caller. Nothing is cached, so every call
 * reloads all configs from the repository and sorts them by name. findBySourcePath reuses findAll
 * and returns the first config in that order whose source path fits. The repository reference is
 * managed by the OSGi bind and unbind methods.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import com.dalverix.translation.dao.smartlingsiteconfig.TagDalverixSiteConfigRepository;
import com.dalverix.translation.model.smartlingsiteconfig.TagDalverixSiteConfig;

import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(TagDalverixSiteConfigService.class)
@Component
public class TagDalverixSiteConfigService {

  private static final Logger LOGGER = LoggerFactory.getLogger(TagDalverixSiteConfigService.class);

  @Reference
  TagDalverixSiteConfigRepository tagDalverixSiteConfigRepository;

  /**
   * A null or empty list from the repository is returned as is, without sorting.
   */
  public List<TagDalverixSiteConfig> findAll(Session session, String configsRootPath) throws RepositoryException {
    List<TagDalverixSiteConfig> dalverixSiteConfigs = tagDalverixSiteConfigRepository.loadAll(session, configsRootPath);
    if (CollectionUtils.isNotEmpty(dalverixSiteConfigs)) {
      Collections.sort(dalverixSiteConfigs, new ConfigNameComparator());
    }
    return dalverixSiteConfigs;
  }

  /**
   * This lookup costs a full reload and sort on every call. With several fitting configs, the one
   * whose name sorts first wins.
   */
  public TagDalverixSiteConfig findBySourcePath(Session session, String sourcePath, String configsRootPath) throws RepositoryException {
    List<TagDalverixSiteConfig> tagDalverixSiteConfigs = findAll(session, configsRootPath);
    if (CollectionUtils.isEmpty(tagDalverixSiteConfigs)) {
      LOGGER.trace("No configs found.");
      return null;
    }
    for (TagDalverixSiteConfig siteConfig : tagDalverixSiteConfigs) {
      if (siteConfig.fitsBySourcePath(sourcePath)) {
        LOGGER.trace("Config is {} for path {}.", siteConfig, sourcePath);
        return siteConfig;
      }
    }
    LOGGER.trace("There are no configs matching the source path '{}'.", sourcePath);
    return null;
  }

  protected void bindTagDalverixSiteConfigRepository(TagDalverixSiteConfigRepository tagDalverixSiteConfigRepository) {
    this.tagDalverixSiteConfigRepository = tagDalverixSiteConfigRepository;
  }

  /**
   * The field is cleared only when the departing instance is the one held, so an unbind that
   * arrives after a rebind leaves the newer reference in place.
   */
  protected void unbindTagDalverixSiteConfigRepository(TagDalverixSiteConfigRepository repository) {
    if (tagDalverixSiteConfigRepository == repository) {
      tagDalverixSiteConfigRepository = null;
    }
  }
}
