/*
 * Exposes one flag telling uploads whether to attach namespaces.
 */
package com.dalverix.translation.job;

public interface StringSharingProcessor {

    boolean useNamespaces();
}
