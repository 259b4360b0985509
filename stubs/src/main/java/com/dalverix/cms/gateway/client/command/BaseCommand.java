// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.command;

/**
 * A command of the gateway that names the URI it asks for.
 */
public abstract class BaseCommand {

    private final String uri;

    protected BaseCommand(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{uri='" + uri + "'}";
    }
}
