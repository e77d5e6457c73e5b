package forum;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        public String id, board, title;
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
    }

    public final Data data;
    private final Map<String, User> sessions = new HashMap<String, User>();
    private WebServer web;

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
        web = new WebServer(port, InetAddress.getLoopbackAddress());
        web.getXmlRpcServer().setHandlerMapping(method -> request -> answer(method, request));
        web.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + web.getPort() + "/";
    }

    public void stop() {
        web.shutdown();
    }

    private synchronized Object answer(String method, XmlRpcRequest request) throws XmlRpcException {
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
                return topics(data.topics.stream()
                        .sorted(Comparator.comparing((Topic topic) -> topic.posts.get(topic.posts.size() - 1).time).reversed()));
            case "get_user_topic":
                return topics(data.topics.stream().filter(topic -> topic.posts.get(0).author.equals(request.getParameter(1))));
            case "get_user_reply_post":
                return topics(data.topics.stream().filter(topic -> topic.posts.stream().skip(1)
                        .anyMatch(post -> post.author.equals(request.getParameter(1)))));
            case "search_topic": {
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
}
