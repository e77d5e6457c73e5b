/*
 * Serves everything from memory: members registered and conversations started here live only in
 * data and vanish when the process ends, since nothing is written back to the data file, whereas a
 * real forum keeps them.
 */
package forum;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in for a forum's XML-RPC server (the app's forum client, app.core.api.ForumApi, talks to it):
 * users, sessions, boards, topics with posts, conversations and the forum's config flags, read from
 * stubs/forum.json and kept in memory. Every call's first parameter is the caller's session token
 * ("" for a guest). Run: ForumServer [port] [data file]; it prints its URL.
 */
public class ForumServer {
    public static class User {
        public String id, name, password, email, avatar;
    }

    public static class Post {
        public String author, body, time;
    }

    public static class Board {
        public String id, name, description;
    }

    public static class Topic {
        public String id, title;
        public List<Post> posts;
    }

    public static class Conversation {
        public String id, title;
        public List<String> participants;
        public List<Post> messages;
    }

    public static class Data {
        /** flags: sign_up, guest_search, people, statistics, messages, conversations */
        public Map<String, Object> config;
        public List<User> users;
        public List<String> online;
        public List<Board> boards;
        public List<Topic> topics;
        public List<Conversation> conversations;
        /** private messages, each to one user */
        public List<Message> messages;
        /** members' profile details by user name, and the forum's counts beyond the topics kept here */
        public Map<String, Profile> profiles;
        public Stats stats;
    }

    public static class Profile {
        public String displayName, registered, lastActivity;
        public Integer following, followers;
        public Map<String, String> fields;
    }

    public static class Stats {
        public int threads, posts, members, guestsOnline;
    }

    public final Data data;
    private final Map<String, User> sessions = new HashMap<String, User>();
    private WebServer web;
    private ServerSocket socket;

    public ForumServer(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
    }

    /** The data file beside this folder, started on a free loopback port. */
    public static ForumServer start() throws IOException {
        ForumServer server = new ForumServer(new File("stubs/forum.json"));
        server.start(0);
        return server;
    }

    public void start(int port) throws IOException {
        web = new WebServer(port, InetAddress.getLoopbackAddress()) {
            @Override
            protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                return socket = super.createServerSocket(port, backlog, address);
            }
        };
        web.getXmlRpcServer().setHandlerMapping(method -> request -> answer(method, request));
        web.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + web.getPort() + "/";
    }

    public void stop() {
        web.shutdown();
        // shutdown() only interrupts the listener, which an accept() does not heed: the port would stay
        // open up to its 4 s accept timeout and could still answer a request. Close the port now.
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized Object answer(String method, XmlRpcRequest request) throws XmlRpcException {
        // A session is a random token held only in this map; it never times out and lasts until
        // logout_user or the process ends, unlike a real forum's sessions, which expire.
        User me = sessions.get((String) request.getParameter(0));
        switch (method) {
            case "get_config":
                return new HashMap<String, Object>(data.config);
            case "login": {
                User user = findUser((String) request.getParameter(1));
                if (user == null || !user.password.equals(request.getParameter(2))) {
                    return result(false, "Wrong user name or password.");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                Map<String, Object> answer = result(true, "");
                answer.put("session", session);
                return answer;
            }
            case "logout_user":
                return result(sessions.remove((String) request.getParameter(0)) != null, "");
            case "register": {
                String name = (String) request.getParameter(1);
                if (!Boolean.TRUE.equals(data.config.get("sign_up"))) {
                    return result(false, "This forum takes no new members.");
                }
                if (findUser(name) != null) {
                    return result(false, "That user name is taken.");
                }
                User user = new User();
                user.id = String.valueOf(data.users.size() + 1);
                user.name = name;
                user.password = (String) request.getParameter(2);
                user.email = (String) request.getParameter(3);
                user.avatar = "";
                data.users.add(user);
                return result(true, "Welcome, " + name + ".");
            }
            case "get_user_info": {
                if (me == null) {
                    throw new XmlRpcException("Not signed in");
                }
                Map<String, Object> answer = new HashMap<String, Object>();
                answer.put("user_id", me.id);
                answer.put("username", me.name);
                answer.put("icon_url", me.avatar);
                return answer;
            }
            case "get_conversations": {
                if (me == null) {
                    return result(false, "Sign in to see your conversations.");
                }
                List<Conversation> mine = new ArrayList<Conversation>();
                for (Conversation conversation : data.conversations) {
                    if (conversation.participants.contains(me.name)) mine.add(conversation);
                }
                mine.sort(Comparator.comparing((Conversation c) -> Instant.parse(last(c).time)).reversed());
                List<Object> list = new ArrayList<Object>();
                for (int i = (Integer) request.getParameter(1); i <= (Integer) request.getParameter(2) && i < mine.size(); i++) {
                    list.add(summary(mine.get(i)));
                }
                return list(list);
            }
            case "get_conversation": {
                for (Conversation conversation : data.conversations) {
                    if (me != null && conversation.id.equals(request.getParameter(1)) && conversation.participants.contains(me.name)) {
                        List<Object> list = new ArrayList<Object>();
                        for (Post post : conversation.messages) {
                            list.add(message(post.author, "", post.body, post.time));
                        }
                        return list(list);
                    }
                }
                return result(false, "No such conversation.");
            }
            case "new_conversation": {
                Object[] recipients = (Object[]) request.getParameter(1);
                if (me == null || recipients.length == 0) {
                    return result(false, me == null ? "Sign in to start a conversation." : "Name at least one member.");
                }
                Conversation conversation = new Conversation();
                conversation.participants = new ArrayList<String>();
                conversation.participants.add(me.name);
                for (Object name : recipients) {
                    User user = findUser((String) name);
                    if (user == null) return result(false, "No member is called " + name + ".");
                    conversation.participants.add(user.name);
                }
                Post post = new Post();
                post.author = me.name;
                post.body = (String) request.getParameter(3);
                post.time = Instant.now().toString();
                conversation.id = String.valueOf(data.conversations.size() + 1);
                conversation.title = (String) request.getParameter(2);
                conversation.messages = new ArrayList<Post>();
                conversation.messages.add(post);
                data.conversations.add(conversation);
                Map<String, Object> answer = result(true, "");
                answer.put("conv_id", conversation.id);
                return answer;
            }
            case "get_box": {
                if (me == null) {
                    return result(false, "Sign in to see your messages.");
                }
                List<Message> box = new ArrayList<Message>();
                for (Message message : data.messages) {
                    if (message.to.equals(me.name)) box.add(message);
                }
                // Every message to this user comes back, newest first; the box and paging
                // arguments a real forum takes are not read.
                box.sort(Comparator.comparing((Message m) -> Instant.parse(m.time)).reversed());
                List<Object> list = new ArrayList<Object>();
                for (Message message : box) {
                    list.add(message(message.author, message.title, message.body, message.time));
                }
                return list(list);
            }
            case "get_online_users": {
                // Online here means named in the data file or holding a session; a real forum goes
                // by recent activity.
                Set<String> names = new LinkedHashSet<String>(data.online);
                for (User user : sessions.values()) names.add(user.name);
                List<Object> list = new ArrayList<Object>();
                for (String name : names) {
                    User user = findUser(name);
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("user_id", user.id);
                    row.put("username", user.name);
                    row.put("icon_url", user.avatar);
                    list.add(row);
                }
                return list(list);
            }
            case "get_user_profile":
                return profile((String) request.getParameter(1), (String) request.getParameter(2));
            case "get_board_stat":
                return statistics();
            case "get_forum": {
                Map<String, Object> answer = result(true, "");
                answer.put("forums", data.boards.stream().map(board -> {
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("forum_id", board.id);
                    row.put("forum_name", board.name);
                    row.put("description", board.description);
                    return row;
                }).toArray());
                return answer;
            }
            case "get_latest_topic":
                // All topics come back at once, latest reply first; no paging is applied, unlike a
                // real forum's latest-topics list.
                return topics(data.topics.stream()
                        .sorted(Comparator.comparing((Topic topic) -> topic.posts.get(topic.posts.size() - 1).time).reversed()));
            case "get_user_topic":
                return topics(data.topics.stream().filter(topic -> topic.posts.get(0).author.equals(request.getParameter(1))));
            case "get_user_reply_post":
                return topics(data.topics.stream().filter(topic -> topic.posts.stream().skip(1)
                        .anyMatch(post -> post.author.equals(request.getParameter(1)))));
            case "search_topic": {
                // Guests may search only when the file sets guest_search; every topic whose title
                // or any post holds the query in any case comes back, with no paging, where a real
                // forum returns a page at a time.
                if (me == null && !Boolean.TRUE.equals(data.config.get("guest_search"))) {
                    return result(false, "Sign in to search this forum.");
                }
                String query = ((String) request.getParameter(1)).toLowerCase();
                return topics(data.topics.stream().filter(topic -> topic.title.toLowerCase().contains(query)
                        || topic.posts.stream().anyMatch(post -> post.body.toLowerCase().contains(query))));
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    private User findUser(String name) {
        for (User user : data.users) {
            if (user.name.equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    /** The topics' rows; a topic's author is the one who wrote its first post. */
    private static Map<String, Object> topics(Stream<Topic> topics) {
        Map<String, Object> answer = result(true, "");
        answer.put("topics", topics.map(topic -> {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("topic_id", topic.id);
            row.put("topic_title", topic.title);
            row.put("topic_author", topic.posts.get(0).author);
            return row;
        }).toArray());
        return answer;
    }

    private static Map<String, Object> result(boolean success, String text) {
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("result", success);
        answer.put("result_text", text);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        ForumServer server = new ForumServer(new File(args.length > 1 ? args[1] : "stubs/forum.json"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getUrl());
    }

    /** A private message: from its author to one user. */
    public static class Message extends Post {
        public String to, title;
    }

    private static Post last(Conversation conversation) {
        return conversation.messages.get(conversation.messages.size() - 1);
    }

    /** A conversation in a list: its last message's author and time, and the participants by id. */
    private Map<String, Object> summary(Conversation conversation) {
        Map<String, Object> participants = new HashMap<String, Object>();
        for (String name : conversation.participants) {
            User user = findUser(name);
            Map<String, Object> author = new HashMap<String, Object>();
            author.put("username", user.name.getBytes(StandardCharsets.UTF_8));
            author.put("icon_url", user.avatar);
            participants.put(user.id, author);
        }
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("conv_id", conversation.id);
        row.put("conv_title", conversation.title);
        row.put("last_user_id", findUser(last(conversation).author).id);
        row.put("last_conversation_time", Date.from(Instant.parse(last(conversation).time)));
        row.put("participants", participants);
        return row;
    }

    private static Map<String, Object> message(String from, String title, String body, String time) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("msg_from", from);
        row.put("msg_subject", title);
        row.put("text_body", body);
        row.put("sent_date", Date.from(Instant.parse(time)));
        return row;
    }

    private static Map<String, Object> list(List<Object> list) {
        Map<String, Object> answer = result(true, "");
        answer.put("list", list);
        return answer;
    }

    /** A member (by name, else by id): profile details, whether online, and posts counted over the topics. */
    private Map<String, Object> profile(String name, String id) {
        for (User user : data.users) {
            if (!user.name.equalsIgnoreCase(name) && !(name.isEmpty() && user.id.equals(id))) continue;
            Map<String, Object> answer = result(true, "");
            answer.put("user_id", user.id);
            answer.put("username", user.name);
            answer.put("icon_url", user.avatar);
            answer.put("is_online", data.online.contains(user.name));
            int posts = 0;
            for (Topic topic : data.topics) {
                for (Post post : topic.posts) {
                    if (post.author.equals(user.name)) posts++;
                }
            }
            answer.put("post_count", posts);
            Profile profile = data.profiles.get(user.name);
            if (profile != null) {
                if (profile.displayName != null) answer.put("display_name", profile.displayName);
                if (profile.registered != null) answer.put("reg_time", Date.from(Instant.parse(profile.registered)));
                if (profile.lastActivity != null) answer.put("last_activity_time", Date.from(Instant.parse(profile.lastActivity)));
                if (profile.following != null) answer.put("following_count", profile.following);
                if (profile.followers != null) answer.put("follower_count", profile.followers);
                List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
                for (Map.Entry<String, String> field : profile.fields.entrySet()) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("name", field.getKey());
                    row.put("value", field.getValue());
                    fields.add(row);
                }
                answer.put("custom_fields_list", fields);
            }
            return answer;
        }
        return result(false, "No such member.");
    }

    /** The forum's figures: the counts in the data file plus the topics, posts, members and online users kept here. */
    private Map<String, Object> statistics() {
        if (!Boolean.TRUE.equals(data.config.get("statistics"))) {
            return result(false, "This forum keeps its statistics private.");
        }
        int posts = 0;
        Set<String> authors = new HashSet<String>();
        for (Topic topic : data.topics) {
            posts += topic.posts.size();
            for (Post post : topic.posts) authors.add(post.author);
        }
        Map<String, Object> answer = result(true, "");
        // Each total adds the file's fixed figure to the count kept here, so a member registered
        // through this server raises total_members by one; a real forum counts its own records
        // alone.
        answer.put("total_threads", data.stats.threads + data.topics.size());
        answer.put("total_posts", data.stats.posts + posts);
        answer.put("total_members", data.stats.members + data.users.size());
        answer.put("active_members", authors.size());
        answer.put("total_online", data.online.size() + data.stats.guestsOnline);
        answer.put("guest_online", data.stats.guestsOnline);
        return answer;
    }
}
