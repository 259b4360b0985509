// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.command;

/**
 * Asks for a resource (image, style sheet, script...) that a page's HTML names.
 */
public class GetResourceCommand extends BaseCommand {

    public GetResourceCommand(String uri) {
        super(uri);
    }
}
