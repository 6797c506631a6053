package com.norrilia.android.config;

/**
 * A language the app offers: its code, such as "en", and the name shown to the user.
 */
public class Language {

    private final String code;
    private final String display;

    public Language(String code, String display) {
        this.code = code;
        this.display = display;
    }

    public String getCode() {
        return code;
    }

    public String getDisplay() {
        return display;
    }
}
