/*
 * Loads a list from the forum server off the main thread and shows it as two-line rows. onCreate
 * sets the title and starts LoadTask; its background half calls load, and its main-thread half
 * maps each item through getLines into a SimpleAdapter. getScreenTitle, load and getLines are the
 * hooks a subclass overrides to show other data, as ForumPeopleActivity does with online users.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import org.apache.xmlrpc.XmlRpcException;

import app.core.api.ForumApi.TaskResult;
import app.core.data.forum.Conversation;
import app.core.data.forum.Message;
import app.core.helper.BackgroundTask;
import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A forum module's screen (ARG_MODULE_ID): the signed-in user's private messages from the server, newest
 * first; with ARG_CONVERSATION_ID, that conversation's messages, under the title of the conversation the
 * list put in the selection.
 */
public class ForumMessageActivity extends ForumScreenActivity {
    protected ApplicationContext mAppContext;
    /**
     * Read from the intent in onCreate before loading, and protected so that a subclass's load can
     * use it.
     */
    protected long mModuleId;
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = (ApplicationContext) getApplicationContext();
        mModuleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_message_list);
        // The title is set before loading, so it cannot depend on the loaded data; a subclass's
        // getScreenTitle runs here, after mAppContext is set.
        setTitle(getScreenTitle());
        mList = (ListView) findViewById(R.id.list);
        mList.setEmptyView(findViewById(R.id.empty));
        new LoadTask().execute();
    }

    protected CharSequence getScreenTitle() {
        Object selected = mAppContext.selection.selectedItemHolder;
        // The selection is shared app state. A conversation screen whose selection holds something
        // other than a Conversation falls back to the messages title.
        if (getIntent().hasExtra("ARG_CONVERSATION_ID") && selected instanceof Conversation) {
            return ((Conversation) selected).title;
        }
        return getString(R.string.messages);
    }

    /** The rows from the server. */
    protected TaskResult<? extends List<?>> load() throws XmlRpcException {
        return mAppContext.forumManager.getMessages(mModuleId, getIntent().getStringExtra("ARG_CONVERSATION_ID"));
    }

    /** A row's two lines: who sent it, when and its title; then the text. */
    protected String[] getLines(Object item) {
        Message message = (Message) item;
        String heading = message.from + " · " + DateFormatter.format(this, message.date, TimeZone.getDefault());
        // For example, sender A with title Hi gives "A · date · Hi"; an empty or null title leaves
        // just "A · date".
        return new String[]{TextUtils.isEmpty(message.title) ? heading : heading + " · " + message.title, message.body};
    }

    private class LoadTask extends BackgroundTask<Void, Void, TaskResult<? extends List<?>>> {
        @Override
        public TaskResult<? extends List<?>> doInBackground(Void... params) {
            try {
                // Any failure is logged and becomes null, so onPostExecute treats a thrown load
                // like a refused one.
                return load();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(TaskResult<? extends List<?>> result) {
            // A refusal shows the server's own message; a null result or an empty message falls
            // back to the standard error text, and no adapter is set.
            if (result == null || !result.success) {
                Toast.makeText(ForumMessageActivity.this, result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Object item : result.data) {
                String[] lines = getLines(item);
                Map<String, String> row = new HashMap<String, String>();
                // Keys "1" and "2" map to text1 and text2 below; a null second line shows as an
                // empty text2.
                row.put("1", lines[0]);
                row.put("2", lines[1]);
                rows.add(row);
            }
            mList.setAdapter(new SimpleAdapter(ForumMessageActivity.this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"1", "2"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }
    }
}
