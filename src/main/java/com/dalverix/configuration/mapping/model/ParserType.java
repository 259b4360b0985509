package com.dalverix.configuration.mapping.model;

/**
 * <p>
 * Represents type of parser for a property definition
 * </p>
 *
 */

public interface ParserType{
    /**
     * Values are plain strings, stored as-is in PropertyConfig.parserType.
     */
    public static final String TEXT = "txt";
    public static final String HTML = "html";
}
