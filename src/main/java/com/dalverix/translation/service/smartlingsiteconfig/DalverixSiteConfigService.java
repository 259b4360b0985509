/*
 * Declares the contract for finding translation site configs stored in the JCR repository: listing
 * all of them, picking one by source path (optionally narrowed by config type), or by target path,
 * and saving or deleting them. Overloads that take a Session run against the caller's session; the
 * others leave the choice of session to the implementation.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import com.google.common.base.Optional;
import com.dalverix.translation.dto.DalverixSiteConfigDto;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.tuple.Pair;

public interface DalverixSiteConfigService {
  /**
   * Root node for stored configs; the content service starts from it and observes it for changes.
   */
  String DEFAULT_CONFIGS_LOCATION = "/etc/dalverix/configuration";

  List<DalverixSiteConfig> findAll() throws RepositoryException;

  List<DalverixSiteConfig> findAll(Session session) throws RepositoryException;

  DalverixSiteConfig findBySourcePath(String sourcePath) throws RepositoryException;

  /**
   * The config comes back paired with the TargetInfo for that path, inside Guava's Optional rather
   * than a null.
   */
  Optional<Pair<DalverixSiteConfig, TargetInfo>> findByTargetPath(String targetPath) throws RepositoryException;

  DalverixSiteConfig findBySourcePath(Session session, String sourcePath) throws RepositoryException;

  DalverixSiteConfig findBySourcePath(String sourcePath, DalverixSiteConfigType type) throws RepositoryException;

  DalverixSiteConfig findBySourcePath(Session session, String sourcePath, DalverixSiteConfigType type) throws RepositoryException;

  /**
   * nodeName is a node name under the configs root, not a full path.
   */
  void delete(Session session, String nodeName) throws RepositoryException;

  void save(Session session, DalverixSiteConfigDto dalverixSiteConfigDto) throws RepositoryException;

  /**
   * DigitalAssetDalverixSiteConfigService gets the root path from the static
   * ContentDalverixSiteConfigService.getDalverixSiteConfigRootPath() instead of this method.
   */
  @Deprecated
  String getDalverixSiteConfigRootPath();
}
