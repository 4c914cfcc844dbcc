// Stand-in for the tournament server, for the tests and the start example.
package com.lanravo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Serves every path of UserApi, LanravoApi, PaymentApi and OAuthApi from in-memory state, first
 * filled from stubs/server/seed.json (read from the working directory, the project root under
 * Maven). Listens on 127.0.0.1 at a free port (the app's server URL) and on 127.0.0.1:80, where
 * the app's payment host (payment.localhost, which has no port) arrives; both serve every path.
 * Also serves the help pages the FAQ reads (/help/categories, /help/categories/{id}) and the
 * uploaded avatars. Errors answer a JSON array of {name, message, param}, as
 * com.lanravo.model.Error reads it.
 */
public class TournamentServer {
    private static final String SEED = "stubs/server/seed.json";
    private static final int TOKEN_SECONDS = 3600;
    private static final int DEFAULT_PAGE = 20;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonObject seed;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> tournaments = new LinkedHashMap<>();
    private final Map<String, GameMatch> matches = new LinkedHashMap<>();
    /** Access token to account id, and its expiry in ms. */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Reply> avatars = new HashMap<>();
    /** Answers already given to a request carrying a transactionId, so a resent one gets the same. */
    private final Map<String, JsonElement> replies = new HashMap<>();
    private int nextId = 1000;
    /** Boards a test set in place of the seed's, or null. */
    private JsonArray leaderboards;
    private String base;
    private HttpServer server;
    private HttpServer paymentServer;
    private ExecutorService executor;

    /**
     * Loads the seed and starts listening.
     *
     * @return the base URL, http://localhost:port
     * @throws IOException also when 127.0.0.1:80 (the payment host) cannot be bound
     */
    public String start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        executor = Executors.newCachedThreadPool();
        server = bind(0);
        try {
            paymentServer = bind(80);
        } catch (IOException e) {
            server.stop(0);
            executor.shutdownNow();
            throw new BindException("Cannot listen on 127.0.0.1:80, where the app's payment host "
                    + "(payment.localhost) arrives; it needs root: " + e);
        }
        base = "http://localhost:" + server.getAddress().getPort();
        load(text.replace("{base}", base));
        server.start();
        paymentServer.start();
        return base;
    }

    public void stop() {
        server.stop(0);
        paymentServer.stop(0);
        executor.shutdownNow();
    }

    /**
     * Makes every access token given so far expired, so the next call answers 401.
     */
    public synchronized void expireAccessTokens() {
        for (String token : tokenExpiry.keySet()) {
            tokenExpiry.put(token, 0L);
        }
    }

    /**
     * For tests: serves these boards (a JSON array as in the seed's "leaderboards") in place of
     * the seed's; null serves the seed's again.
     */
    public synchronized void setLeaderboards(String boards) {
        leaderboards = boards == null ? null : JsonParser.parseString(boards.replace("{base}", base)).getAsJsonArray();
    }

    private JsonArray leaderboards() {
        return leaderboards != null ? leaderboards : seed.getAsJsonArray("leaderboards");
    }

    private HttpServer bind(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setExecutor(executor);
        s.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        return s;
    }

    //region seed

    private void load(String text) {
        seed = JsonParser.parseString(text).getAsJsonObject();
        for (JsonElement c : seed.getAsJsonArray("tournament_categories")) {
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("tournaments")) {
                tournaments.put(t.getAsJsonObject().get("id").getAsString(), t.getAsJsonObject());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account(o.getAsJsonObject("user"));
            a.password = o.get("password").getAsString();
            a.joinedDate = o.get("joined_date").getAsString();
            a.personal = o.getAsJsonObject("personal");
            a.activeShoutout = str(o, "active_shoutout");
            for (Map.Entry<String, JsonElement> t : o.getAsJsonObject("trophies").entrySet()) {
                a.trophies.put(t.getKey(), t.getValue().getAsString());
            }
            for (JsonElement s : o.getAsJsonArray("shoutouts")) {
                a.shoutouts.add(s.getAsString());
            }
            for (Map.Entry<String, JsonElement> t : o.getAsJsonObject("entries").entrySet()) {
                a.entries.put(t.getKey(), t.getValue().getAsInt());
            }
            for (JsonElement t : o.getAsJsonArray("transactions")) {
                a.transactions.add(t.getAsJsonObject());
            }
            for (JsonElement t : o.getAsJsonArray("support_tickets")) {
                JsonObject ticket = t.getAsJsonObject();
                List<JsonObject> comments = new ArrayList<>();
                for (JsonElement c : ticket.remove("comments").getAsJsonArray()) {
                    comments.add(c.getAsJsonObject());
                }
                a.tickets.add(ticket);
                a.comments.put(ticket.get("id").getAsString(), comments);
            }
            accounts.put(a.id(), a);
        }
        for (JsonElement e : seed.getAsJsonArray("matches")) {
            JsonObject o = e.getAsJsonObject();
            GameMatch m = new GameMatch(o.get("id").getAsString(), tournaments.get(o.get("tournament_id").getAsString()),
                    bool(o, "rematch"), o.get("started_at").getAsString());
            for (JsonElement p : o.getAsJsonArray("players")) {
                JsonObject player = p.getAsJsonObject();
                JsonObject added = m.addPlayer(player.get("id").getAsString(), player.get("user_id").getAsString(),
                        player.get("state").getAsString());
                added.add("score", player.get("score"));
                added.add("best_score", player.get("score"));
                if (player.has("replay_url")) {
                    added.add("replay_url", player.get("replay_url"));
                }
            }
            if (o.get("completed").getAsBoolean()) {
                m.completed = true;
                m.finishedAt = o.get("finished_at").getAsString();
                m.rank();
            }
            matches.put(m.id, m);
        }
    }

    //endregion

    //region HTTP

    private void answer(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = new Request(exchange);
            Object result;
            synchronized (this) {
                result = route(r);
            }
            if (result instanceof Reply) {
                reply = (Reply) result;
            } else if (result == null) {
                reply = new Reply(204, null, new byte[0]);
            } else {
                reply = json(200, (JsonElement) result);
            }
        } catch (ApiError e) {
            reply = json(e.status, error(e.name, e.getMessage(), e.param));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, error("SERVER_ERROR", e.toString(), null));
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static JsonArray error(String name, String message, String param) {
        JsonObject error = new JsonObject();
        error.addProperty("name", name);
        error.addProperty("message", message);
        error.addProperty("param", param);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return errors;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Object route(Request r) throws ApiError {
        if (r.is("POST", "/oauth/token")) {
            return token(r);
        } else if (r.is("POST", "/v1/users")) {
            return createUser(r);
        } else if (r.is("POST", "/v1/password_resets")) {
            return resetPassword(r);
        } else if (r.is("GET", "/help/categories")) {
            JsonArray categories = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("help")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.remove("pages");
                categories.add(c);
            }
            return categories;
        } else if (r.is("GET", "/help/categories/{id}")) {
            return find(seed.getAsJsonArray("help"), "id", r.param("id")).get("pages");
        } else if (r.is("GET", "/avatars/{file}")) {
            Reply avatar = avatars.get(r.param("file"));
            if (avatar == null) {
                throw new ApiError(404, "NOT_FOUND", "No such avatar", null);
            }
            return avatar;
        }
        Account me = authenticate(r);
        String transactionId = r.query("transactionId");
        String key = me.id() + " " + r.method + " " + r.path + " " + transactionId;
        if (transactionId != null && replies.containsKey(key)) {
            return replies.get(key);
        }
        Object result = route(r, me);
        if (transactionId != null && result instanceof JsonElement) {
            replies.put(key, ((JsonElement) result).deepCopy());
        }
        return result;
    }

    /**
     * The calls that need a bearer token. Paths under /v1/users/{id} act for the token's user
     * only, except the reads of another user's profile, trophies, account and matches.
     */
    private Object route(Request r, Account me) throws ApiError {
        if (r.is("GET", "/v1/tournaments/{id}")) {
            return tournamentJson(tournament(r.param("id")), me);
        } else if (r.is("GET", "/v1/tournament_categories")) {
            JsonArray categories = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("tournament_categories")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                JsonArray list = new JsonArray();
                for (JsonElement t : c.getAsJsonArray("tournaments")) {
                    list.add(tournamentJson(t.getAsJsonObject(), me));
                }
                c.add("tournaments", list);
                categories.add(c);
            }
            return categories;
        } else if (r.is("GET", "/v1/leaderboards")) {
            JsonArray boards = new JsonArray();
            for (JsonElement e : leaderboards()) {
                JsonObject board = e.getAsJsonObject().deepCopy();
                JsonArray players = board.remove("players").getAsJsonArray();
                JsonArray top = new JsonArray();
                for (int i = 0; i < Math.min(3, players.size()); i++) {
                    top.add(players.get(i));
                }
                board.add("top_players", top);
                board.add("player", findOrNull(players, "user_id", me.id()));
                board.addProperty("num_players", players.size());
                boards.add(board);
            }
            return boards;
        } else if (r.is("GET", "/v1/leaderboards/{id}/players")) {
            List<JsonObject> players = list(find(leaderboards(), "id", r.param("id")).getAsJsonArray("players"));
            return page(players, r, indexOf(players, "user_id", me.id()));
        } else if (r.is("GET", "/v1/settings")) {
            JsonArray settings = new JsonArray();
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("settings").entrySet()) {
                JsonObject cell = new JsonObject();
                cell.addProperty("key", e.getKey());
                cell.add("value", e.getValue());
                settings.add(cell);
            }
            return settings;
        } else if (r.is("GET", "/v1/mopub_ad_units")) {
            return seed.get("mopub_ad_units");
        } else if (r.is("GET", "/v1/replay_settings")) {
            return seed.get("replay_settings");
        } else if (r.is("GET", "/v1/support_ticket_subjects")) {
            return seed.get("support_info");
        } else if (r.is("GET", "/v1/ticketz_prizes")) {
            return seed.get("ticketz_prizes");
        } else if (r.is("GET", "/v1/ticketz_tier_status")) {
            return seed.get("ticketz_tier_status");
        } else if (r.is("GET", "/v1/transaction_categories")) {
            return seed.get("transaction_categories");
        } else if (r.is("GET", "/v1/user")) {
            return userJson(me);
        } else if (r.is("GET", "/v1/users/{id}")) {
            return userJson(account(r.param("id")));
        } else if (r.is("GET", "/v1/users/{id}/profile")) {
            return profile(account(r.param("id")), me);
        } else if (r.is("GET", "/v1/users/{id}/trophies")) {
            Account a = account(r.param("id"));
            JsonArray trophies = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("trophies")) {
                trophies.add(trophyJson(e.getAsJsonObject(), a));
            }
            return trophies;
        } else if (r.is("GET", "/v1/users/{id}/matches/{match}")) {
            GameMatch m = match(r.param("match"));
            Account viewer = account(r.param("id"));
            JsonObject json = matchJson(m, viewer.id());
            if (r.query("limit") != null || r.query("starting_after") != null
                    || r.query("ending_before") != null || r.query("centered") != null) {
                List<JsonObject> players = list(json.getAsJsonArray("players"));
                json.add("players", page(players, r, indexOf(players, "user_id", viewer.id())));
            }
            return json;
        }
        if (!r.path.startsWith("/v1/users/" + me.id() + "/") && !r.path.equals("/v1/users/" + me.id())) {
            throw new ApiError(403, "PERMISSION_DENIED", "Not your account", null);
        }
        return routeOwn(r, me);
    }

    /**
     * The calls on the token's own user.
     */
    private Object routeOwn(Request r, Account me) throws ApiError {
        if (r.is("GET", "/v1/users/{id}/matches")) {
            JsonArray list = new JsonArray();
            for (GameMatch m : matches.values()) {
                if (m.playerOf(me.id()) != null && !me.hiddenMatches.contains(m.id)) {
                    list.add(matchJson(m, me.id()));
                }
            }
            return list;
        } else if (r.is("POST", "/v1/users/{id}/matches")) {
            return joinMatch(r.json(), me);
        } else if (r.is("DELETE", "/v1/users/{id}/matches/{match}")) {
            GameMatch m = match(r.param("match"));
            JsonObject p = m.playerOf(me.id());
            if (p != null && "PENDING".equals(p.get("state").getAsString())) {
                m.players.remove(p);
            }
            me.hiddenMatches.add(m.id);
            return null;
        } else if (r.is("POST", "/v1/users/{id}/matches/{match}/players")) {
            GameMatch m = match(r.param("match"));
            JsonObject p = m.playerOf(me.id());
            if (p == null || !"PENDING".equals(p.get("state").getAsString())) {
                throw new ApiError(409, "MATCH_NOT_OPEN", "There is no challenge to accept in this match", null);
            }
            charge(me, m.tournament);
            p.addProperty("state", "STARTED");
            return matchJson(m, me.id());
        } else if (r.is("PATCH", "/v1/users/{id}/matches/{match}/players/{player}")) {
            return score(r, me);
        } else if (r.is("POST", "/v1/users/{id}/matches/{match}/players/{player}/heartbeats")) {
            JsonObject p = ownPlayer(r, me);
            p.add("heartbeat_score", r.json().get("score"));
            return new JsonObject();
        } else if (r.is("POST", "/v1/users/{id}/checkin")) {
            return new JsonObject();
        } else if (r.is("POST", "/v1/users/{id}/notification_tokens")) {
            JsonObject token = new JsonObject();
            token.addProperty("id", id());
            token.add("token", r.json().get("token"));
            token.addProperty("created_at", now());
            me.pushTokens.add(token);
            return token;
        } else if (r.is("DELETE", "/v1/users/{id}/notification_tokens/{token}")) {
            me.pushTokens.remove(find(me.pushTokens, "id", r.param("token")));
            return null;
        } else if (r.is("GET", "/v1/users/{id}/shoutouts")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("shoutouts")) {
                list.add(shoutoutJson(e.getAsJsonObject(), me));
            }
            return list;
        } else if (r.is("PATCH", "/v1/users/{id}/shoutouts/{shoutout}")) {
            return updateShoutout(r, me);
        } else if (r.is("PATCH", "/v1/users/{id}")) {
            return updateUser(r.json(), me);
        } else if (r.is("GET", "/v1/users/{id}/personal")) {
            return me.personal;
        } else if (r.is("PATCH", "/v1/users/{id}/personal")) {
            JsonObject info = r.json();
            String birthDate = str(info, "birth_date");
            if (birthDate != null && under18(birthDate)) {
                throw new ApiError(422, "AGE_RESTRICTED", "You must be 18 or older", "birth_date");
            }
            for (Map.Entry<String, JsonElement> e : info.entrySet()) {
                me.personal.add(e.getKey(), e.getValue());
            }
            return me.personal;
        } else if (r.is("POST", "/v1/users/{id}/avatar")) {
            String file = me.id() + "-" + id() + ".jpg";
            avatars.put(file, r.part("avatar"));
            me.user.addProperty("avatar_url", base + "/avatars/" + file);
            return userJson(me);
        } else if (r.is("POST", "/v1/users/{id}/email/verification_tokens")) {
            // No mail is sent: asking for the verification verifies the address at once.
            if (str(me.user, "email") == null) {
                throw new ApiError(422, "EMAIL_REQUIRED", "The account has no email address", "email");
            }
            me.user.addProperty("email_verified", true);
            return new JsonObject();
        } else if (r.is("GET", "/v1/users/{id}/friend_invitation")) {
            String code = me.username().toUpperCase(Locale.US);
            return JsonParser.parseString(GSON.toJson(seed.get("friend_invitation")).replace("{code}", code));
        } else if (r.is("POST", "/v1/users/{id}/incentives/download_tokens")) {
            JsonObject token = new JsonObject();
            token.addProperty("id", id());
            return token;
        } else if (r.is("GET", "/v1/users/{id}/transactions")) {
            String category = r.query("category");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : me.transactions) {
                if (category == null || "ALL".equals(category)
                        || ("CASH".equals(category) && t.has("cash_amount"))
                        || ("Z".equals(category) && t.has("z_amount"))
                        || ("TICKETZ".equals(category) && t.has("ticketz_amount"))) {
                    list.add(t);
                }
            }
            return page(list, r, -1);
        } else if (r.is("GET", "/v1/users/{id}/withdrawal_requests")) {
            return GSON.toJsonTree(me.withdrawals);
        } else if (r.is("DELETE", "/v1/users/{id}/withdrawal_requests/{request}")) {
            JsonObject w = find(me.withdrawals, "id", r.param("request"));
            me.withdrawals.remove(w);
            me.move(id(), "WITHDRAWAL_CANCELED", "Withdrawal canceled", w.get("amount").getAsDouble(), 0, 0, 0);
            return null;
        } else if (r.is("PATCH", "/v1/users/{id}/trophies/{trophy}")) {
            JsonObject trophy = find(seed.getAsJsonArray("trophies"), "id", r.param("trophy"));
            if (!"CLAIMED".equals(str(r.json(), "state"))) {
                throw new ApiError(422, "INVALID_STATE", "A trophy can only be claimed", "state");
            }
            if (!"AWARDED".equals(me.trophies.get(r.param("trophy")))) {
                throw new ApiError(409, "TROPHY_NOT_AWARDED", "This trophy cannot be claimed", null);
            }
            me.trophies.put(r.param("trophy"), "CLAIMED");
            JsonObject prize = trophy.getAsJsonObject("prize");
            boolean z = "Z".equals(prize.get("type").getAsString());
            double amount = prize.get("amount").getAsDouble();
            me.move(id(), "TROPHY", "Trophy: " + trophy.get("name").getAsString(), z ? 0 : amount, 0, z ? (int) amount : 0, 0);
            return trophyJson(trophy, me);
        } else if (r.is("GET", "/v1/users/{id}/support_tickets")) {
            return GSON.toJsonTree(me.tickets);
        } else if (r.is("POST", "/v1/users/{id}/support_tickets")) {
            JsonObject ticket = r.json();
            ticket.addProperty("id", id());
            ticket.addProperty("created_at", now());
            ticket.addProperty("last_updated", now());
            ticket.addProperty("has_unread_comments", false);
            ticket.addProperty("has_user_comments", false);
            me.tickets.add(0, ticket);
            List<JsonObject> comments = new ArrayList<>();
            comments.add(comment(str(ticket, "message")));
            me.comments.put(ticket.get("id").getAsString(), comments);
            return ticket;
        } else if (r.is("GET", "/v1/users/{id}/support_tickets/{ticket}/comments")) {
            find(me.tickets, "id", r.param("ticket")).addProperty("has_unread_comments", false);
            return GSON.toJsonTree(me.comments.get(r.param("ticket")));
        } else if (r.is("POST", "/v1/users/{id}/support_tickets/{ticket}/comments")) {
            JsonObject ticket = find(me.tickets, "id", r.param("ticket"));
            JsonObject body = r.json();
            me.comments.get(r.param("ticket")).add(comment(str(body, body.has("message") ? "message" : "body")));
            ticket.addProperty("last_updated", now());
            ticket.addProperty("has_user_comments", true);
            return ticket;
        } else if (r.is("POST", "/v1/users/{id}/transactions")) {
            return transaction(r.json(), me);
        } else if (r.is("POST", "/v1/users/{id}/ticket_purchases")) {
            return purchaseEntries(r.json(), me);
        }
        throw new ApiError(404, "NOT_FOUND", "No such path: " + r.method + " " + r.path, null);
    }

    //endregion

    //region auth and users

    private JsonObject token(Request r) throws ApiError {
        requireBasic(r);
        Map<String, String> form = r.form();
        String grantType = form.get("grant_type");
        Account a;
        if ("password".equals(grantType)) {
            a = byLogin(form.get("username"));
            if (a == null || !a.password.equals(form.get("password"))) {
                throw new ApiError(401, "invalid_grant", "Wrong username or password", "password");
            }
        } else if ("refresh_token".equals(grantType)) {
            a = accounts.get(refreshTokens.get(form.get("refresh_token")));
            if (a == null) {
                throw new ApiError(401, "invalid_grant", "Unknown refresh token", "refresh_token");
            }
        } else {
            throw new ApiError(400, "unsupported_grant_type", "Unknown grant type", "grant_type");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, a.id());
        tokenExpiry.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        refreshTokens.put(refresh, a.id());
        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", access);
        grant.addProperty("refresh_token", refresh);
        grant.addProperty("expires_in", TOKEN_SECONDS);
        return grant;
    }

    /**
     * Only the Basic scheme prefix is checked here; the client id and secret inside it are never
     * compared, whereas an OAuth 2.0 token endpoint authenticates the client with them.
     */
    private static void requireBasic(Request r) throws ApiError {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            throw new ApiError(401, "invalid_client", "Basic game credentials required", null);
        }
    }

    private Account authenticate(Request r) throws ApiError {
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Long expiry = tokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new ApiError(401, "invalid_token", "Unknown or expired access token", null);
        }
        return accounts.get(accessTokens.get(token));
    }

    private JsonObject createUser(Request r) throws ApiError {
        requireBasic(r);
        JsonObject patch = r.json();
        String password = str(patch, "password");
        if (password == null || password.length() < 6) {
            throw new ApiError(422, "INVALID_PASSWORD", "The password needs at least 6 characters", "password");
        }
        String id = id();
        JsonObject user = seed.getAsJsonObject("new_account").deepCopy();
        user.addProperty("id", id);
        user.addProperty("username", "Player" + id);
        Account a = new Account(user);
        a.password = password;
        a.joinedDate = now();
        patch.remove("password");
        accounts.put(id, a);
        try {
            updateUser(patch, a);
        } catch (ApiError e) {
            accounts.remove(id);
            throw e;
        }
        return userJson(a);
    }

    private JsonObject resetPassword(Request r) throws ApiError {
        // No mail is sent; a known name or address is enough.
        if (byLogin(str(r.json(), "email_or_username")) == null) {
            throw new ApiError(404, "USER_NOT_FOUND", "No account has this name or email", "email_or_username");
        }
        return new JsonObject();
    }

    /**
     * Applies a UserApi.UserPatch: the username may change once; the password needs 6 characters
     * and, when old_password is sent, the right one; a new email must be unused and is unverified.
     */
    private JsonObject updateUser(JsonObject patch, Account me) throws ApiError {
        String username = str(patch, "username");
        String email = str(patch, "email");
        String password = str(patch, "password");
        String oldPassword = str(patch, "old_password");
        if (username != null && !username.equals(me.username())) {
            if (!me.user.get("can_update_username").getAsBoolean()) {
                throw new ApiError(409, "USERNAME_CHANGE_NOT_ALLOWED", "The username can only be changed once", "username");
            }
            Account other = byLogin(username);
            if (other != null && other != me) {
                throw new ApiError(409, "USERNAME_TAKEN", "This username is taken", "username");
            }
            if (!username.matches("[A-Za-z0-9_]{3,20}")) {
                throw new ApiError(422, "INVALID_USERNAME", "Use 3 to 20 letters, digits or _", "username");
            }
        }
        if (email != null && !email.equalsIgnoreCase(str(me.user, "email"))) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiError(422, "INVALID_EMAIL", "This email address is not valid", "email");
            }
            Account other = byLogin(email);
            if (other != null && other != me) {
                throw new ApiError(409, "EMAIL_TAKEN", "This email address is already used", "email");
            }
        }
        if (password != null) {
            if (oldPassword != null && !oldPassword.equals(me.password)) {
                throw new ApiError(422, "WRONG_PASSWORD", "The current password is wrong", "password");
            }
            if (password.length() < 6) {
                throw new ApiError(422, "INVALID_PASSWORD", "The password needs at least 6 characters", "password");
            }
            me.password = password;
        }
        if (username != null && !username.equals(me.username())) {
            me.user.addProperty("username", username);
            me.user.addProperty("can_update_username", false);
        }
        if (email != null && !email.equalsIgnoreCase(str(me.user, "email"))) {
            me.user.addProperty("email", email);
            me.user.addProperty("email_verified", false);
        }
        if (str(patch, "avatar_url") != null) {
            me.user.addProperty("avatar_url", str(patch, "avatar_url"));
        }
        return userJson(me);
    }

    private JsonObject userJson(Account a) {
        int unread = 0;
        for (JsonObject t : a.tickets) {
            unread += bool(t, "has_unread_comments") ? 1 : 0;
        }
        a.user.addProperty("show_support_messages", !a.tickets.isEmpty());
        a.user.addProperty("unread_support_message_count", unread);
        return a.user;
    }

    /**
     * True when a birth date (yyyy-MM-dd) is less than 18 years ago.
     */
    private static boolean under18(String birthDate) throws ApiError {
        try {
            return LocalDate.parse(birthDate).plusYears(18).isAfter(LocalDate.now());
        } catch (DateTimeParseException e) {
            throw new ApiError(422, "INVALID_DATE", "The birth date must be yyyy-MM-dd", "birth_date");
        }
    }

    private Account byLogin(String login) {
        for (Account a : accounts.values()) {
            if (a.username().equalsIgnoreCase(login) || (login != null && login.equalsIgnoreCase(str(a.user, "email")))) {
                return a;
            }
        }
        return null;
    }

    private Account account(String id) throws ApiError {
        Account a = accounts.get(id);
        if (a == null) {
            throw new ApiError(404, "USER_NOT_FOUND", "No such user", null);
        }
        return a;
    }

    /**
     * The public profile; the match history letters (w, l, d, n for none) run newest first.
     */
    private JsonObject profile(Account a, Account viewer) {
        JsonObject p = new JsonObject();
        p.addProperty("id", a.id());
        p.add("username", a.user.get("username"));
        p.add("avatar_url", a.user.get("avatar_url"));
        p.add("flag_url", a.user.get("flag_url"));
        p.addProperty("joined_date", a.joinedDate);
        p.addProperty("shoutout", shoutoutText(a));
        p.add("leaderboard_info", a.user.get("leaderboard_info"));
        JsonArray trophyCase = new JsonArray();
        int earned = 0;
        for (JsonElement e : seed.getAsJsonArray("trophies")) {
            String state = a.trophies.get(e.getAsJsonObject().get("id").getAsString());
            earned += state != null ? 1 : 0;
            if ("CLAIMED".equals(state)) {
                trophyCase.add(e.getAsJsonObject().get("picture_url"));
            }
        }
        p.addProperty("trophies_earned", earned);
        p.addProperty("trophies_total", seed.getAsJsonArray("trophies").size());
        p.add("trophy_case", trophyCase);
        StringBuilder recent = new StringBuilder();
        StringBuilder pvp = new StringBuilder();
        int wins = 0;
        int streak = 0;
        List<GameMatch> newestFirst = new ArrayList<>(matches.values());
        Collections.reverse(newestFirst);
        for (GameMatch m : newestFirst) {
            JsonObject player = m.playerOf(a.id());
            if (m.completed && player != null) {
                String letter = bool(player, "is_tie") ? "d" : bool(player, "is_winner") ? "w" : "l";
                streak += "w".equals(letter) && streak == recent.length() ? 1 : 0;
                wins += "w".equals(letter) ? 1 : 0;
                recent.append(letter);
                if (m.playerOf(viewer.id()) != null) {
                    pvp.append(letter);
                }
            }
        }
        p.addProperty("wins", wins);
        p.addProperty("win_streak", streak);
        p.addProperty("recent_match_history", history(recent));
        p.addProperty("pvp_match_history", a == viewer ? null : history(pvp));
        return p;
    }

    private static String history(StringBuilder letters) {
        while (letters.length() < 10) {
            letters.append('n');
        }
        return letters.substring(0, 10);
    }

    //endregion

    //region matches

    private JsonObject tournament(String id) throws ApiError {
        JsonObject t = tournaments.get(id);
        if (t == null) {
            throw new ApiError(404, "TOURNAMENT_NOT_FOUND", "No such tournament", "tournament");
        }
        return t;
    }

    /**
     * The tournament as this user sees it: a live event carries the user's entries.
     */
    private static JsonObject tournamentJson(JsonObject t, Account me) {
        JsonObject json = t.deepCopy();
        if (json.has("live_event")) {
            Integer entries = me.entries.get(t.get("id").getAsString());
            json.getAsJsonObject("live_event").addProperty("entries", entries == null ? 0 : entries);
        }
        return json;
    }

    private GameMatch match(String id) throws ApiError {
        GameMatch m = matches.get(id);
        if (m == null) {
            throw new ApiError(404, "MATCH_NOT_FOUND", "No such match", null);
        }
        return m;
    }

    /**
     * A UserApi.JoinMatch or UserApi.Rematch. A live event takes the entries it needs and keeps
     * one player per user in its one open match; otherwise the fee is taken and the player takes a
     * free seat in a waiting match of the tournament, or opens a new one. A rematch invites the
     * other players of the previous match (their category is YOUR_TURN until they accept).
     */
    private JsonObject joinMatch(JsonObject body, Account me) throws ApiError {
        JsonObject t = tournament(str(body, "tournament"));
        String tournamentId = t.get("id").getAsString();
        GameMatch m = null;
        if (bool(body, "is_rematch")) {
            GameMatch previous = match(str(body, "previous_match_id"));
            charge(me, t);
            m = newMatch(t, true);
            m.addPlayer(id(), me.id(), "STARTED");
            for (JsonObject p : previous.players) {
                String userId = p.get("user_id").getAsString();
                if (m.playerOf(userId) == null) {
                    m.addPlayer(id(), userId, "PENDING");
                }
            }
        } else if (t.has("live_event")) {
            int need = t.get("entries_required").getAsInt();
            Integer have = me.entries.get(tournamentId);
            if (have == null || have < need) {
                throw new ApiError(409, "NOT_ENOUGH_ENTRIES", "Buy entries to play this event", null);
            }
            me.entries.put(tournamentId, have - need);
            for (GameMatch open : matches.values()) {
                if (open.isLive() && open.tournament == t) {
                    m = open;
                }
            }
            m = m != null ? m : newMatch(t, false);
            JsonObject p = m.playerOf(me.id());
            if (p == null) {
                m.addPlayer(id(), me.id(), "STARTED");
            } else {
                p.addProperty("state", "STARTED");
            }
        } else {
            charge(me, t);
            for (GameMatch waiting : matches.values()) {
                if (m == null && waiting.isWaitingFor(tournamentId, me.id())) {
                    m = waiting;
                }
            }
            m = m != null ? m : newMatch(t, false);
            m.addPlayer(id(), me.id(), "STARTED");
        }
        return matchJson(m, me.id());
    }

    private GameMatch newMatch(JsonObject t, boolean rematch) {
        GameMatch m = new GameMatch(id(), t, rematch, now());
        matches.put(m.id, m);
        return m;
    }

    /**
     * Takes the tournament's fee: cash when it has a cash fee, else Z.
     */
    private void charge(Account me, JsonObject t) throws ApiError {
        double cashFee = t.get("cash_fee").getAsDouble();
        int zFee = t.get("z_fee").getAsInt();
        if (cashFee > me.cash() || zFee > me.z()) {
            throw new ApiError(409, "INSUFFICIENT_FUNDS", "Not enough funds to join", null);
        }
        if (cashFee > 0 || zFee > 0) {
            me.move(id(), "ENTRY_FEE", "Entry: " + t.get("name").getAsString(), -cashFee, 0, -zFee, 0);
        }
    }

    /**
     * A UserApi.MatchPatch: FINISHED with a score, or ABORTED. When every seat is taken and every
     * player is done, the match completes and the prizes go to the balances.
     */
    private JsonObject score(Request r, Account me) throws ApiError {
        GameMatch m = match(r.param("match"));
        JsonObject p = ownPlayer(r, me);
        JsonObject patch = r.json();
        String state = str(patch, "state");
        if (!"STARTED".equals(p.get("state").getAsString())) {
            throw new ApiError(409, "MATCH_ALREADY_SUBMITTED", "This result was already reported", null);
        }
        if ("FINISHED".equals(state)) {
            if (!patch.has("score")) {
                throw new ApiError(422, "SCORE_REQUIRED", "A finished match needs a score", "score");
            }
            double score = patch.get("score").getAsDouble();
            p.addProperty("score", score);
            p.addProperty("best_score", Math.max(score, p.get("best_score").getAsDouble()));
        } else if ("ABORTED".equals(state)) {
            p.addProperty("score", 0);
        } else {
            throw new ApiError(422, "INVALID_STATE", "The state must be FINISHED or ABORTED", "state");
        }
        p.addProperty("state", state);
        if ("FINISHED".equals(state) && m.recorded()) {
            // The app streamed the game to the replay server, which keeps it here.
            p.addProperty("replay_url", base + "/replays/" + p.get("id").getAsString() + ".mp4");
        }
        if (m.isLive()) {
            m.finishedAt = now();
            m.rank();
        } else if (m.isDone()) {
            m.completed = true;
            m.finishedAt = now();
            m.rank();
            for (JsonObject player : m.players) {
                if ("FINISHED".equals(player.get("state").getAsString())) {
                    accounts.get(player.get("user_id").getAsString()).move(id(), "PRIZE",
                            "Prize: " + m.tournament.get("name").getAsString(), player.get("cash_prize").getAsDouble(),
                            0, player.get("z_prize").getAsInt(), player.get("ticketz_prize").getAsLong());
                }
            }
        }
        return matchJson(m, me.id());
    }

    private JsonObject ownPlayer(Request r, Account me) throws ApiError {
        JsonObject p = match(r.param("match")).player(r.param("player"));
        if (p == null) {
            throw new ApiError(404, "PLAYER_NOT_FOUND", "No such player in this match", null);
        }
        if (!p.get("user_id").getAsString().equals(me.id())) {
            throw new ApiError(403, "PERMISSION_DENIED", "Not your player", null);
        }
        return p;
    }

    /**
     * The JSON of com.lanravo.model.Match as this user sees it. Category: CANCELED when the user
     * aborted, COMPLETED (also a live event whose entry the user finished: the stream and the
     * result screen show its standing), YOUR_TURN for a challenge not yet accepted, else PENDING.
     */
    private JsonObject matchJson(GameMatch m, String viewerId) {
        JsonObject json = new JsonObject();
        JsonObject mine = m.playerOf(viewerId);
        String state = mine == null ? "" : mine.get("state").getAsString();
        json.addProperty("id", m.id);
        json.add("name", m.tournament.get("name"));
        json.addProperty("tournament_id", Long.parseLong(m.tournament.get("id").getAsString()));
        json.addProperty("started_at", m.startedAt);
        json.addProperty("finished_at", m.finishedAt);
        json.addProperty("category", "ABORTED".equals(state) ? "CANCELED"
                : m.completed || (m.isLive() && "FINISHED".equals(state)) ? "COMPLETED"
                : "PENDING".equals(state) ? "YOUR_TURN" : "PENDING");
        json.addProperty("type", m.isLive() ? "UNLIMITED_ENTRY" : "HEAD_TO_HEAD");
        json.addProperty("can_challenge_rematch", m.completed && !m.rematch);
        json.addProperty("is_rematch", m.rematch);
        JsonArray players = new JsonArray();
        for (JsonObject p : m.players) {
            JsonObject player = p.deepCopy();
            Account a = accounts.get(p.get("user_id").getAsString());
            player.add("name", a.user.get("username"));
            player.add("avatar_url", a.user.get("avatar_url"));
            player.add("flag_url", a.user.get("flag_url"));
            player.addProperty("shoutout", shoutoutText(a));
            players.add(player);
        }
        json.add("players", players);
        json.add("rules", m.tournament.get("rules"));
        json.addProperty("random_number_seed", m.seed);
        json.add("random_number_seeds", m.seedsJson());
        json.addProperty("random_number_strategy", "MERSENNE");
        json.addProperty("record_replay", m.recorded());
        return json;
    }

    //endregion

    //region shoutouts, trophies, support

    private String shoutoutText(Account a) {
        for (JsonElement e : seed.getAsJsonArray("shoutouts")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(a.activeShoutout)) {
                return e.getAsJsonObject().get("text").getAsString();
            }
        }
        return null;
    }

    private static JsonObject shoutoutJson(JsonObject shoutout, Account me) {
        JsonObject json = shoutout.deepCopy();
        String id = shoutout.get("id").getAsString();
        json.addProperty("owned", me.shoutouts.contains(id));
        json.addProperty("active", id.equals(me.activeShoutout));
        return json;
    }

    /**
     * owned true buys the shoutout with Z (and makes it active); active true makes an owned one
     * the active one.
     */
    private JsonObject updateShoutout(Request r, Account me) throws ApiError {
        JsonObject shoutout = find(seed.getAsJsonArray("shoutouts"), "id", r.param("shoutout"));
        String id = shoutout.get("id").getAsString();
        JsonObject patch = r.json();
        if (bool(patch, "owned") && !me.shoutouts.contains(id)) {
            int price = shoutout.get("price").getAsInt();
            if (price > me.z()) {
                throw new ApiError(409, "INSUFFICIENT_FUNDS", "Not enough Z for this shoutout", null);
            }
            me.move(id(), "SHOUTOUT", "Shoutout: " + shoutout.get("text").getAsString(), 0, 0, -price, 0);
            me.shoutouts.add(id);
        }
        if (bool(patch, "active")) {
            if (!me.shoutouts.contains(id)) {
                throw new ApiError(409, "SHOUTOUT_NOT_OWNED", "Buy this shoutout first", null);
            }
            me.activeShoutout = id;
        }
        return shoutoutJson(shoutout, me);
    }

    private static JsonObject trophyJson(JsonObject trophy, Account a) {
        JsonObject json = trophy.deepCopy();
        String state = a.trophies.get(trophy.get("id").getAsString());
        json.addProperty("state", state == null ? "IN_PROGRESS" : state);
        json.addProperty("progress", state == null ? 0 : trophy.get("goal").getAsInt());
        return json;
    }

    private JsonObject comment(String message) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id());
        c.addProperty("created_at", now());
        c.addProperty("message", message);
        return c;
    }

    //endregion

    //region payments

    /**
     * A com.lanravo.model.Transaction request. Deposits add the offer's amount, bonus and promo
     * code and answer a DEPOSIT and a BONUS transaction; a withdrawal takes cash that is not bonus and
     * opens a pending withdrawal request; a Ticketz claim takes the prize's cost.
     */
    private JsonArray transaction(JsonObject body, Account me) throws ApiError {
        String type = str(body, "type");
        JsonArray created = new JsonArray();
        if ("DEPOSIT_CREDIT_CARD".equals(type) || "DEPOSIT_STORED_CREDIT_CARD".equals(type)
                || "DEPOSIT_PAYPAL_CLIENT".equals(type)) {
            JsonObject offer = find(seed.getAsJsonArray("store_offers"), "id", str(body, "offer_id"));
            if ("DEPOSIT_CREDIT_CARD".equals(type)) {
                checkCard(str(body, "card_number"));
                me.storedCard |= bool(body, "store_card");
            } else if ("DEPOSIT_STORED_CREDIT_CARD".equals(type) && !me.storedCard) {
                throw new ApiError(422, "NO_STORED_CARD", "No card is stored", "card_number");
            } else if ("DEPOSIT_PAYPAL_CLIENT".equals(type) && str(body, "paypal_payment_id") == null) {
                throw new ApiError(422, "PAYPAL_PAYMENT_REQUIRED", "The PayPal payment id is missing", "paypal_payment_id");
            }
            double amount = offer.get("amount").getAsDouble();
            double bonus = offer.get("bonus").getAsDouble();
            // A promo code is good once per player: a percent of the offer's amount, or a flat sum.
            String code = str(body, "promo_code");
            JsonObject promo = code == null ? null : findOrNull(seed.getAsJsonArray("promo_codes"), "code", code);
            if (code != null && (promo == null || me.promoCodes.contains(code))) {
                throw new ApiError(422, "INVALID_PROMO_CODE", "This promo code is not valid", "promo_code");
            }
            created.add(me.move(id(), "DEPOSIT", "Deposit", amount, 0, 0, 0));
            if (bonus > 0) {
                created.add(me.move(id(), "BONUS", "Deposit bonus", bonus, bonus, 0, 0));
            }
            if (promo != null) {
                // Kept in the history but not answered: the receipt adds the promo itself.
                double value = promo.get("amount").getAsDouble() * (bool(promo, "is_percent") ? amount / 100 : 1);
                me.move(id(), "PROMO", "Promo " + code, value, value, 0, 0);
                me.promoCodes.add(code);
            }
        } else if ("WITHDRAWAL".equals(type)) {
            double amount = body.has("cash_amount") ? body.get("cash_amount").getAsDouble() : 0;
            if (amount <= 0 || amount > me.cash() - me.bonus()) {
                throw new ApiError(409, "INSUFFICIENT_FUNDS", "Not enough withdrawable cash", "cash_amount");
            }
            created.add(me.move(id(), "WITHDRAWAL", "Withdrawal", -amount, 0, 0, 0));
            JsonObject request = new JsonObject();
            request.addProperty("id", id());
            request.addProperty("amount", amount);
            request.addProperty("state", "PENDING");
            request.addProperty("created_at", now());
            me.withdrawals.add(request);
        } else if ("CLAIM_TICKETZ_PRIZE".equals(type)) {
            JsonObject prize = find(seed.getAsJsonArray("ticketz_prizes"), "id", str(body, "ticketz_prize_id"));
            long cost = prize.get("ticketz_cost").getAsLong();
            if (cost > me.ticketz()) {
                throw new ApiError(409, "INSUFFICIENT_TICKETZ", "Not enough Ticketz for this prize", null);
            }
            created.add(me.move(id(), "CLAIM_TICKETZ_PRIZE", "Prize: " + prize.get("title").getAsString(), 0, 0, 0, -cost));
        } else {
            throw new ApiError(422, "INVALID_TYPE", "Unknown transaction type", "type");
        }
        return created;
    }

    /**
     * A com.lanravo.model.PurchaseEntries: the card or a PayPal payment pays the live event offer,
     * and its entries are added to the user's.
     */
    private JsonObject purchaseEntries(JsonObject body, Account me) throws ApiError {
        int offerId = body.get("live_event_ticket_offer").getAsInt();
        for (JsonObject t : tournaments.values()) {
            if (!t.has("live_event")) {
                continue;
            }
            for (JsonElement e : t.getAsJsonObject("live_event").getAsJsonArray("ticket_offers")) {
                if (e.getAsJsonObject().get("id").getAsInt() != offerId) {
                    continue;
                }
                if (str(body, "paypal_payment_id") != null) {
                    // Paid through PayPal already.
                } else if (bool(body, "use_stored_card")) {
                    if (!me.storedCard) {
                        throw new ApiError(422, "NO_STORED_CARD", "No card is stored", "card_number");
                    }
                } else {
                    checkCard(str(body, "card_number"));
                    me.storedCard |= bool(body, "store_card");
                }
                String id = t.get("id").getAsString();
                Integer entries = me.entries.get(id);
                me.entries.put(id, (entries == null ? 0 : entries) + e.getAsJsonObject().get("entries").getAsInt());
                JsonObject response = new JsonObject();
                response.addProperty("entries_remaining", me.entries.get(id));
                return response;
            }
        }
        throw new ApiError(422, "INVALID_OFFER", "No such ticket offer", "live_event_ticket_offer");
    }

    /**
     * A card number is accepted when it has 12 to 19 digits and passes the Luhn check.
     */
    private static void checkCard(String number) throws ApiError {
        boolean valid = number != null && number.matches("\\d{12,19}");
        int sum = 0;
        for (int i = 0; valid && i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        if (!valid || sum % 10 != 0) {
            throw new ApiError(422, "CARD_DECLINED", "The card was declined", "card_number");
        }
    }

    //endregion

    //region helpers

    private String id() {
        return String.valueOf(nextId++);
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject find(JsonArray array, String key, String value) throws ApiError {
        return find(list(array), key, value);
    }

    private static JsonObject findOrNull(JsonArray array, String key, String value) {
        int i = indexOf(list(array), key, value);
        return i < 0 ? null : array.get(i).getAsJsonObject();
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) throws ApiError {
        int i = indexOf(list, key, value);
        if (i < 0) {
            throw new ApiError(404, "NOT_FOUND", "No " + key + " " + value, key);
        }
        return list.get(i);
    }

    private static int indexOf(List<JsonObject> list, String key, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).has(key) && list.get(i).get(key).getAsString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One page of rows by the query the app sends: limit, then starting_after or ending_before
     * (a row id; after an unknown one, such as "0", the page starts at the top), or centered on
     * the row at center.
     */
    private static JsonArray page(List<JsonObject> rows, Request r, int center) {
        int limit = r.query("limit") != null ? Integer.parseInt(r.query("limit")) : DEFAULT_PAGE;
        int from = 0;
        int to;
        if (r.query("starting_after") != null) {
            from = indexOf(rows, "id", r.query("starting_after")) + 1;
            to = from + limit;
        } else if (r.query("ending_before") != null) {
            to = indexOf(rows, "id", r.query("ending_before"));
            from = to - limit;
        } else {
            from = "true".equals(r.query("centered")) && center >= 0 ? center - limit / 2 : 0;
            to = from + limit;
        }
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(rows.size(), to); i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    //endregion

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class ApiError extends Exception {
        final int status;
        final String name;
        final String param;

        ApiError(int status, String name, String message, String param) {
            super(message);
            this.status = status;
            this.name = name;
            this.param = param;
        }
    }

    /**
     * One request: method, path, query, headers and body, and the path parameters of the last
     * pattern that matched.
     */
    private static class Request {
        final String method;
        final String path;
        private final Map<String, String> query;
        private final Map<String, String> params = new HashMap<>();
        private final HttpExchange exchange;
        private final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }

        /**
         * Matches the method and a path pattern whose {name} segments capture path parameters.
         */
        boolean is(String method, String pattern) {
            String[] want = pattern.split("/");
            String[] have = path.split("/");
            if (!this.method.equals(method) || want.length != have.length) {
                return false;
            }
            params.clear();
            for (int i = 0; i < want.length; i++) {
                if (want[i].startsWith("{")) {
                    params.put(want[i].substring(1, want[i].length() - 1), decode(have[i]));
                } else if (!want[i].equals(have[i])) {
                    return false;
                }
            }
            return true;
        }

        String param(String name) {
            return params.get(name);
        }

        String query(String name) {
            return query.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * The JSON body as an object; an empty body gives an empty object.
         */
        JsonObject json() throws ApiError {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "INVALID_JSON", "The body is not a JSON object", null);
            }
        }

        Map<String, String> form() {
            return parseForm(new String(body, StandardCharsets.UTF_8));
        }

        /**
         * The content of one part of a multipart/form-data body, with its content type.
         */
        Reply part(String name) throws ApiError {
            String contentType = header("Content-Type");
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0 || !part.substring(0, split).contains("name=\"" + name + "\"")) {
                    continue;
                }
                String type = "application/octet-stream";
                for (String line : part.substring(0, split).split("\r\n")) {
                    if (line.toLowerCase(Locale.US).startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                String content = part.substring(split + 4, part.length() - 2);
                return new Reply(200, type, content.getBytes(StandardCharsets.ISO_8859_1));
            }
            throw new ApiError(422, "PART_REQUIRED", "The " + name + " part is missing", name);
        }

        private static Map<String, String> parseForm(String encoded) {
            Map<String, String> map = new HashMap<>();
            if (encoded != null && !encoded.isEmpty()) {
                for (String pair : encoded.split("&")) {
                    int eq = pair.indexOf('=');
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            return map;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
