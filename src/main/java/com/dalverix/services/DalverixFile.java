package com.dalverix.services;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A translated file as the Dalverix File API returns it: the XML that the serializers upload,
 * with each string element's text translated. The values are grouped by the string's path
 * (relative to the submission's source path), in file order, so a multi-valued property gets all
 * its values back in order.
 */
public class DalverixFile {

    private static final String STRING_ELEMENT = "string";
    private static final String PATH_ATTRIBUTE = "path";

    private final Map<String, List<String>> valuesByPath;

    private DalverixFile(Map<String, List<String>> valuesByPath) {
        this.valuesByPath = valuesByPath;
    }

    /**
     * Content that is not well-formed XML, or that declares a DTD, fails with an IOException.
     */
    public static DalverixFile fromContent(String content) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Could not parse translated file", e);
        }

        Map<String, List<String>> valuesByPath = new LinkedHashMap<>();
        NodeList strings = document.getElementsByTagName(STRING_ELEMENT);
        for (int i = 0; i < strings.getLength(); i++) {
            Element string = (Element) strings.item(i);
            String path = string.getAttribute(PATH_ATTRIBUTE);
            List<String> values = valuesByPath.get(path);
            if (values == null) {
                values = new ArrayList<>();
                valuesByPath.put(path, values);
            }
            values.add(string.getTextContent());
        }
        return new DalverixFile(valuesByPath);
    }

    /**
     * Relative path to its values, in file order.
     */
    Map<String, List<String>> getValuesByPath() {
        return valuesByPath;
    }
}
