/*
 * Stand-in for the IM server, which can't be had: HTTP + JSON on 127.0.0.1 at a port chosen when it starts.
 * It keeps users (with passwords), friends with memo name and memo text, blacklists, no-disturb users and groups,
 * blocked groups, and groups with members and silenced members, in memory, filled from a JSON file or by the test
 * that starts it, and answers every request from that state. Each answer is a JSON object whose "code" is 0 on
 * success, else an error code with its "message".
 */
package imserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImServerStub {
    public static final int USER_NOT_EXIST = 898002;
    public static final int WRONG_PASSWORD = 801004;
    public static final int GROUP_NOT_EXIST = 898009;

    public static class User {
        public long uid;
        public String username;
        public String password;
        public String nickname;
        public String signature;
        public String gender;
        public String birthday;
        public String region;
        public String address;
        public String avatar;
    }

    public static class Friend {
        public long uid;
        public String memo_name;
        public String memo_others;
    }

    public static class Group {
        public long gid;
        public String name;
        public List<Long> members = new ArrayList<>();
        public List<Long> silenced = new ArrayList<>();
    }

    /** All that the server knows; per user uid: friends, blacklist, no-disturb users and groups, blocked groups. */
    public static class State {
        public String appkey;
        public List<User> users = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();
        public Map<Long, List<Friend>> friends = new HashMap<>();
        public Map<Long, List<Long>> blacklist = new HashMap<>();
        public Map<Long, List<Long>> nodisturbUsers = new HashMap<>();
        public Map<Long, List<Long>> nodisturbGroups = new HashMap<>();
        public Map<Long, List<Long>> blockedGroups = new HashMap<>();
    }

    private static final Gson GSON = new Gson();
    public final State state;
    private HttpServer server;

    public ImServerStub(State state) {
        this.state = state;
    }

    public static ImServerStub fromFile(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new ImServerStub(GSON.fromJson(reader, State.class));
        }
    }

    /** Starts serving; returns the address to give the library. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject answer;
        synchronized (state) {
            answer = answer(exchange.getRequestURI().getPath(), query, body);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, Map<String, String> query, String body) {
        long me = query.containsKey("uid") ? Long.parseLong(query.get("uid")) : 0;
        switch (path) {
            case "/login": {
                User login = GSON.fromJson(body, User.class);
                User user = userByName(login.username);
                if (user == null) {
                    return error(USER_NOT_EXIST, "user not exist");
                }
                if (!user.password.equals(login.password)) {
                    return error(WRONG_PASSWORD, "invalid password");
                }
                return ok("users", users(Collections.singletonList(user.uid)));
            }
            case "/users": {
                List<Long> uids = new ArrayList<>();
                if (query.containsKey("username")) {
                    User user = userByName(query.get("username"));
                    uids.add(user == null ? -1 : user.uid);
                } else {
                    uids.addAll(ids(query.get("uids")));
                }
                JsonArray users = users(uids);
                return users.size() < uids.size() ? error(USER_NOT_EXIST, "user not exist") : ok("users", users);
            }
            case "/friends": {
                JsonArray users = new JsonArray();
                for (Friend friend : state.friends.getOrDefault(me, Collections.emptyList())) {
                    JsonObject user = userJson(friend.uid);
                    user.addProperty("memo_name", friend.memo_name);
                    user.addProperty("memo_others", friend.memo_others);
                    users.add(user);
                }
                return ok("users", users);
            }
            case "/blacklist":
                return ok("users", users(state.blacklist.getOrDefault(me, Collections.emptyList())));
            case "/nodisturb": {
                JsonObject answer = ok("users", users(state.nodisturbUsers.getOrDefault(me, Collections.emptyList())));
                answer.add("groups", groups(state.nodisturbGroups.getOrDefault(me, Collections.emptyList())));
                return answer;
            }
            case "/blockedgroups":
                return ok("groups", groups(state.blockedGroups.getOrDefault(me, Collections.emptyList())));
            case "/groups": {
                List<Long> gids = ids(query.get("gids"));
                JsonArray groups = groups(gids);
                return groups.size() < gids.size() ? error(GROUP_NOT_EXIST, "group not exist") : ok("groups", groups);
            }
            default:
                return error(404, "no such request: " + path);
        }
    }

    private static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            ids.add(Long.parseLong(id));
        }
        return ids;
    }

    private User userByName(String username) {
        for (User user : state.users) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** The user as the library gets it: without the password, with the app key. */
    private JsonObject userJson(long uid) {
        for (User user : state.users) {
            if (user.uid == uid) {
                JsonObject json = GSON.toJsonTree(user).getAsJsonObject();
                json.remove("password");
                json.addProperty("appkey", state.appkey);
                return json;
            }
        }
        return null;
    }

    private JsonArray users(List<Long> uids) {
        JsonArray users = new JsonArray();
        for (long uid : uids) {
            JsonObject user = userJson(uid);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    private JsonArray groups(List<Long> gids) {
        JsonArray groups = new JsonArray();
        for (long gid : gids) {
            for (Group group : state.groups) {
                if (group.gid == gid) {
                    groups.add(GSON.toJsonTree(group));
                }
            }
        }
        return groups;
    }

    private static JsonObject ok(String name, JsonArray list) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add(name, list);
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }
}
