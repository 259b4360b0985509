package com.dalverix.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a translated file into the properties to write: each relative path of the file is put
 * under the target path.
 */
@Service(TranslatedPropertiesExtractor.class)
@Component
public class TranslatedPropertiesExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranslatedPropertiesExtractor.class);

    /**
     * With target path "/content/site/de/page", the path "jcr:content/par/text/text" gives the
     * property "/content/site/de/page/jcr:content/par/text/text".
     */
    public Iterable<TranslatedProperty> extract(DalverixFile dalverixFile, String sourcePath, String targetPath) {
        List<TranslatedProperty> properties = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : dalverixFile.getValuesByPath().entrySet()) {
            properties.add(new TranslatedProperty(targetPath + "/" + entry.getKey(), entry.getValue()));
        }
        LOGGER.debug("Extracted {} translated properties of source path=\"{}\" for target path=\"{}\"",
                properties.size(), sourcePath, targetPath);
        return properties;
    }
}
