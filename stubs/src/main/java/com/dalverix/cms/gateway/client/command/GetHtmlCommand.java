// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.command;

/**
 * Asks for the HTML of a submitted file; the URI is the file URI.
 */
public class GetHtmlCommand extends BaseCommand {

    public GetHtmlCommand(String uri) {
        super(uri);
    }
}
