package app.core.api;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import app.core.data.forum.AccountData;
import app.core.data.forum.Board;
import app.core.util.ErrorLogger;
import app.forum.topic.Topic;
import app.forum.topic.TopicList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum client: XML-RPC calls to each forum module's server (Settings.getForumUrl), keeping
 * one AccountData per module. Every call sends the module's session token first ("" for a guest).
 * signIn and hasSession act on the module last asked for.
 */
public class ForumApi {
    /** A call's outcome: whether it succeeded, the server's message and the data. */
    public static class TaskResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    private final ApplicationContext context;
    private final Map<Long, AccountData> accounts = new HashMap<Long, AccountData>();
    private volatile AccountData current;

    public ForumApi(ApplicationContext context) {
        this.context = context;
    }

    /** The module's account state: the same object on every call. */
    public synchronized AccountData getAccountData(long moduleId) {
        AccountData account = accounts.get(moduleId);
        if (account == null) {
            account = new AccountData(moduleId);
            accounts.put(moduleId, account);
        }
        current = account;
        return account;
    }

    @SuppressWarnings("unchecked")
    public void loadConfig(long moduleId) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        account.config = (Map<String, Object>) call(account, "get_config");
    }

    public boolean hasSession() {
        return current != null && current.session != null;
    }

    /** Signs in to the current module's forum; a guest (no user name) sends no login. */
    public TaskResult<Void> signIn(String userName, String password) throws XmlRpcException {
        if (TextUtils.isEmpty(userName)) {
            return new TaskResult<Void>();
        }
        Map<?, ?> answer = (Map<?, ?>) call(current, "login", userName, password == null ? "" : password);
        TaskResult<Void> result = result(answer);
        if (result.success) {
            current.session = (String) answer.get("session");
        }
        return result;
    }

    /** Registers a user on the current module's forum (when its config allows sign-up). */
    public TaskResult<Void> signUp(String userName, String password, String email) throws XmlRpcException {
        return result((Map<?, ?>) call(current, "register", userName, password, email));
    }

    /** Loads the signed-in user of the module's session; without a session there is none. */
    public void loadUser(long moduleId) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        if (account.session == null) {
            return;
        }
        Map<?, ?> answer = (Map<?, ?>) call(account, "get_user_info");
        AccountData.User user = new AccountData.User();
        user.userName = (String) answer.get("username");
        user.userId = (String) answer.get("user_id");
        user.avatarUrl = (String) answer.get("icon_url");
        account.user = user;
    }

    /** Ends the module's session on the server; false when there was none or the server refused. */
    public boolean signOut(long moduleId) {
        AccountData account = getAccountData(moduleId);
        if (account.session == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(((Map<?, ?>) call(account, "logout_user")).get("result"));
        } catch (XmlRpcException ex) {
            ErrorLogger.log(ex);
            return false;
        } finally {
            account.session = null;
            account.user = null;
        }
    }

    /** Drops what was kept from the servers (the forums' config), so the next load asks again. */
    public synchronized void clearCache() {
        for (AccountData account : accounts.values()) {
            account.config = null;
        }
    }

    /** The forum's boards. */
    public TaskResult<List<Board>> getBoards(long moduleId) throws XmlRpcException {
        Map<?, ?> answer = (Map<?, ?>) call(getAccountData(moduleId), "get_forum");
        TaskResult<List<Board>> result = result(answer);
        if (result.success) {
            result.data = new ArrayList<Board>();
            for (Object item : (Object[]) answer.get("forums")) {
                Map<?, ?> forum = (Map<?, ?>) item;
                Board board = new Board();
                board.boardId = (String) forum.get("forum_id");
                board.name = (String) forum.get("forum_name");
                board.description = (String) forum.get("description");
                result.data.add(board);
            }
        }
        return result;
    }

    /**
     * The topics of a display mode: the forum's latest, those the user (userName, userId) started or
     * replied in, or those whose title or posts hold the query (Search).
     */
    public TaskResult<List<Topic>> getTopics(long moduleId, TopicList.DisplayMode mode, String userName, String userId,
                                             String query) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        String user = userName == null ? "" : userName;
        String id = userId == null ? "" : userId;
        Object answer;
        if (mode == TopicList.DisplayMode.StartedBy) {
            answer = call(account, "get_user_topic", user, id);
        } else if (mode == TopicList.DisplayMode.RepliedBy) {
            answer = call(account, "get_user_reply_post", user, id);
        } else if (mode == TopicList.DisplayMode.Search) {
            answer = call(account, "search_topic", query == null ? "" : query);
        } else {
            answer = call(account, "get_latest_topic");
        }
        TaskResult<List<Topic>> result = result((Map<?, ?>) answer);
        if (result.success) {
            result.data = new ArrayList<Topic>();
            for (Object item : (Object[]) ((Map<?, ?>) answer).get("topics")) {
                Map<?, ?> row = (Map<?, ?>) item;
                Topic topic = new Topic();
                topic.topicId = (String) row.get("topic_id");
                topic.title = (String) row.get("topic_title");
                topic.author = (String) row.get("topic_author");
                result.data.add(topic);
            }
        }
        return result;
    }

    /** A server answer's "result" and "result_text". */
    private static <T> TaskResult<T> result(Map<?, ?> answer) {
        TaskResult<T> result = new TaskResult<T>();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }

    private Object call(AccountData account, String method, Object... params) throws XmlRpcException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(context.settings.getForumUrl(account.moduleId)));
        } catch (MalformedURLException ex) {
            throw new XmlRpcException("Bad forum URL", ex);
        }
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        Object[] args = new Object[params.length + 1];
        args[0] = account.session == null ? "" : account.session;
        System.arraycopy(params, 0, args, 1, params.length);
        return client.execute(method, args);
    }
}
