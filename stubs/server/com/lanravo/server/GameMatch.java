// Part of the stand-in for the tournament server (see TournamentServer): a match and its players.
package com.lanravo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A match of the tournament server stand-in: its tournament, its players (the JSON of
 * com.lanravo.model.Player without the account details) and the placing rules.
 */
class GameMatch {
    private static final Random RANDOM = new Random();

    final String id;
    final JsonObject tournament;
    final boolean rematch;
    final String startedAt;
    String finishedAt;
    boolean completed;
    final List<JsonObject> players = new ArrayList<>();
    final long seed = RANDOM.nextInt() & 0xffffffffL;
    final long[] seeds = {RANDOM.nextInt() & 0xffffffffL, RANDOM.nextInt() & 0xffffffffL,
            RANDOM.nextInt() & 0xffffffffL, RANDOM.nextInt() & 0xffffffffL};

    GameMatch(String id, JsonObject tournament, boolean rematch, String startedAt) {
        this.id = id;
        this.tournament = tournament;
        this.rematch = rematch;
        this.startedAt = startedAt;
    }

    boolean isLive() {
        return tournament.has("live_event");
    }

    /**
     * Whether the app streams this match's games to the replay server: set per tournament.
     */
    boolean recorded() {
        return tournament.has("record_replay") && tournament.get("record_replay").getAsBoolean();
    }

    int maxPlayers() {
        return tournament.get("max_players").getAsInt();
    }

    JsonObject addPlayer(String playerId, String userId, String state) {
        JsonObject p = new JsonObject();
        p.addProperty("id", playerId);
        p.addProperty("user_id", userId);
        p.addProperty("state", state);
        p.addProperty("score", 0);
        p.addProperty("best_score", 0);
        p.addProperty("position", 0);
        players.add(p);
        return p;
    }

    JsonObject player(String playerId) {
        for (JsonObject p : players) {
            if (p.get("id").getAsString().equals(playerId)) {
                return p;
            }
        }
        return null;
    }

    JsonObject playerOf(String userId) {
        for (JsonObject p : players) {
            if (p.get("user_id").getAsString().equals(userId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * An open head-to-head match of the tournament with a free seat for this user.
     */
    boolean isWaitingFor(String tournamentId, String userId) {
        return !completed && !rematch && !isLive() && players.size() < maxPlayers()
                && tournament.get("id").getAsString().equals(tournamentId) && playerOf(userId) == null;
    }

    /**
     * True when every seat is taken and every player finished or aborted.
     */
    boolean isDone() {
        if (isLive() || players.size() < maxPlayers()) {
            return false;
        }
        for (JsonObject p : players) {
            if (!isOver(p)) {
                return false;
            }
        }
        return true;
    }

    static boolean isOver(JsonObject p) {
        String state = p.get("state").getAsString();
        return "FINISHED".equals(state) || "ABORTED".equals(state);
    }

    /**
     * Places the finished players by score (live events: by best score, and sorted by place).
     * Tied players share a place and split the prizes of the places they hold; aborted players
     * get no place and no prize. Live events pay no prizes here.
     */
    void rank() {
        final String key = isLive() ? "best_score" : "score";
        List<JsonObject> done = new ArrayList<>();
        for (JsonObject p : players) {
            if ("FINISHED".equals(p.get("state").getAsString()) || (isLive() && p.get(key).getAsDouble() > 0)) {
                done.add(p);
            }
        }
        for (JsonObject p : players) {
            if (!done.contains(p)) {
                continue;
            }
            double score = p.get(key).getAsDouble();
            int higher = 0;
            int same = 0;
            for (JsonObject o : done) {
                double other = o.get(key).getAsDouble();
                higher += other > score ? 1 : 0;
                same += other == score ? 1 : 0;
            }
            int position = higher + 1;
            p.addProperty("position", position);
            p.addProperty("is_tie", same > 1);
            p.addProperty("is_winner", position == 1 && same == 1);
            if (!isLive()) {
                double cash = 0;
                int z = 0;
                for (int place = position; place < position + same; place++) {
                    JsonObject prize = prize(place);
                    cash += prize == null ? 0 : prize.get("cash_prize").getAsDouble();
                    z += prize == null ? 0 : prize.get("z_prize").getAsInt();
                }
                p.addProperty("cash_prize", TournamentServer.round(cash / same));
                p.addProperty("z_prize", z / same);
                p.addProperty("ticketz_prize", tournament.get("ticketz_prize").getAsInt());
            }
        }
        if (isLive()) {
            Collections.sort(players, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble());
                }
            });
        }
    }

    private JsonObject prize(int position) {
        for (JsonElement e : tournament.getAsJsonArray("prizes")) {
            if (e.getAsJsonObject().get("position").getAsInt() == position) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonArray seedsJson() {
        JsonArray a = new JsonArray();
        for (long s : seeds) {
            a.add(s);
        }
        return a;
    }
}
