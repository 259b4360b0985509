/*
 * Holds translation settings that the OSGi configuration admin supplies at activation. These are a
 * regular expression for placeholders to be masked in content, whether repeated strings are
 * treated as unique, and whether the plain-text parser is turned off in favour of HTML. activate
 * copies each property into a field, using the declared default when the property is absent. The
 * getters return those copies until the next activation.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * This configuration should be set during initial setup as changing it may result
 * in new content for translation or loss of existing translations on a page.
 */
@Service(TranslatableContentConfigurationsService.class)
@Component(metatype = true, label = "Dalverix - Translatable Content Configuration", description = "ATTENTION! This configuration should be set during initial setup as changing it may result in new content for translation or loss of existing translations on a page.")
public class TranslatableContentConfigurationsService {

  /**
   * Matches a single digit in braces, optionally followed by a number, date or time type and then
   * a style. For example it matches "{0}", "{1,number}" and "{2,date,short}". A two-digit index
   * such as "{10}" does not match.
   */
  public static final String XML_COMMENT_PLACEHOLDER_FORMAT_DEFAULT = "\\{\\d(,(number|date|time)(,[^,\\{\\}]+?)?)?}";
  @Property(label = "Custom Placeholder",
      description = "Valid regular expression (https://docs.oracle.com/javase/7/docs/api/java/util/regex/Pattern.html) which will be used by File API for masking content",
      value = XML_COMMENT_PLACEHOLDER_FORMAT_DEFAULT)
  public static final String PROPERTY_XML_COMMENT_PLACEHOLDER_FORMAT = "custom.placeholder.format";

  /**
   * Both boolean options default to false: repeated content is not made unique, and the plain-text
   * parser stays available.
   */
  private static final boolean UNIQUE_STRINGS_DEFAULT = false;
  @Property(label = "Unique strings",
      description = "If enabled, repeated content will be treated as unique for translation",
      boolValue = UNIQUE_STRINGS_DEFAULT
  )
  public static final String PROPERTY_UNIQUE_STRINGS = "unique.strings";

  private static final boolean DISABLE_TXT_PARSER_DEFAULT = false;
  @Property(label = "Disable Plain Text (TXT) parser",
      description = "By default you can use options Plain Text and HTML parsers in property mappings. If enabled, then Plain Text will be unavailable in property mappings and HTML parser will be used for all content",
      boolValue = DISABLE_TXT_PARSER_DEFAULT
  )
  public static final String PROPERTY_DISABLE_TXT_PARSER = "disable.txt.parser";

  private String propertyXmlCommentPlaceholderFormat;
  private boolean uniqueStrings;
  private boolean disableTxtParser;

  /**
   * PropertiesUtil falls back to the given default when a value is missing. A value that is
   * present is converted to a string or boolean. Nothing here checks that the placeholder pattern
   * compiles.
   */
  @Activate
  public void activate(final Map<String, Object> properties) {
    propertyXmlCommentPlaceholderFormat = PropertiesUtil.toString(properties.get(PROPERTY_XML_COMMENT_PLACEHOLDER_FORMAT),
        XML_COMMENT_PLACEHOLDER_FORMAT_DEFAULT);
    uniqueStrings = PropertiesUtil.toBoolean(properties.get(PROPERTY_UNIQUE_STRINGS), UNIQUE_STRINGS_DEFAULT);
    disableTxtParser = PropertiesUtil.toBoolean(properties.get(PROPERTY_DISABLE_TXT_PARSER), DISABLE_TXT_PARSER_DEFAULT);
  }

  public String getPropertyXmlCommentPlaceholderFormat() {
    return propertyXmlCommentPlaceholderFormat;
  }

  public boolean useUniqueStrings() {
    return uniqueStrings;
  }

  public boolean isDisableTxtParser() {
    return disableTxtParser;
  }
}
