package com.norrilia.android.utils;

import android.content.Context;
import android.util.Patterns;

import com.norrilia.android.base.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Null-safe string helpers, and the validation of the sign-up fields. The validators return the
 * literal "valid" on success and a message for the user otherwise.
 */
public class StringUtils {

    private static final String VALID = "valid";

    /**
     * Shortest password accepted.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Date and time appended to default names, such as the name of a new run.
     */
    public static final DateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    /**
     * -1 when s is null or does not hold c.
     */
    public static int lastIndexOf(String s, char c) {
        return s == null ? -1 : s.lastIndexOf(c);
    }

    public static String substring(String s, int start) {
        return s == null ? null : s.substring(start);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Upper-cases the first character: "trip" gives "Trip".
     */
    public static String capitalize(String s) {
        if (isEmpty(s)) {
            return s;
        }
        int first = s.codePointAt(0);
        return new StringBuilder().appendCodePoint(Character.toTitleCase(first))
                .append(s.substring(Character.charCount(first))).toString();
    }

    /**
     * Resolves a configuration key such as "templates.tutorial.checklist.name" to the string
     * resource of the same name with dots as underscores. A key with no such resource is returned
     * as it is, and null gives null.
     */
    public static String getResource(String key, Context context) {
        if (key == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        return id == 0 ? key : context.getResources().getString(id);
    }

    public static boolean isValidEmail(CharSequence email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String validatePassword(Context context, String password) {
        if (isEmpty(password)) {
            return context.getString(R.string.validation_password_required);
        }
        if (password.length() < PASSWORD_MIN_LENGTH) {
            return context.getString(R.string.validation_password_short, PASSWORD_MIN_LENGTH);
        }
        return VALID;
    }

    public static String validateName(Context context, String name) {
        if (name == null || name.trim().length() == 0) {
            return context.getString(R.string.validation_name_required);
        }
        return VALID;
    }
}
