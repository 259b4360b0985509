/*
 * An abstract base for serializers. A subclass collects FileEntry objects, typically with
 * extractEntriesFromNodeProperties, which turns node properties into entries with paths made
 * relative by the RelativePathResolver. It then writes them with generateDoc into a file from
 * getTempFile. The root attributes and the parser written for each entry come from
 * TranslatableContentConfigurationsService. The filter and property handler are kept for
 * subclasses, which reach them through the getters.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.configuration.mapping.model.ParserType;
import com.dalverix.services.Serializer;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the file sent for translation. It is UTF-8 XML with one string element per entry:
 * <pre>
 * &lt;data placeholderFormat="..." uniqueStrings="false"&gt;
 *   &lt;string path="jcr:content/par/text/text" parser="html"&gt;Hello &amp;lt;b&amp;gt;world&amp;lt;/b&amp;gt;&lt;/string&gt;
 *   &lt;string path="greeting/sling:message" parser="html" key="greeting"&gt;Hello&lt;/string&gt;
 * &lt;/data&gt;
 * </pre>
 * The path is relative to the submission's source path, so the download writes each value back
 * under the target path. Each value of a multi-valued property is an element of its own, in
 * order, with the same path.
 */
abstract class BaseSerializer implements Serializer {

    static final String ROOT_ELEMENT = "data";
    static final String PLACEHOLDER_FORMAT_ATTRIBUTE = "placeholderFormat";
    static final String UNIQUE_STRINGS_ATTRIBUTE = "uniqueStrings";
    static final String STRING_ELEMENT = "string";
    static final String PATH_ATTRIBUTE = "path";
    static final String PARSER_ATTRIBUTE = "parser";
    static final String KEY_ATTRIBUTE = "key";

    private static final String TEMP_FILE_PREFIX = "dalverix";
    private static final String ENCODING = "UTF-8";

    private final Filter filter;
    private final PropertyHandler propertyHandler;
    private final RelativePathResolver relativePathResolver;
    private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

    /**
     * For serializers that copy a file as it is and write no XML.
     */
    BaseSerializer() {
        // All four collaborators stay null, so on such an instance asRelativePath,
        // extractEntriesFromNodeProperties and generateDoc fail with NullPointerException.
        this(null, null, null, null);
    }

    /**
     * Every property is accepted and gets the default (html) parser.
     */
    BaseSerializer(RelativePathResolver relativePathResolver,
                   TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        this(Filter.ACCEPT_ALL, PropertyHandler.DEFAULT, relativePathResolver, translatableContentConfigurationsService);
    }

    BaseSerializer(Filter filter, PropertyHandler propertyHandler, RelativePathResolver relativePathResolver,
                   TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        this.filter = filter;
        this.propertyHandler = propertyHandler;
        this.relativePathResolver = relativePathResolver;
        this.translatableContentConfigurationsService = translatableContentConfigurationsService;
    }

    protected Filter getFilter() {
        return filter;
    }

    protected PropertyHandler getPropertyHandler() {
        return propertyHandler;
    }

    /**
     * The extension becomes the temp file's suffix, and a null extension gives ".tmp". The file is
     * not deleted here, so the caller owns it.
     */
    protected File getTempFile(String extension) throws IOException {
        return File.createTempFile(TEMP_FILE_PREFIX, extension);
    }

    protected String asRelativePath(String absolutePath) {
        return relativePathResolver.resolveRelativePath(absolutePath);
    }

    /**
     * One entry per value of each STRING property of the node that the filter accepts.
     */
    protected Collection<FileEntry> extractEntriesFromNodeProperties(Node node, Filter filter,
                                                                     PropertyHandler propertyHandler) throws RepositoryException {
        Collection<FileEntry> entries = new ArrayList<>();
        PropertyIterator properties = node.getProperties();
        while (properties.hasNext()) {
            Property property = properties.nextProperty();
            // Properties of any other type, such as dates or binaries, are skipped before the
            // filter is asked, so the filter only ever sees STRING properties. This method uses
            // the filter and handler passed in as arguments, not the instance's own.
            if (property.getType() == PropertyType.STRING && filter.accept(property)) {
                String relativePath = asRelativePath(property.getPath());
                // Computed once per property and shared by all of its values.
                String parserType = propertyHandler.getParserType(property);
                // A multi-valued property ["Hello", "World"] gives two entries with the same path,
                // in value order. An empty multi-valued property gives none.
                if (property.isMultiple()) {
                    for (Value value : property.getValues()) {
                        entries.add(new FileEntry(relativePath, value.getString(), parserType));
                    }
                } else {
                    entries.add(new FileEntry(relativePath, property.getValue().getString(), parserType));
                }
            }
        }
        return entries;
    }

    protected void generateDoc(File file, Collection<FileEntry> entries) throws Exception {
        // Closing the XMLStreamWriter does not close the stream under it, so try-with-resources is
        // what closes the file, including when writing fails.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, ENCODING);
            // The same encoding is passed to the writer and to the XML declaration, so the
            // declared encoding matches the bytes written.
            writer.writeStartDocument(ENCODING, "1.0");
            // The newlines and indentation only make the file readable; they become whitespace
            // text between elements.
            writer.writeCharacters("\n");
            writer.writeStartElement(ROOT_ELEMENT);
            writer.writeAttribute(PLACEHOLDER_FORMAT_ATTRIBUTE,
                    translatableContentConfigurationsService.getPropertyXmlCommentPlaceholderFormat());
            writer.writeAttribute(UNIQUE_STRINGS_ATTRIBUTE,
                    String.valueOf(translatableContentConfigurationsService.useUniqueStrings()));
            for (FileEntry entry : entries) {
                writer.writeCharacters("\n  ");
                writer.writeStartElement(STRING_ELEMENT);
                writer.writeAttribute(PATH_ATTRIBUTE, entry.getPath());
                writer.writeAttribute(PARSER_ATTRIBUTE, getParserType(entry));
                // A null key leaves the attribute out entirely, rather than writing an empty
                // value.
                if (entry.getKey() != null) {
                    writer.writeAttribute(KEY_ATTRIBUTE, entry.getKey());
                }
                // writeCharacters escapes markup characters, so HTML in a value is sent as text,
                // and DalverixFile's getTextContent gets it back unescaped.
                writer.writeCharacters(entry.getValue());
                writer.writeEndElement();
            }
            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeCharacters("\n");
            writer.writeEndDocument();
            writer.close();
        }
    }

    /**
     * With the plain text parser disabled, every entry is parsed as HTML.
     */
    private String getParserType(FileEntry entry) {
        // Examples: parser TEXT with the text parser disabled gives HTML. TEXT with it enabled
        // stays TEXT. Any other parser type is returned unchanged.
        if (ParserType.TEXT.equals(entry.getParserType())
                && translatableContentConfigurationsService.isDisableTxtParser()) {
            return ParserType.HTML;
        }
        return entry.getParserType();
    }
}
