/*
 * Stand-in for Twitter Kit (not served by any registry): the common type of the timelines, the
 * tweets that one Twitter API request (path and query) answers with.
 */
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Timeline {
    /** One request at a time, in the order they were asked for. */
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "twitter-requests");
        thread.setDaemon(true);
        return thread;
    });
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final String path;

    /**
     * Twitter Kit's Timeline is a generic interface that pages with next and previous. This class
     * makes the one same request on every load and has no paging.
     */
    Timeline(String path) {
        this.path = path;
    }

    /** Requests the timeline off the main thread; the callback hears on the main thread. */
    void load(final Callback<TimelineResult<Tweet>> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        REQUESTS.execute(() -> {
            try {
                Tweet[] tweets = GSON.fromJson(Twitter.get(path), Tweet[].class);
                TimelineResult<Tweet> result = new TimelineResult<>(Arrays.asList(tweets));
                main.post(() -> callback.success(new Result<>(result)));
            } catch (Exception ex) {
                TwitterException failure = ex instanceof TwitterException ? (TwitterException) ex
                        : new TwitterException(String.valueOf(ex.getMessage()), ex);
                main.post(() -> callback.failure(failure));
            }
        });
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
