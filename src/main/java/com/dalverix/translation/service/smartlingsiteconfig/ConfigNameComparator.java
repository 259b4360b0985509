/*
 * Orders site configs by config name in natural String order, with null names sorted first.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.Comparator;

public class ConfigNameComparator<T extends DalverixSiteConfig> implements Comparator<T> {

    @Override
    public int compare(T o1, T o2) {
        String firstConfigName = o1.getConfigName();
        String secondConfigName = o2.getConfigName();
        // Reference equality catches two nulls, and the same string instance, before the null
        // checks; for example, null against "a" gives -1.
        if (firstConfigName == secondConfigName) {
            return 0;
        }
        if (firstConfigName == null) {
            return -1;
        } else if (secondConfigName == null) {
            return 1;
        } else {
            return firstConfigName.compareTo(secondConfigName);
        }
    }
}
