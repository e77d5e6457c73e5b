/*
 * Stand-in for Twitter Kit (not served by any registry): a ListAdapter over a timeline. It starts
 * loading when built and reports that first load, which nobody asks for, to the action callback
 * (success with the newest tweet); refresh loads again. A failed load empties the list. Each row
 * shows author, text and time in the colours of the view style (android:colorBackground,
 * textColorPrimary, textColorSecondary).
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private final Timeline timeline;
    private final int styleResId;
    private List<Tweet> tweets = Collections.emptyList();

    private TweetTimelineListAdapter(Builder builder) {
        context = builder.context;
        timeline = builder.timeline;
        styleResId = builder.styleResId;
        final Callback<Tweet> actionCallback = builder.actionCallback;
        refresh(new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                List<Tweet> items = result.data.items;
                // Twitter Kit calls the action callback for like and unlike taps on a row's tweet,
                // never for loads. Here it hears only the outcome of this first load.
                if (actionCallback != null) actionCallback.success(new Result<>(items.isEmpty() ? null : items.get(0)));
            }

            @Override
            public void failure(TwitterException exception) {
                if (actionCallback != null) actionCallback.failure(exception);
            }
        });
    }

    /** Loads the timeline again: its tweets replace the rows, or a failure empties them; then the callback hears. */
    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        timeline.load(new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                tweets = result.data.items;
                notifyDataSetChanged();
                callback.success(result);
            }

            @Override
            public void failure(TwitterException exception) {
                tweets = Collections.emptyList();
                notifyDataSetChanged();
                callback.failure(exception);
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are three plain TextViews. Twitter Kit's adapter shows compact tweet views instead,
        // with avatar, media and action buttons.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            TypedArray colors = context.obtainStyledAttributes(styleResId, new int[]{
                    android.R.attr.colorBackground, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
            int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setBackgroundColor(colors.getColor(0, 0));
            for (int i = 0; i < 3; i++) {
                TextView view = new TextView(context);
                view.setTextColor(colors.getColor(i == 2 ? 2 : 1, 0));
                view.setTextSize(i == 1 ? 15 : 13);
                row.addView(view);
            }
            ((TextView) row.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);
            colors.recycle();
        }
        Tweet tweet = tweets.get(position);
        ((TextView) row.getChildAt(0)).setText(tweet.user.name + "  @" + tweet.user.screenName);
        ((TextView) row.getChildAt(1)).setText(tweet.text);
        ((TextView) row.getChildAt(2)).setText(formatTime(tweet.createdAt));
        return row;
    }

    private static CharSequence formatTime(String createdAt) {
        try {
            long time = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(createdAt).getTime();
            return DateUtils.getRelativeTimeSpanString(time);
        } catch (ParseException ex) {
            return createdAt;
        }
    }

    public static class Builder {
        private final Context context;
        private Timeline timeline;
        private int styleResId;
        private Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline timeline) {
            this.timeline = timeline;
            return this;
        }

        /** A style with android:colorBackground, textColorPrimary and textColorSecondary for the rows. */
        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(this);
        }
    }
}
