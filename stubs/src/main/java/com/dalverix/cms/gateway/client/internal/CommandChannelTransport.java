// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.internal;

/**
 * The command channel's transport. In the stand-in the commands come from the in-process service
 * ({@link com.dalverix.stub.ContextHub}), so a transport carries nothing.
 */
public interface CommandChannelTransport {
}
