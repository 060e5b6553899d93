// Stand-in for the app's back end (not the real service): driver scores and trends, rewards
// (history, redeem, send), the rewards account (balance, funds, cards, spend summary).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ScoreRewardsApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET v1/score/list.json?averageDays=&comparingPool=&startIndex=&limit=&trendForDays=
        // -> scoreFeed {scores, userCount, trendFeed}. comparingPool 0 = the caller's group, 1 = the whole fleet.
        r.on("GET", "fleet-ws", "v1/score/list.json", c -> {
            String uid = c.userId();
            JsonObject mine = store.find("scores", "userId", uid);
            String myGroup = mine == null ? null : Lists.text(mine, "groupId");
            boolean group = c.intParam("comparingPool", 0) == 0 && myGroup != null;
            List<JsonObject> pool = store.where("scores", s -> !group || myGroup.equals(Lists.text(s, "groupId")));
            pool.sort(Comparator.comparingDouble((JsonObject s) -> s.get("fleetScore").getAsDouble()).reversed());
            JsonArray scores = new JsonArray();
            int rank = 0;
            for (JsonObject s : pool) {
                JsonObject o = s.deepCopy();
                o.addProperty("rank", ++rank);
                scores.add(o);
            }
            JsonArray paged = new JsonArray();
            int start = c.intParam("startIndex", 0);
            int limit = c.intParam("limit", scores.size());
            for (int i = start; i < Math.min(scores.size(), start + limit); i++) {
                paged.add(scores.get(i));
            }
            JsonObject feed = new JsonObject();
            feed.add("scores", paged);
            feed.addProperty("userCount", scores.size());
            int trendDays = c.intParam("trendForDays", 0);
            if (trendDays > 0) {
                long since = System.currentTimeMillis() - trendDays * 86_400_000L;
                feed.add("trendFeed", Store.array(store.where("scoreTrend",
                        t -> uid.equals(Lists.text(t, "userId")) && ProfileApi.longOf(t, "date") >= since)));
            }
            return Reply.feed("scoreFeed", feed);
        });

        // GET v1/rewards/history.json?username=&fromDate=&toDate=&status= -> rewardHistoryFeed {rewardsHistory}
        r.on("GET", "fleet-ws", "v1/rewards/history.json", c -> {
            JsonObject feed = new JsonObject();
            feed.add("rewardsHistory", Store.array(rewards(store, c, c.userId())));
            return Reply.feed("rewardHistoryFeed", feed);
        });
        // GET v3/rewards/history.json?fromDate=&toDate= (admin: every reward the fleet sent)
        r.on("GET", "fleet-ws", "v3/rewards/history.json", c -> {
            JsonObject o = new JsonObject();
            o.add("rewardsHistory", Store.array(rewards(store, c, null)));
            return Reply.data(o);
        });
        // POST v2/rewards/redeem.json form rewardId, brandId, amt -> rewardRedeemFeed {redeemInfo}
        r.on("POST", "fleet-ws", "v2/rewards/redeem.json", c -> {
            JsonObject reward = store.find("rewards", "rewardId", c.param("rewardId"));
            if (reward == null || !c.userId().equals(Lists.text(reward, "userId"))) {
                return Reply.feedError("rewardRedeemFeed", 404, "Reward not found");
            }
            JsonObject info = new JsonObject();
            JsonObject brand = store.find("rewardBrands", "brandId", c.param("brandId"));
            if ("Redeemed".equalsIgnoreCase(Lists.text(reward, "status"))) {
                info.addProperty("errorCode", "ALREADY_REDEEMED");
            } else if (brand == null) {
                info.addProperty("errorCode", "UNKNOWN_BRAND");
            } else {
                long now = System.currentTimeMillis();
                reward.addProperty("status", "Redeemed");
                reward.addProperty("redeemedAt", now);
                reward.add("brandId", brand.get("brandId"));
                reward.add("brand", brand.get("brand"));
                reward.addProperty("redemptionCode", "RC-" + store.nextId());
                reward.addProperty("challengeKey", Long.toString(store.nextId(), 36));
                info.add("redemptionCode", reward.get("redemptionCode"));
                info.add("challengeKey", reward.get("challengeKey"));
                info.add("brand", reward.get("brand"));
                info.addProperty("brandId", Lists.text(reward, "brandId"));
                info.add("status", reward.get("status"));
                info.addProperty("redeemedAt", String.valueOf(now));
            }
            JsonObject feed = new JsonObject();
            feed.add("redeemInfo", info);
            return Reply.feed("rewardRedeemFeed", feed);
        });
        // POST v3/rewards/send.json [{msg, userId, amt}]: paid from the account balance.
        r.on("POST", "fleet-ws", "v3/rewards/send.json", c -> {
            TrackeesApi.requireAdmin(c);
            JsonElement body = c.jsonOrNull();
            if (body == null || !body.isJsonArray()) {
                throw ApiException.bad("A list of rewards is required");
            }
            JsonObject account = account(store, c);
            int total = 0;
            for (JsonElement e : body.getAsJsonArray()) {
                total += (int) Double.parseDouble(Lists.text(e.getAsJsonObject(), "amt"));
            }
            if (total > account.get("accountBalance").getAsInt()) {
                return Reply.error(400, "INSUFFICIENT_BALANCE", "Not enough balance");
            }
            for (JsonElement e : body.getAsJsonArray()) {
                JsonObject t = e.getAsJsonObject();
                JsonObject driver = store.find("users", "id", Lists.text(t, "userId"));
                JsonObject reward = new JsonObject();
                reward.addProperty("rewardId", String.valueOf(store.nextId()));
                reward.add("userId", t.get("userId"));
                reward.add("driverName", driver == null ? null : driver.get("fullName"));
                reward.add("sender", c.user.get("fullName"));
                reward.addProperty("status", "Sent");
                reward.addProperty("brandId", 0);
                reward.addProperty("rewardAmount", Double.parseDouble(Lists.text(t, "amt")));
                reward.addProperty("redeemedAt", 0);
                reward.addProperty("sentAt", System.currentTimeMillis());
                reward.add("rewardMessage", t.get("msg"));
                store.add("rewards", reward);
            }
            account.addProperty("accountBalance", account.get("accountBalance").getAsInt() - total);
            return Reply.data(new JsonObject());
        });
        // GET v3/rewards/account/balance.json
        r.on("GET", "fleet-ws", "v3/rewards/account/balance.json", c -> {
            JsonObject o = new JsonObject();
            o.add("accountBalance", account(store, c).get("accountBalance"));
            return Reply.data(o);
        });
        // POST v3/rewards/account/fund.json: a funding request; pending until processed.
        r.on("POST", "fleet-ws", "v3/rewards/account/fund.json", c -> {
            TrackeesApi.requireAdmin(c);
            JsonObject body = c.jsonObject();
            int amount = (int) ProfileApi.longOf(body, "amount");
            if (amount <= 0) {
                throw ApiException.bad("Amount must be positive");
            }
            JsonObject card = null;
            String token = Lists.text(body, "token");
            if (token != null) {
                card = store.find("savedCards", "token", token);
                if (card == null) {
                    throw ApiException.bad("Unknown card");
                }
            } else {
                String number = Lists.text(body, "creditCardNumber");
                if (number == null || number.replace(" ", "").length() < 12) {
                    throw ApiException.bad("Card number is invalid");
                }
                card = new JsonObject();
                card.addProperty("id", String.valueOf(store.nextId()));
                card.addProperty("token", "tok_" + card.get("id").getAsString());
                card.addProperty("name", Lists.text(body, "f_name") + " " + Lists.text(body, "l_name"));
                card.add("cardType", body.get("cardType"));
                card.add("expirationDate", body.get("creditCardExpiration"));
                card.addProperty("cardNumber", number);
                card.add("customerId", c.user.get("customerId"));
                store.add("savedCards", card);
            }
            JsonObject fund = new JsonObject();
            fund.addProperty("amount", amount);
            fund.addProperty("activeDate", System.currentTimeMillis());
            fund.addProperty("fundInitiatedDate", System.currentTimeMillis());
            fund.add("cardNumber", card.get("cardNumber"));
            fund.add("cardType", card.get("cardType"));
            fund.addProperty("status", "PENDING");
            fund.add("email", c.user.get("email"));
            fund.addProperty("userId", c.userId());
            fund.add("customerId", c.user.get("customerId"));
            store.add("funds", fund);
            return Reply.data(new JsonObject());
        });
        // GET v3/rewards/account/pendingfunds.json -> {pendingFunds: [{amount, activeDate, cardNumber, cardType}]}
        r.on("GET", "fleet-ws", "v3/rewards/account/pendingfunds.json", c -> {
            JsonObject o = new JsonObject();
            o.add("pendingFunds", Store.array(funds(store, c, true)));
            return Reply.data(o);
        });
        // GET v3/rewards/account/processedfunds.json -> [{userId, funds: [...]}]
        r.on("GET", "fleet-ws", "v3/rewards/account/processedfunds.json", c -> {
            JsonArray a = new JsonArray();
            for (JsonObject f : funds(store, c, false)) {
                JsonObject byUser = new JsonObject();
                byUser.add("userId", f.get("userId"));
                JsonArray list = new JsonArray();
                JsonObject copy = f.deepCopy();
                if (!copy.has("fundedDate")) {
                    copy.addProperty("fundedDate", 0);
                }
                list.add(copy);
                byUser.add("funds", list);
                a.add(byUser);
            }
            return Reply.data(a);
        });
        // GET v3/rewards/account/registeredcards.json
        r.on("GET", "fleet-ws", "v3/rewards/account/registeredcards.json", c -> {
            String customerId = Lists.text(c.user, "customerId");
            JsonArray a = new JsonArray();
            for (JsonObject card : store.where("savedCards", k -> customerId.equals(Lists.text(k, "customerId")))) {
                JsonObject o = card.deepCopy();
                String number = Lists.text(card, "cardNumber");
                if (number != null && number.length() >= 4) {
                    o.addProperty("lastDigits", number.substring(number.length() - 4));
                }
                o.remove("cardNumber");
                a.add(o);
            }
            return Reply.data(a);
        });
        // DELETE v3/rewards/account/deletecards/{token}.json
        r.on("DELETE", "fleet-ws", "v3/rewards/account/deletecards/{file}", c -> {
            if (store.remove("savedCards", "token", ProfileApi.stripJson(c.param("file"))) == 0) {
                throw ApiException.notFound("Card");
            }
            return Reply.data(new JsonObject());
        });
        // GET v3/rewards/account/spendsummary.json?expenseDays= -> {daysExpense, mtd, ytd}
        r.on("GET", "fleet-ws", "v3/rewards/account/spendsummary.json", c -> {
            long now = System.currentTimeMillis();
            java.time.ZonedDateTime z = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
            long monthStart = z.withDayOfMonth(1).toLocalDate().atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
            long yearStart = z.withDayOfYear(1).toLocalDate().atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
            long daysStart = now - c.intParam("expenseDays", 7) * 86_400_000L;
            int days = 0, mtd = 0, ytd = 0;
            for (JsonObject w : rewards(store, c, null)) {
                long t = ProfileApi.longOf(w, "sentAt");
                int amt = (int) w.get("rewardAmount").getAsDouble();
                days += t >= daysStart ? amt : 0;
                mtd += t >= monthStart ? amt : 0;
                ytd += t >= yearStart ? amt : 0;
            }
            JsonObject o = new JsonObject();
            o.addProperty("daysExpense", days);
            o.addProperty("mtd", mtd);
            o.addProperty("ytd", ytd);
            return Reply.data(o);
        });
    }

    /** Rewards of one driver, or of the caller's fleet when userId is null, within fromDate..toDate. */
    static List<JsonObject> rewards(Store store, Call c, String userId) {
        long from = c.longParam("fromDate", 0);
        long to = c.longParam("toDate", Long.MAX_VALUE);
        String status = c.param("status");
        String customerId = Lists.text(c.user, "customerId");
        return store.where("rewards", w -> {
            long t = ProfileApi.longOf(w, "sentAt");
            JsonObject driver = store.find("users", "id", Lists.text(w, "userId"));
            boolean scope = userId != null ? userId.equals(Lists.text(w, "userId"))
                    : driver != null && customerId.equals(Lists.text(driver, "customerId"));
            return scope && t >= from && t <= to && (status == null || status.equalsIgnoreCase(Lists.text(w, "status")));
        });
    }

    /** The caller's customer's reward account; a customer without one starts with none funded. */
    static synchronized JsonObject account(Store store, Call c) {
        String customerId = Lists.text(c.user, "customerId");
        JsonObject account = store.find("rewardAccounts", "customerId", customerId);
        if (account == null) {
            account = new JsonObject();
            account.addProperty("customerId", customerId);
            account.addProperty("accountBalance", 0);
            store.add("rewardAccounts", account);
        }
        return account;
    }

    static List<JsonObject> funds(Store store, Call c, boolean pending) {
        String customerId = Lists.text(c.user, "customerId");
        return new ArrayList<>(store.where("funds", f -> customerId.equals(Lists.text(f, "customerId"))
                && pending == "PENDING".equals(Lists.text(f, "status"))));
    }
}
