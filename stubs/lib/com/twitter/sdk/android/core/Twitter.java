/*
 * Stand-in for Twitter Kit's entry point (not served by any registry): keeps the config that
 * initialize gives and makes the kit's Twitter API requests with its consumer key pair. The API's
 * base URL is a setting: the default shared preference "TwitterApiBaseUrl".
 */
package com.twitter.sdk.android.core;

import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Twitter {
    public static final String BASE_URL_KEY = "TwitterApiBaseUrl";
    private static final String DEFAULT_BASE_URL = "https://api.twitter.com/";
    private static volatile TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    /**
     * GETs path (with its query) under the base URL, signed with the consumer key and secret
     * (HTTP Basic), and returns the body; a refusal or any other answer than 200 throws.
     */
    public static String get(String path) throws IOException {
        TwitterConfig c = config;
        if (c == null) throw new IllegalStateException("Twitter.initialize was not called");
        String url = PreferenceManager.getDefaultSharedPreferences(c.context).getString(BASE_URL_KEY, DEFAULT_BASE_URL) + path;
        if (c.debug) c.logger.log(Log.DEBUG, "GET " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Twitter Kit does not send the key pair with each API call. It trades the pair for an
            // app-only bearer token and signs requests with that. Here the pair goes as HTTP Basic
            // on every GET.
            String pair = c.authConfig.consumerKey + ":" + c.authConfig.consumerSecret;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            int code = connection.getResponseCode();
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            String text = body.toString("UTF-8");
            if (code != HttpURLConnection.HTTP_OK) {
                c.logger.log(Log.ERROR, "GET " + url + ": " + code + " " + text);
                throw new TwitterException("HTTP " + code + ": " + text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }
}
