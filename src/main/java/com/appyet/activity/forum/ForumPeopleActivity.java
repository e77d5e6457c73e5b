/*
 * Reuses ForumMessageActivity's loading and list with its three hooks replaced: a fixed title, the
 * online-user call, and rows that carry only the user name.
 */
package com.appyet.activity.forum;

import com.computer.science.information.technology.programming.languages.technical.books.R;

import org.apache.xmlrpc.XmlRpcException;

import app.core.api.ForumApi.TaskResult;
import app.core.data.forum.AccountData;

import java.util.List;

/** A forum module's screen (ARG_MODULE_ID): the forum's members online now, from the server. */
public class ForumPeopleActivity extends ForumMessageActivity {
    @Override
    protected CharSequence getScreenTitle() {
        return getString(R.string.people);
    }

    @Override
    protected TaskResult<? extends List<?>> load() throws XmlRpcException {
        return mAppContext.forumManager.getOnlineUsers(mModuleId);
    }

    @Override
    protected String[] getLines(Object item) {
        // The null second line leaves each row's lower text empty.
        return new String[]{((AccountData.User) item).userName, null};
    }
}
