// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.internal;

/**
 * Websocket transport. The stand-in opens no websocket; the Tyrus ClientManager the project passes
 * is taken as Object (Tyrus is not on the stand-in's class path) and not used.
 */
public class CommandChannelWebsocketTransport implements CommandChannelTransport {

    public CommandChannelWebsocketTransport(Object clientManager) {
    }
}
