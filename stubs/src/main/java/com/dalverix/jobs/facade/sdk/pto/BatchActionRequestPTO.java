// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.jobs.facade.sdk.pto;

/**
 * Request to execute a batch; carries nothing the project sets.
 */
public class BatchActionRequestPTO {
}
