/*
 * Shows a list fetched by load() on a background task. onCreateView starts the task. onPostExecute
 * hides the progress view, then either fills the ListView through RowAdapter or puts an error text
 * in the empty view. load and bindRow can be overridden to list other rows in the same layout. app
 * is set in onCreate and used by load.
 */
package app.forum.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.api.ForumApi.TaskResult;
import app.core.data.forum.Board;
import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;

import java.util.List;

/**
 * The forum's boards (argument "ModuleId"), loaded from the server: a row each, the empty view when
 * there are none and the server's message when the load fails. ForumTopicFragment lists topics the
 * same way.
 */
public class ForumBrowseFragment extends Fragment {
    protected ApplicationContext app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onCreateView starts the task that reads it.
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_list, container, false);
        // The task starts each time the view is created, so a recreated view loads the list again.
        new LoadTask().execute();
        return view;
    }

    /** The rows from the server. */
    protected TaskResult<? extends List<?>> load() throws Exception {
        // A missing ModuleId reads as 0.
        return app.forumManager.getBoards(getArguments().getLong("ModuleId"));
    }

    /** Shows a row's item: its title and the line under it. */
    protected void bindRow(Object item, TextView title, TextView line) {
        Board board = (Board) item;
        title.setText(board.name);
        line.setText(board.description);
    }

    private class LoadTask extends BackgroundTask<Void, Void, TaskResult<? extends List<?>>> {
        @Override
        public TaskResult<? extends List<?>> doInBackground(Void... params) {
            try {
                return load();
            } catch (Exception ex) {
                // Any failure is logged and turned into null, which onPostExecute shows as the
                // standard error.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(TaskResult<? extends List<?>> result) {
            View view = getView();
            // The fragment may have been detached, or may have lost its view, while the load ran;
            // the result is then dropped.
            if (!isAdded() || view == null) {
                return;
            }
            view.findViewById(R.id.progress).setVisibility(View.GONE);
            ListView list = (ListView) view.findViewById(R.id.list);
            TextView empty = (TextView) view.findViewById(R.id.empty);
            // With no adapter set, as after a failure, the list counts as empty, so the text set
            // below is what shows.
            list.setEmptyView(empty);
            if (result != null && result.success) {
                list.setAdapter(new RowAdapter(getActivity(), result.data));
            } else if (result != null && result.message != null && result.message.length() > 0) {
                empty.setText(result.message);
            } else {
                empty.setText(R.string.standard_error_message);
            }
        }
    }

    private class RowAdapter extends ArrayAdapter<Object> {
        RowAdapter(Context context, List<?> items) {
            // ArrayAdapter wants List<Object>, hence the unchecked cast of the wildcard list.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, (List<Object>) items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // ArrayAdapter has already put the item's toString into text1; bindRow then overwrites
            // it and fills text2.
            bindRow(getItem(position), (TextView) view.findViewById(android.R.id.text1),
                    (TextView) view.findViewById(android.R.id.text2));
            return view;
        }
    }
}
