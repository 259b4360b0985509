package com.dalverix.services.serialization;

/**
 * Maps absolute repository paths to the form stored in each file entry.
 */
interface RelativePathResolver {

    /**
     * resolve absolute property path to relative (starting from page properties)
     */
    String resolveRelativePath(String absolutePath);
    
}
