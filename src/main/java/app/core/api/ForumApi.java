package app.core.api;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import app.core.data.forum.AccountData;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.Message;
import app.core.util.ErrorLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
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
        TaskResult<Void> result = new TaskResult<Void>();
        if (TextUtils.isEmpty(userName)) {
            return result;
        }
        Map<?, ?> answer = (Map<?, ?>) call(current, "login", userName, password == null ? "" : password);
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        if (result.success) {
            current.session = (String) answer.get("session");
        }
        return result;
    }

    /** Registers a user on the current module's forum (when its config allows sign-up). */
    public TaskResult<Void> signUp(String userName, String password, String email) throws XmlRpcException {
        Map<?, ?> answer = (Map<?, ?>) call(current, "register", userName, password, email);
        TaskResult<Void> result = new TaskResult<Void>();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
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

    /** One page (from 0) of the signed-in user's conversations, size long, newest first. */
    @SuppressWarnings("unchecked")
    public TaskResult<ConversationPage> getConversationPage(long moduleId, int page, int size) throws XmlRpcException {
        Map<?, ?> answer = (Map<?, ?>) call(getAccountData(moduleId), "get_conversations", page * size, page * size + size - 1);
        TaskResult<ConversationPage> result = result(answer);
        if (result.success) {
            result.data = new ConversationPage();
            for (Object row : (Object[]) answer.get("list")) {
                Map<?, ?> item = (Map<?, ?>) row;
                Conversation conversation = new Conversation();
                conversation.conversationId = (String) item.get("conv_id");
                conversation.title = (String) item.get("conv_title");
                conversation.author = (String) item.get("last_user_id");
                conversation.date = (Date) item.get("last_conversation_time");
                conversation.extras = (HashMap<String, Object>) item.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /** Starts a conversation of the signed-in user with the recipients (user names). */
    public TaskResult<Void> newConversation(long moduleId, String[] recipients, String title, String body) throws XmlRpcException {
        return result((Map<?, ?>) call(getAccountData(moduleId), "new_conversation", recipients, title, body));
    }

    /** The signed-in user's private messages, newest first, or with a conversationId that conversation's messages. */
    public TaskResult<List<Message>> getMessages(long moduleId, String conversationId) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        Map<?, ?> answer = (Map<?, ?>) (conversationId == null ? call(account, "get_box")
                : call(account, "get_conversation", conversationId));
        TaskResult<List<Message>> result = result(answer);
        if (result.success) {
            result.data = new ArrayList<Message>();
            for (Object row : (Object[]) answer.get("list")) {
                Map<?, ?> item = (Map<?, ?>) row;
                Message message = new Message();
                message.from = (String) item.get("msg_from");
                message.title = (String) item.get("msg_subject");
                message.body = (String) item.get("text_body");
                message.date = (Date) item.get("sent_date");
                result.data.add(message);
            }
        }
        return result;
    }

    /** The forum's members online now. */
    public TaskResult<List<AccountData.User>> getOnlineUsers(long moduleId) throws XmlRpcException {
        Map<?, ?> answer = (Map<?, ?>) call(getAccountData(moduleId), "get_online_users");
        TaskResult<List<AccountData.User>> result = result(answer);
        if (result.success) {
            result.data = new ArrayList<AccountData.User>();
            for (Object row : (Object[]) answer.get("list")) {
                Map<?, ?> item = (Map<?, ?>) row;
                AccountData.User user = new AccountData.User();
                user.userName = (String) item.get("username");
                user.userId = (String) item.get("user_id");
                user.avatarUrl = (String) item.get("icon_url");
                result.data.add(user);
            }
        }
        return result;
    }

    /** The server's verdict on a call: "result" and its "result_text". */
    private static <T> TaskResult<T> result(Map<?, ?> answer) {
        TaskResult<T> result = new TaskResult<T>();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }
}
