package com.dalverix.translation.datasource;

/**
 * A target language: its CQ locale code and its display name.
 */
public class LanguageCopy {

    private final String code;
    private final String name;

    public LanguageCopy(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
