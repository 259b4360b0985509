/*
 * Immutable value holding one translatable item: the property path, its text, its parser type and
 * an optional key. The three-argument constructor leaves the key null; only the four-argument form
 * sets it, and DictionarySerializer uses that form for message keys.
 */
package com.dalverix.services.serialization;

class FileEntry {

    private final String path;
    private final String value;
    private final String parserType;
    private final String key;

    FileEntry(String path, String value, String parserType) {
        this.path = path;
        this.value = value;
        this.parserType = parserType;
        this.key = null;
    }

    FileEntry(String path, String value, String parserType, String key) {
        this.path = path;
        this.value = value;
        this.parserType = parserType;
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public String getParserType() {
        return parserType;
    }
}
