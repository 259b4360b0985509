// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.web.api.v2;

import java.util.List;

/**
 * One page of a list, with the number of all matching items.
 */
public class ListResponse<T> {

    private final List<T> items;
    private final int totalCount;

    public ListResponse(List<T> items, int totalCount) {
        this.items = items;
        this.totalCount = totalCount;
    }

    public List<T> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
