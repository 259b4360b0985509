package com.dalverix.services;

import java.util.List;

/**
 * The translated values of one property of the target, addressed by its absolute path.
 */
public class TranslatedProperty {

    private final String path;
    private final List<String> values;

    public TranslatedProperty(String path, List<String> values) {
        this.path = path;
        this.values = values;
    }

    public String getPath() {
        return path;
    }

    public List<String> getValues() {
        return values;
    }
}
