/*
 * Places a copied page among its target siblings by mirroring the source order. It lists the
 * source page's siblings, keeps those that come after the source page, and returns the name of the
 * first one that also exists by name under the target parent. Null means a parent is missing or no
 * such sibling exists.
 */
package com.dalverix.content;

import com.day.cq.wcm.api.Page;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

class OrderResolverImpl implements OrderResolver {

    @Override
    public String getNextPageName(Page sourcePage, Page targetPage) {
        Page sourcePageParent = sourcePage.getParent();
        Page targetPageParent = targetPage.getParent();

        // A root page has no parent, so there is no sibling order to mirror.
        if ((sourcePageParent != null) && (targetPageParent != null)) {
            List<Page> pagesOnSameLevelInSourceTree = Lists.newArrayList(sourcePageParent.listChildren());
            List<Page> pagesOnSameLevelInTargetTree = Lists.newArrayList(targetPageParent.listChildren());

            // With source siblings a, b, c, d, source page b and target siblings a, d, x, the
            // pages after b are c and d. c is missing from the target, but d matches, so "d" is
            // returned.
            Iterable<Page> nextPagesToSourceInSourceTree =
                    getPagesAfter(sourcePage.getName(), pagesOnSameLevelInSourceTree);

            Optional<Page> nextPageInTargetTree =
                    getNextPageInTargetTree(nextPagesToSourceInSourceTree, pagesOnSameLevelInTargetTree);
            return nextPageInTargetTree.isPresent() ? nextPageInTargetTree.get().getName() : null;
        }

        return null;
    }

    private Optional<Page> getNextPageInTargetTree(Iterable<Page> nextPagesToSourceInSourceTree,
            final List<Page> pagesOnSameLevelInTargetTree) {

        // firstMatch keeps the source order, so the nearest following source sibling that matches
        // wins.
        return FluentIterable.from(nextPagesToSourceInSourceTree)
                .firstMatch(hasPageWithSameNameInTargetTree(pagesOnSameLevelInTargetTree));
    }

    private Predicate<? super Page> hasPageWithSameNameInTargetTree(final List<Page> pagesOnSameLevelInTargetTree) {
        return new Predicate<Page>() {
            @Override
            public boolean apply(final Page nextPageInSourceTree) {
                // Every target sibling is compared by name for each candidate, so the cost grows
                // with the product of both sibling counts.
                return FluentIterable.from(pagesOnSameLevelInTargetTree).anyMatch(hasPageWithSameName
                        (nextPageInSourceTree));
            }

            private Predicate<? super Page> hasPageWithSameName(final Page nextPageInSourceTree) {
                return new Predicate<Page>() {
                    @Override
                    public boolean apply(Page pageInTargetTree) {
                        return pageInTargetTree.getName().equals(nextPageInSourceTree.getName());
                    }
                };
            }
        };
    }

    // Stateful filter: yields only the pages following the one with the given name
    private Iterable<Page> getPagesAfter(final String name, List<Page> pagesOnSameLevelInSourceTree) {
        // The predicate carries a flag, so the filtered view is only correct when it is iterated
        // once, in list order. A second pass starts with the flag already set and yields every
        // page except the named one. If no sibling has the name, nothing is yielded.
        return Iterables.filter(pagesOnSameLevelInSourceTree, new Predicate<Page>() {
            private boolean pageFound;

            @Override
            public boolean apply(Page input) {
                if (input.getName().equals(name)) {
                    pageFound = true;
                    // The named page itself is excluded; only the pages after it pass.
                    return false;
                }
                return pageFound;
            }
        });
    }
}
