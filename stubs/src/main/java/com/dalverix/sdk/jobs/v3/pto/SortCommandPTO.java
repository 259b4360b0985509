// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

/**
 * Sort order of a list; the project sets nothing, so jobs come in creation order.
 */
public class SortCommandPTO {
}
