package com.dalverix.translation.datasource;

import java.util.Comparator;

/**
 * Comparator for %LanguageCopy% by name
 */
final class LanguageCopyComparator implements Comparator<LanguageCopy> {
    /**
     * Orders by name only. A null name throws NullPointerException.
     */
    @Override
    public int compare(LanguageCopy o1, LanguageCopy o2) {
        return o1.getName().compareTo(o2.getName());
    }
}
