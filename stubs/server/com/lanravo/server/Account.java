// Part of the stand-in for the tournament server (see TournamentServer): one account's state.
package com.lanravo.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One player account of the tournament server stand-in: the User JSON the app reads, and what the
 * server keeps beside it.
 */
class Account {
    /** The JSON of com.lanravo.model.User, kept current. */
    final JsonObject user;
    String password;
    String joinedDate;
    JsonObject personal = new JsonObject();
    boolean storedCard;
    String activeShoutout;
    /** Trophy id to state; a trophy not in the map is IN_PROGRESS. */
    final Map<String, String> trophies = new HashMap<>();
    final Set<String> shoutouts = new LinkedHashSet<>();
    /** Live event tournament id to the entries left. */
    final Map<String, Integer> entries = new HashMap<>();
    /** Promo codes this player has deposited with. */
    final Set<String> promoCodes = new HashSet<>();
    /** Matches declined or deleted by this player. */
    final Set<String> hiddenMatches = new HashSet<>();
    /** Newest first. */
    final List<JsonObject> transactions = new ArrayList<>();
    final List<JsonObject> tickets = new ArrayList<>();
    final Map<String, List<JsonObject>> comments = new HashMap<>();
    final List<JsonObject> withdrawals = new ArrayList<>();
    final List<JsonObject> pushTokens = new ArrayList<>();

    Account(JsonObject user) {
        this.user = user;
    }

    String id() {
        return user.get("id").getAsString();
    }

    String username() {
        return user.get("username").getAsString();
    }

    double cash() {
        return user.get("cash_balance").getAsDouble();
    }

    double bonus() {
        return user.get("bonus_balance").getAsDouble();
    }

    int z() {
        return user.get("z_balance").getAsInt();
    }

    long ticketz() {
        return user.getAsJsonObject("ticketz_info").get("balance").getAsLong();
    }

    /**
     * Moves the balances and records the movement as a transaction with the balances after it.
     * cash is the whole cash change; bonus the change of its bonus part (the bonus never exceeds
     * the cash).
     */
    JsonObject move(String id, String type, String description, double cash, double bonus, int z, long ticketz) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("type", type);
        t.addProperty("description", description);
        t.addProperty("created_at", TournamentServer.now());
        if (cash != 0 || bonus != 0) {
            double newCash = TournamentServer.round(cash() + cash);
            user.addProperty("cash_balance", newCash);
            user.addProperty("bonus_balance", TournamentServer.round(Math.max(0, Math.min(newCash, bonus() + bonus))));
            t.addProperty("cash_amount", TournamentServer.round(cash));
            if (bonus > 0) {
                t.addProperty("bonus_cash_amount", TournamentServer.round(bonus));
            }
            t.addProperty("cash_balance", newCash);
        }
        if (z != 0) {
            user.addProperty("z_balance", z() + z);
            t.addProperty("z_amount", z);
            t.addProperty("z_balance", z());
        }
        if (ticketz != 0) {
            user.getAsJsonObject("ticketz_info").addProperty("balance", ticketz() + ticketz);
            t.addProperty("ticketz_amount", ticketz);
            t.addProperty("ticketz_balance", ticketz());
        }
        transactions.add(0, t);
        return t;
    }
}
