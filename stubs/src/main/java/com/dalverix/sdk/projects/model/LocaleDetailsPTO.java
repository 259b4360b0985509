// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.projects.model;

public class LocaleDetailsPTO {

    private final String localeId;

    public LocaleDetailsPTO(String localeId) {
        this.localeId = localeId;
    }

    public String getLocaleId() {
        return localeId;
    }
}
