package com.norrilia.android.api;

/**
 * Status code and body of one API reply. The body holds the reply text on a 200 and the
 * response description otherwise.
 */
public class APIResponse {

    private int code;
    private String body;
    private boolean newUser = false;

    public APIResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * True when a private call was answered with the header new-user: true.
     */
    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    @Override
    public String toString() {
        return "APIResponse{code=" + code + ", newUser=" + newUser + ", body=" + body + "}";
    }
}
