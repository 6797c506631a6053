package com.norrilia.android.api;

/**
 * The HTTP status codes the API compares replies against.
 */
public enum ResponseCodes {
    OK(200),
    BAD_REQUEST(400),
    BAD_CREDENTIALS(401),
    SERVER_ERROR(500);

    private final int code;

    ResponseCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
