package com.norrilia.android.utils;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TitleExtractor {

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * At most this many bytes of the page are read while looking for its title.
     */
    private static final int MAX_BYTES = 64 * 1024;

    /**
     * Fetches the page and returns the text of its title element, or null when it has none.
     * Network errors are thrown.
     */
    public static String getPageTitle(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (out.size() < MAX_BYTES && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            Matcher matcher = TITLE.matcher(out.toString("UTF-8"));
            if (!matcher.find()) {
                return null;
            }
            String title = Html.fromHtml(matcher.group(1)).toString().replaceAll("\\s+", " ").trim();
            return title.length() == 0 ? null : title;
        } finally {
            connection.disconnect();
        }
    }
}
