// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.file;

/**
 * File types the service accepts, as listed under /etc/dalverix/filetypes. lookup() matches the
 * identifier, which for plain text is not the extension (the project maps "txt" itself).
 */
public enum FileType {
    PLAIN_TEXT("plain_text"),
    XML("xml"),
    HTML("html"),
    JSON("json"),
    DOCX("docx");

    private final String identifier;

    FileType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * The type with this identifier (case ignored), or null.
     */
    public static FileType lookup(String identifier) {
        for (FileType type : values()) {
            if (type.identifier.equalsIgnoreCase(identifier)) {
                return type;
            }
        }
        return null;
    }
}
