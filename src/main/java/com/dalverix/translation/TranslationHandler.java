/*
 * Contract for handlers: extractNodes returns the nodes found from a node and a set of source
 * paths, and copyAndSave turns a node, site configuration and settings into submissions.
 */
package com.dalverix.translation;

import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public interface TranslationHandler {

    Collection<Node> extractNodes(Node node, Collection<String> sourcePaths) throws RepositoryException;

    Collection<Submission> copyAndSave(Node node, DalverixSiteConfig siteConfig, TranslationSettings settings) throws DalverixException;
}
