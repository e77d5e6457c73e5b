/*
 * Wraps the forum server's XML-RPC methods with one method per screen need, each turning the
 * server's struct answer into the app's data classes. Every request goes through call, which reads
 * the module's server URL from settings, builds a fresh client and puts the session token before
 * the arguments. result then reads the common success flag and message, and data is filled only on
 * success. getAccountData both returns a module's AccountData and makes it current, and signIn,
 * signUp and hasSession act on that current module. connect is the expected first call for a
 * module: it loads config when missing and signs in with the stored credentials, so later calls
 * carry the session.
 */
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
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.ProfileDetails;
import app.core.model.ProfileRow;
import app.core.data.forum.Board;
import app.core.util.ErrorLogger;
import app.forum.topic.Topic;
import app.forum.topic.TopicList;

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
        /**
         * True only when the answer's result was Boolean.TRUE; a guest signIn leaves it false
         * without asking the server.
         */
        public boolean success;
        /**
         * The server's result_text, or null when the server sent none or no call was made.
         */
        public String message;
        /**
         * Set only on success and null otherwise, so check success before reading it.
         */
        public T data;
    }

    /**
     * Its settings supply each module's forum URL and stored credentials.
     */
    private final ApplicationContext context;
    /**
     * One entry per module id, created on first use and never removed in this class; reached
     * through the synchronized methods.
     */
    private final Map<Long, AccountData> accounts = new HashMap<Long, AccountData>();
    /**
     * The AccountData last handed out by getAccountData; volatile so the latest choice is visible
     * to other threads without taking the lock.
     */
    private volatile AccountData current;

    public ForumApi(ApplicationContext context) {
        this.context = context;
    }

    /** The module's account state: the same object on every call. */
    public synchronized AccountData getAccountData(long moduleId) {
        AccountData account = accounts.get(moduleId);
        // The first request for a module creates its state, so config, session and user start
        // null.
        if (account == null) {
            account = new AccountData(moduleId);
            accounts.put(moduleId, account);
        }
        // Every lookup, not only creation, moves current to this module, so a lookup for another
        // module in between changes which forum signIn and signUp reach.
        current = account;
        return account;
    }

    @SuppressWarnings("unchecked")
    public void loadConfig(long moduleId) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        // Replaces any earlier config; when the call throws, the assignment never happens and the
        // old value stays.
        account.config = (Map<String, Object>) call(account, "get_config");
    }

    public boolean hasSession() {
        // Only the current module counts; a session held by another module is ignored.
        return current != null && current.session != null;
    }

    /** Signs in to the current module's forum; a guest (no user name) sends no login. */
    public TaskResult<Void> signIn(String userName, String password) throws XmlRpcException {
        // Guest path: no request is made, success stays false and message null, so a guest's false
        // must not be read as a refused login.
        if (TextUtils.isEmpty(userName)) {
            return new TaskResult<Void>();
        }
        // A null password is sent as an empty string, after whatever token the module already
        // holds.
        Map<?, ?> answer = (Map<?, ?>) call(current, "login", userName, password == null ? "" : password);
        TaskResult<Void> result = result(answer);
        if (result.success) {
            // The token is kept only on success, so a refused login leaves the previous session in
            // place.
            current.session = (String) answer.get("session");
        }
        return result;
    }

    /** Registers a user on the current module's forum (when its config allows sign-up). */
    public TaskResult<Void> signUp(String userName, String password, String email) throws XmlRpcException {
        // Goes to current, so a getAccountData or connect for the intended module must come first.
        return result((Map<?, ?>) call(current, "register", userName, password, email));
    }

    /** Loads the signed-in user of the module's session; without a session there is none. */
    public void loadUser(long moduleId) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        // Without a session get_user_info is not asked and account.user keeps its earlier value.
        if (account.session == null) {
            return;
        }
        Map<?, ?> answer = (Map<?, ?>) call(account, "get_user_info");
        // A new User object on each load, so code holding the old one does not see it change.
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
            // Only an answer whose result is Boolean.TRUE counts as signed out on the server.
            return Boolean.TRUE.equals(((Map<?, ?>) call(account, "logout_user")).get("result"));
        } catch (XmlRpcException ex) {
            ErrorLogger.log(ex);
            return false;
        } finally {
            // Runs whether the server agreed, refused or failed, so the module always ends signed
            // out locally.
            account.session = null;
            account.user = null;
        }
    }

    /** Drops what was kept from the servers (the forums' config), so the next load asks again. */
    public synchronized void clearCache() {
        // Only config is dropped; sessions and users stay, so signed-in modules remain signed in
        // and the next connect reloads config.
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
            // Each struct in the forums array becomes one Board, in the server's order.
            for (Object item : (Object[]) answer.get("forums")) {
                Map<?, ?> forum = (Map<?, ?>) item;
                Board board = new Board();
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
        // Null user names and ids become empty strings, so both arguments are always sent.
        String user = userName == null ? "" : userName;
        String id = userId == null ? "" : userId;
        Object answer;
        // A null mode, like any mode not tested here, falls through to the latest topics.
        if (mode == TopicList.DisplayMode.StartedBy) {
            answer = call(account, "get_user_topic", user, id);
        } else if (mode == TopicList.DisplayMode.RepliedBy) {
            answer = call(account, "get_user_reply_post", user, id);
        } else if (mode == TopicList.DisplayMode.Search) {
            // Search sends only the query; userName and userId play no part in that mode.
            answer = call(account, "search_topic", query == null ? "" : query);
        } else {
            answer = call(account, "get_latest_topic");
        }
        TaskResult<List<Topic>> result = result((Map<?, ?>) answer);
        if (result.success) {
            result.data = new ArrayList<Topic>();
            // The topics array is read only after success, and each topic keeps just its title and
            // author.
            for (Object item : (Object[]) ((Map<?, ?>) answer).get("topics")) {
                Map<?, ?> row = (Map<?, ?>) item;
                Topic topic = new Topic();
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
        // A missing or non-Boolean result counts as failure.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }

    private Object call(AccountData account, String method, Object... params) throws XmlRpcException {
        // A new config and client per request, so a changed forum URL in settings applies from the
        // next call.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(context.settings.getForumUrl(account.moduleId)));
        } catch (MalformedURLException ex) {
            // A bad URL from settings surfaces as an XmlRpcException like any server failure, so
            // callers handle one exception type.
            throw new XmlRpcException("Bad forum URL", ex);
        }
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        Object[] args = new Object[params.length + 1];
        // The token always takes the first position, an empty string for a guest, and the method's
        // own arguments follow it.
        args[0] = account.session == null ? "" : account.session;
        System.arraycopy(params, 0, args, 1, params.length);
        return client.execute(method, args);
    }

    /** One page (from 0) of the signed-in user's conversations, size long, newest first. */
    @SuppressWarnings("unchecked")
    public TaskResult<ConversationPage> getConversationPage(long moduleId, int page, int size) throws XmlRpcException {
        // Start and end indices are inclusive: page 2 with size 20 asks for entries 40 to 59.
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
                // The participants struct is kept whole, keyed by user id, so a screen can look up
                // author in it.
                conversation.extras = (HashMap<String, Object>) item.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /** Starts a conversation of the signed-in user with the recipients (user names). */
    public TaskResult<Void> newConversation(long moduleId, String[] recipients, String title, String body) throws XmlRpcException {
        // Recipients travel as a single array argument after the session token.
        return result((Map<?, ?>) call(getAccountData(moduleId), "new_conversation", recipients, title, body));
    }

    /** The signed-in user's private messages, newest first, or with a conversationId that conversation's messages. */
    public TaskResult<List<Message>> getMessages(long moduleId, String conversationId) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        // A null conversationId chooses the inbox; any other value, even empty, asks for that
        // conversation.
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

    // Profiles and the forum's statistics

    /** Opens the module's session: the forum's config, then a sign-in with the stored credentials (none for a guest). */
    public void connect(long moduleId) throws XmlRpcException {
        AccountData account = getAccountData(moduleId);
        // Config is fetched once per module until clearCache nulls it; the getAccountData call
        // above also makes this module current for signIn.
        if (account.config == null) {
            loadConfig(moduleId);
        }
        // With no stored user name signIn returns without a request and leaves the session as it
        // was.
        signIn(context.settings.getUserName(account), context.settings.getPassword(account));
    }

    /** A member's profile, by user name or else by user id; the server's message when it has no such member. */
    public TaskResult<ProfileDetails> getUserProfile(long moduleId, String userName, String userId) throws XmlRpcException {
        // Both identifiers are sent, null ones as empty strings; the server chooses which to use.
        Map<?, ?> answer = (Map<?, ?>) call(getAccountData(moduleId), "get_user_profile",
                userName == null ? "" : userName, userId == null ? "" : userId);
        TaskResult<ProfileDetails> result = result(answer);
        if (result.success) {
            ProfileDetails profile = new ProfileDetails();
            profile.displayName = (String) answer.get("display_name");
            profile.avatarUrl = (String) answer.get("icon_url");
            // Boxed casts keep missing values null, while a value of another type throws a
            // ClassCastException.
            profile.online = (Boolean) answer.get("is_online");
            profile.lastActivity = (Date) answer.get("last_activity_time");
            profile.registeredOn = (Date) answer.get("reg_time");
            profile.postCount = (Integer) answer.get("post_count");
            profile.followingCount = (Integer) answer.get("following_count");
            profile.followerCount = (Integer) answer.get("follower_count");
            // custom_fields_list is optional; without it customFields stays null rather than
            // empty.
            Object[] fields = (Object[]) answer.get("custom_fields_list");
            if (fields != null) {
                profile.customFields = new ArrayList<ProfileRow>();
                for (Object field : fields) {
                    ProfileRow row = new ProfileRow();
                    row.label = (String) ((Map<?, ?>) field).get("name");
                    row.value = (String) ((Map<?, ?>) field).get("value");
                    profile.customFields.add(row);
                }
            }
            result.data = profile;
        }
        return result;
    }

    /** The forum's members online now. */
    public TaskResult<List<AccountData.User>> getOnlineUsers(long moduleId) throws XmlRpcException {
        // Each list entry becomes a User with the same three fields loadUser reads.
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

    /** The forum's figures; refused, with the server's message, where the forum keeps them to itself. */
    public TaskResult<ForumStatistics> getStatistics(long moduleId) throws XmlRpcException {
        // A refused answer gives success false with result_text and null data.
        Map<?, ?> answer = (Map<?, ?>) call(getAccountData(moduleId), "get_board_stat");
        TaskResult<ForumStatistics> result = result(answer);
        if (result.success) {
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = (Integer) answer.get("total_threads");
            statistics.totalPosts = (Integer) answer.get("total_posts");
            statistics.totalMembers = (Integer) answer.get("total_members");
            statistics.activeMembers = (Integer) answer.get("active_members");
            statistics.totalOnline = (Integer) answer.get("total_online");
            statistics.guestOnline = (Integer) answer.get("guest_online");
            result.data = statistics;
        }
        return result;
    }
}
