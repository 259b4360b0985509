// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.file.parameters;

/**
 * Which translations a download returns. The names are those listed under
 * /etc/dalverix/retrievaltypes. The stand-in returns the same for each: the translation a
 * translator put in the folder, else the source.
 */
public enum RetrievalType {
    PUBLISHED,
    PENDING,
    PSEUDO
}
