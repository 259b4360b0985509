// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.dto.file;

import java.nio.charset.StandardCharsets;

/**
 * A downloaded file: its bytes, and the same read as UTF-8 text.
 */
public class StringResponse {

    private final byte[] contentsRaw;

    public StringResponse(byte[] contentsRaw) {
        this.contentsRaw = contentsRaw;
    }

    public String getContents() {
        return new String(contentsRaw, StandardCharsets.UTF_8);
    }

    public byte[] getContentsRaw() {
        return contentsRaw;
    }
}
