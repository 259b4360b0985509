/*
 * Lists the kinds of site configuration and treats DIGITAL_ASSET and MEDIA_FILE as digital,
 * whether given as a constant or as a case-insensitive name.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

public enum DalverixSiteConfigType {
    CONTENT, DIGITAL_ASSET, DICTIONARY, MEDIA_FILE, TAG;

    public Boolean isDigital() {
        return equals(DIGITAL_ASSET) || equals(MEDIA_FILE);
    }

    public static Boolean isDigitalConfigName(String configName) {
        return DIGITAL_ASSET.name().equalsIgnoreCase(configName) || MEDIA_FILE.name().equalsIgnoreCase(configName);
    }
}
