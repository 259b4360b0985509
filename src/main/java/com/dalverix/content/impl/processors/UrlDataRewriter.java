/*
 * Rewrites links to source-language content inside string properties of a copied tree so they
 * point at target-language paths. activate builds pathPredicate from the excluded and included
 * path lists. doProcessing then walks nodes through processNode and passes each eligible string
 * value to process, which runs it through every site config from DalverixSiteConfigService; a
 * property is written back only when some value changed. Values starting with a slash are scanned
 * as bare paths, others for quoted paths, and each match that pathPredicate accepts is mapped by
 * the site config's mapToTargetPath.
 */
package com.dalverix.content.impl.processors;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;
import com.dalverix.content.LanguageCopyProcessor;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.ArrayUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * Rewrites internal URLs in string properties of a content tree to their target language paths.
 */
@Service
@Component(label="Dalverix - Internal URL Rewriter", 
  metatype=true,
  description =
  "Rewrites internal (relative) URLs in path properties and text. "
  + "Property must contain only path to a node or path should be in quotes if property contains a text")
@Properties({
	// Redeclares enabled with a default of true for this component, overriding the base class
	// default of false.
	@Property(name="enabled",
			boolValue=true,
			label="Enabled",
			description="Will do nothing if disabled."),
	@Property(name = UrlDataRewriter.EXCLUDED_FIELDS,
    label = "Excluded fields",
    cardinality = Integer.MAX_VALUE,
		description = "List of excluded fields"),
	@Property(name = UrlDataRewriter.EXCLUDED_PATHS,
			label = "Excluded content path",
			cardinality = Integer.MAX_VALUE,
			description = "Allow disable search of links which placed in to entered directories"),
	@Property(name = UrlDataRewriter.INCLUDED_PATHS,
			label = "Included content path(from excluded)",
			cardinality = Integer.MAX_VALUE,
			description = "Enable subdirectory from any disabled content path")
})

public class UrlDataRewriter
 extends BaseLanguageCopyProcessor
 implements LanguageCopyProcessor {

  static final String EXCLUDED_FIELDS = "excluded.fields";
  static final String EXCLUDED_PATHS="excluded.paths";
  static final String INCLUDED_PATHS="included.paths";

  private static final String QUOTES_GROUP_PATTERN = "([\"\'])";

  // Nodes with these names are skipped together with their whole subtree.
  private static final String[] SYSTEM_NODE_NAMES = {"cq:LiveSyncConfig"};

  @Reference
  private DalverixSiteConfigService dalverixSiteConfigService;

  private Set<String> ignoredNodes = Sets.newHashSet(SYSTEM_NODE_NAMES);

  // Stays null when the excluded.fields setting is absent; ArrayUtils.contains then returns false
  // for every name, so no field is excluded.
  private String[] excludedFields;

  // Rejects every path until activate replaces it, so nothing is rewritten before activation.
  private Predicate<String> pathPredicate = Predicates.alwaysFalse();

  @Override
  @Activate
  public void activate(Map<String,Object> properties) {
    super.activate(properties);
    if (properties.get(EXCLUDED_FIELDS) != null) {
      excludedFields = PropertiesUtil.toStringArray(properties.get(EXCLUDED_FIELDS), new String[0]);
    }
    Object excludePaths = properties.get(EXCLUDED_PATHS);
    Predicate<String> excludedPathsPredicate;
    if (excludePaths == null) {
      excludedPathsPredicate = Predicates.alwaysTrue();
    } else {
      excludedPathsPredicate = Predicates.not(new StartFromPredicate(PropertiesUtil.toStringArray(excludePaths)));
    }

    Object includedPaths = properties.get(INCLUDED_PATHS);
    Predicate<String> includedPathsPredicate;
    if (includedPaths == null) {
      includedPathsPredicate = Predicates.alwaysFalse();
    } else {
      includedPathsPredicate = new StartFromPredicate(PropertiesUtil.toStringArray(includedPaths));
    }
    // A path is rewritten when it is outside every excluded prefix or inside some included prefix.
    // With excluded /content/a and included /content/a/b: /content/c passes, /content/a/x fails
    // both tests and is skipped, and /content/a/b/y passes through the include. With no excluded
    // setting every path passes, so the included list has no effect.
    pathPredicate = Predicates.or(excludedPathsPredicate, includedPathsPredicate);
  }

  @Override
  protected void doProcessing(Resource targetResource, String targetLanguage) {
    processNode(targetResource.adaptTo(Node.class), targetLanguage);
	}

  private void processNode(Node targetNode, String targetLanguage) {
    try {
      if (ignoredNodes.contains(targetNode.getName())) {
        LOGGER.debug("Skip processing of node path=\"{}\"", targetNode.getPath());
      } else {
        LOGGER.debug("Start processing of node path=\"{}\" with language=\"{}\"", targetNode.getPath(), targetLanguage);
        processNodeProperties(targetNode, targetLanguage);
        // When a node has jcr:content, only that child is descended, so other children such as
        // nested pages under a page node are not visited; otherwise all children are walked.
        if (targetNode.hasNode("jcr:content")) {
          processNode(targetNode.getNode("jcr:content"), targetLanguage);
        } else {
          NodeIterator nodes = targetNode.getNodes();
          while (nodes.hasNext()) {
            processNode(nodes.nextNode(), targetLanguage);
          }
        }
      }
    } catch (RepositoryException e) {
      LOGGER.error("Error on URI property processing: ", e);
    }
  }

  private void processNodeProperties(Node targetNode, String targetLanguage) throws RepositoryException {
    PropertyIterator properties = targetNode.getProperties();
    while (properties.hasNext()) {
      javax.jcr.Property property = properties.nextProperty();
      // Only STRING properties not named in excludedFields are examined; other types are never
      // rewritten.
      if (!ArrayUtils.contains(excludedFields, property.getName()) && (property.getType() == PropertyType.STRING)) {
        if (property.isMultiple()) {
          processMultipleProperty(targetLanguage, property);
        } else {
          processSingleProperty(targetLanguage, property);
        }
      }
    }
  }

  private void processSingleProperty(String targetLanguage, javax.jcr.Property property) throws RepositoryException {
    LOGGER.trace("Process single-valued property=\"{}\"", property.getName());
    Optional<String> result = process(property.getString(), targetLanguage);
    if (result.isPresent()) {
      LOGGER.debug("Parser rewrites URL in property=\"{}\" from '{}' to '{}'", property.getName(), property.getString(), result.get());
      property.setValue(result.get());
    }
  }

  private void processMultipleProperty(String targetLanguage, javax.jcr.Property property) throws RepositoryException {
    LOGGER.trace("Process multi-valued property=\"{}\"", property.getName());
    Value[] values = property.getValues();
    boolean changed = false;
    for (int i = 0; i < values.length; i++) {
      Value value = values[i];
      Optional<String> result = process(value.getString(), targetLanguage);
      if (result.isPresent()) {
        // Rewritten entries get new Value objects from the session's ValueFactory, unchanged
        // entries keep their original Value, and the array is set back only if at least one entry
        // changed.
        Value newValue = property.getSession().getValueFactory().createValue(result.get());
        values[i] = newValue;
        changed = true;
        LOGGER.debug("Parser rewrites URL in property=\"{}\" from '{}' to '{}'", property.getName(), value.getString(), result.get());
      }
    }
    if (changed) {
      property.setValue(values);
    }
  }

  private Optional<String> process(String input, String targetLanguage) {
    String output = input;
    try {
      // Site configs are fetched again for each value. Each config is applied in turn to the
      // output of the previous one, while the slash-or-quote choice is made once from the original
      // input's first character.
      List<DalverixSiteConfig> siteConfigs = dalverixSiteConfigService.findAll();
      for (DalverixSiteConfig siteConfig : siteConfigs) {
        if (input.startsWith("/")) {
          output = processValueThatStartsWithSlash(output, targetLanguage, siteConfig);
        } else {
          output = processValueThatStartsWithQuotes(output, targetLanguage, siteConfig);
        }
      }
    } catch (RepositoryException e) {
      LOGGER.error("Error on getting site config", e);
      // Returning absent on a lookup failure means the caller leaves the property untouched.
      return Optional.absent();
    }
    // Absent also signals an unchanged value, which lets callers skip the write.
    return output.equals(input) ?  Optional.<String>absent() : Optional.of(output);
  }

  private String processValueThatStartsWithQuotes(String input, String targetLanguage, DalverixSiteConfig siteConfig) {
    String output = input;
    // Group 1 is the opening quote, and group 2 is the source path plus the shortest run of
    // non-whitespace up to group 3, a quote or whitespace. In <a href="/content/site/en/p.html">
    // with source path /content/site/en, group 2 is /content/site/en/p.html and both quotes are
    // put back around the mapped path.
    String patternString =
        QUOTES_GROUP_PATTERN
        + "(" + Pattern.quote(siteConfig.getSourcePath()) + "(?:[^\\s]*?)" + ")"
        + "([\"\'\\s])";
    Pattern pattern = Pattern.compile(patternString);
    Matcher matcher = pattern.matcher(input);
    while (matcher.find()) {
      String originalValue = matcher.group(2);
      String link = matcher.group(0);
      if (pathPredicate.apply(originalValue)) {
        String processedValue = matcher.group(1) + localizePath(targetLanguage, siteConfig, originalValue) + matcher.group(3);
        // String.replace swaps every occurrence of the whole matched text in the output, including
        // repeats later in the string.
        output = output.replace(link, processedValue);
      }
    }
    return output;
  }

  private String processValueThatStartsWithSlash(String input, String targetLanguage, DalverixSiteConfig siteConfig) {
    String output = input;
    // The path body stops before brackets, |, *, ;, ., ?, #, quotes and whitespace, and the ending
    // group must be one of ;.?#, a quote, whitespace or end of input. For /content/site/en/p.html
    // with source path /content/site/en, group 1 is /content/site/en/p and group 2 is the dot, so
    // only that part is mapped and html stays after it.
    String nonCapturedEnding = "(?>[^\\[\\]|*;.?#\"\'\\s]+)*";
    String endingGroupPattern = "([;.?#\"\'\\s]|$)";
    String patternString = "(" + Pattern.quote(siteConfig.getSourcePath()) + nonCapturedEnding + ")" + endingGroupPattern;
    Pattern pattern = Pattern.compile(patternString);
    Matcher matcher = pattern.matcher(input);
    while (matcher.find()) {
      String originalValue = matcher.group(1);
      String link = matcher.group(0);
      if (pathPredicate.apply(originalValue)){
        String processedValue = localizePath(targetLanguage, siteConfig, originalValue) + matcher.group(2);
        output = output.replace(link, processedValue);
      }
    }
    return output;
  }

  private String localizePath(String targetLanguage, DalverixSiteConfig config, String pathValue) {
    try {
      // On DalverixConfigException the path is returned as is, so that match is left unchanged.
      return config.mapToTargetPath(pathValue, targetLanguage);
    } catch (DalverixConfigException e) {
      LOGGER.error("Error on target path calculation", e);
      return pathValue;
    }
  }

  protected void bindDalverixSiteConfigService(DalverixSiteConfigService dalverixSiteConfigService) {
    this.dalverixSiteConfigService = dalverixSiteConfigService;
  }

  protected void unbindDalverixSiteConfigService(DalverixSiteConfigService dalverixSiteConfigService) {
    if (this.dalverixSiteConfigService == dalverixSiteConfigService){
      this.dalverixSiteConfigService = null;
    }
  }

  // Matches a string that starts with any of the configured prefixes; an empty prefix list matches
  // nothing.
  class StartFromPredicate implements Predicate<String> {

    private final String[] paths;

    StartFromPredicate(String[] paths) {
      this.paths = paths;
    }

    @Override
    public boolean apply(String s) {
      for(String path : paths) {
        if (s.startsWith(path)) {
          return true;
        }
      }
      return false;
    }
  }

}
