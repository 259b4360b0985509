/*
 * Holds the options for one send. The target locale codes are fixed at construction as an
 * immutable copy, so later changes to the caller's collection have no effect. Bulk defaults to
 * false, and the revision strategy defaults to DEFAULT and can never be set to null.
 */
package com.dalverix.translation;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Objects;

public final class TranslationSettings {

    private final Collection<String> targetCqLocaleCodes;
    private boolean bulk;
    private RevisionStrategy revisionStrategy = RevisionStrategy.DEFAULT;

    public TranslationSettings(Collection<String> targetCqLocaleCodes) {
        // ImmutableList.copyOf throws NullPointerException if any locale code is null.
        this.targetCqLocaleCodes = ImmutableList.copyOf(targetCqLocaleCodes);
    }

    public Collection<String> getTargetCqLocaleCodes() {
        return targetCqLocaleCodes;
    }

    public boolean isBulk() {
        return bulk;
    }

    public void setBulk(boolean bulk) {
        this.bulk = bulk;
    }

    public void setRevisionStrategy(RevisionStrategy revisionStrategy) {
        this.revisionStrategy = Objects.requireNonNull(revisionStrategy, "Revision strategy can not be null");
    }

    public RevisionStrategy getRevisionStrategy() {
        return revisionStrategy;
    }

    /**
     * DEFAULT stands when the request gives no choice; NEW and PUBLISHED are chosen from a boolean
     * in TranslationProcessorImpl.
     */
    public static enum RevisionStrategy {
        DEFAULT, NEW, PUBLISHED
    }
}
