/*
 * Lists forum topics for ForumBrowseFragment: load reads the fragment's arguments and asks
 * forumManager for the topics, and bindRow fills each row's two text views from one Topic.
 */
package app.forum.account;

import android.os.Bundle;
import android.widget.TextView;

import app.core.api.ForumApi.TaskResult;
import app.forum.topic.Topic;
import app.forum.topic.TopicList;

import java.util.List;

/**
 * The forum's topics of a display mode (ARG_MODULE_ID, ARG_DISPLAY_MODE; ARG_USER_NAME and ARG_USER_ID for
 * StartedBy / RepliedBy, ARG_SEARCH_QUERY for Search): title and author per row.
 */
public class ForumTopicFragment extends ForumBrowseFragment {
    @Override
    protected TaskResult<? extends List<?>> load() throws Exception {
        Bundle args = getArguments();
        // Missing extras come back as 0 or null, so a Latest list carries no user name, user id or
        // query; the arguments must be set before load runs.
        return app.forumManager.getTopics(args.getLong("ARG_MODULE_ID"),
                (TopicList.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE"), args.getString("ARG_USER_NAME"),
                args.getString("ARG_USER_ID"), args.getString("ARG_SEARCH_QUERY"));
    }

    @Override
    protected void bindRow(Object item, TextView title, TextView line) {
        Topic topic = (Topic) item;
        title.setText(topic.title);
        line.setText(topic.author);
    }
}
