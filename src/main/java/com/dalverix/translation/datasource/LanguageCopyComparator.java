package com.dalverix.translation.datasource;

import java.util.Comparator;

/**
 * Comparator for {@link LanguageCopy} by name
 */
final class LanguageCopyComparator implements Comparator<LanguageCopy> {
    /**
     * Orders by name, then by code. A null name or code throws NullPointerException.
     */
    @Override
    public int compare(LanguageCopy o1, LanguageCopy o2) {
        final int byName = o1.getName().compareTo(o2.getName());
        return byName != 0 ? byName : o1.getCode().compareTo(o2.getCode());
    }
}
