// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.command;

/**
 * Receives the events and commands of a connected gateway client.
 */
public interface CommandChannelHandler {

    void onConnect();

    void onDisconnect();

    void onError(Throwable throwable);

    void onGetHtmlCommand(GetHtmlCommand command);

    void onGetResourceCommand(GetResourceCommand command);
}
