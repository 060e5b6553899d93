// Stand-in for the app's back end (not the real service): login, token refresh, SSO user list, SSO token login,
// forgot password, login type, Firebase config, profile update and the customer logo.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class AuthApi implements Area {

    /** Login method ids as the app sends them in loginType. */
    static final int EMAIL = 1, PIN = 2, PHONE = 3, EMPLOYEE_ID = 4, GOOGLE = 6;

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST auth/oauth2/login/oauthtoken?fromMobile=true&loginType=N, JSON credentials.
        r.open("POST", "auth", "oauth2/login/oauthtoken", c -> {
            JsonObject body = c.jsonObject();
            JsonObject user = checkCredentials(store, c.intParam("loginType", EMAIL), body);
            if (user == null) {
                return Reply.error(401, "401", "Invalid credentials");
            }
            return Reply.json(200, sessions.issue(user));
        });
        // POST custom-sso/fetch-token/ {encryptedToken}: the login reply of the user that the token
        // stands for (the seed's ssoTokens, token -> user id); an unknown token answers {"code":"401"}.
        r.open("POST", "custom-sso", "fetch-token", c -> {
            String userId = text(store.object("ssoTokens"), text(c.jsonObject(), "encryptedToken"));
            JsonObject user = userId == null ? null : store.find("users", "id", userId);
            if (user == null) {
                JsonObject o = new JsonObject();
                o.addProperty("code", "401");
                return Reply.json(200, o);
            }
            return Reply.json(200, sessions.issue(user));
        });
        // GET auth/oauth2/oauthtoken/refresh?...&userName=&refresh_token=&access_token=
        r.open("GET", "auth", "oauth2/oauthtoken/refresh", c -> {
            String userId = sessions.userForRefresh(c.param("refresh_token"));
            JsonObject user = userId == null ? null : store.find("users", "id", userId);
            if (user == null || !Store.text(user.get("userName")).equalsIgnoreCase(c.param("userName", ""))) {
                return Reply.error(401, "401", "Invalid refresh token");
            }
            // The old access token stays valid (until it expires, as with OAuth): requests the app
            // has in flight with it must not be refused.
            return Reply.json(200, sessions.issue(user));
        });
        // POST auth/oauth2/login/googleSSO/listUsers {userName, token}: the accounts of that email,
        // or the login itself when there is exactly one.
        r.open("POST", "auth", "oauth2/login/googleSSO/listUsers", c -> {
            JsonObject body = c.jsonObject();
            String email = text(body, "userName");
            String token = text(body, "token");
            List<JsonObject> accounts = store.where("users", u -> email != null && email.equalsIgnoreCase(text(u, "email"))
                    && token != null && token.equals(text(u, "ssoToken")));
            if (accounts.isEmpty()) {
                return Reply.error(401, "401", "Unknown account");
            }
            if (accounts.size() == 1) {
                return Reply.json(200, sessions.issue(accounts.get(0)));
            }
            JsonArray list = new JsonArray();
            for (JsonObject u : accounts) {
                JsonObject p = new JsonObject();
                for (String k : new String[] {"firstName", "lastName", "userName", "email", "customerId"}) {
                    p.add(k, u.get(k));
                }
                p.addProperty("failedLoginAttempts", 0);
                p.add("subscribedProducts", u.get("productNames"));
                list.add(p);
            }
            JsonObject o = new JsonObject();
            o.add("data", list);
            return Reply.json(200, o);
        });
        // POST auth/forgot/password/usingEmail?productNames=...&email=
        r.open("POST", "auth", "forgot/password/usingEmail", c -> {
            JsonObject user = store.find("users", "email", c.param("email"));
            if (user == null) {
                return Reply.error(404, "404", "No such email");
            }
            JsonObject mail = new JsonObject();
            mail.addProperty("to", c.param("email"));
            mail.addProperty("subject", "Password reset");
            mail.addProperty("time", System.currentTimeMillis());
            store.add("outbox", mail);
            return Reply.json(200, new JsonObject());
        });
        // GET fleet-ws/v3/login/type.json?customerId=
        r.open("GET", "fleet-ws", "v3/login/type.json", c -> {
            JsonObject customer = store.find("customers", "customerId", c.param("customerId"));
            if (customer == null) {
                // the app reads the code from the error's message: 1019, a customer id not valid
                return Reply.error(400, "1019", "1019");
            }
            JsonObject o = new JsonObject();
            o.add("loginType", customer.get("loginType"));
            o.add("fieldType", customer.get("fieldType"));
            return Reply.data(o);
        });
        // GET fleet-ws/v3/firebase/config.json?appId=&staging=&node=
        r.on("GET", "fleet-ws", "v3/firebase/config.json", c -> {
            JsonObject o = new JsonObject();
            o.addProperty("firebaseAppId", "local-" + c.param("appId", "0"));
            o.addProperty("firebaseApiKey", "local-key");
            o.addProperty("firebaseProjectId", "fleet-" + text(c.user, "customerId"));
            o.addProperty("storageBucket", "fleet-" + text(c.user, "customerId") + ".local");
            o.addProperty("idToken", sessions.idToken(c.user));
            return Reply.data(o);
        });
        // PATCH <base>/user/{userId}/?clientId=&oldPassword=&password=|profilepicUrl=... -> v1 {code, ...}
        r.on("PATCH", "*", "user/{userId}", c -> {
            JsonObject user = store.find("users", "id", c.param("userId"));
            if (user == null || !user.get("id").getAsString().equals(c.userId())) {
                return Reply.feedError(null, 403, "Not allowed");
            }
            // A PATCH without a raw body carries its fields in the query string.
            Map<String, String> fields = new java.util.LinkedHashMap<>(c.query);
            fields.putAll(c.form);
            // A new password needs the current one: 1077, the current password is wrong.
            if (fields.containsKey("password") && !java.util.Objects.equals(text(user, "password"), fields.get("oldPassword"))) {
                return Reply.feedError(null, 1077, "Your current password is wrong.");
            }
            String broken = fields.containsKey("password") ? breaksPolicy(store, user, fields.get("password")) : null;
            if (broken != null) {
                return Reply.feedError(null, 400, "The password does not meet the policy: " + broken);
            }
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (!e.getKey().equals("clientId") && !e.getKey().equals("oldPassword")) {
                    user.addProperty(e.getKey(), e.getValue());
                }
            }
            return Reply.feed(null, Reply.publicCopy(user));
        });
        // GET <base>/v3/customcss/logo.json?isWebV2=true: the customer's logo image (PNG bytes).
        r.on("GET", "*", "v3/customcss/logo.json", c -> {
            JsonObject customer = store.find("customers", "customerId", text(c.user, "customerId"));
            String logo = customer == null ? null : text(customer, "logoBase64");
            byte[] png = logo == null ? onePixelPng() : java.util.Base64.getDecoder().decode(logo);
            return Reply.bytes(png, "image/png");
        });
    }

    /** The rule of the customer's password.validation.policy that the password breaks, or null. */
    static String breaksPolicy(Store store, JsonObject user, String password) {
        JsonObject customer = store.find("customers", "customerId", text(user, "customerId"));
        String policy = customer == null ? null : text(customer.getAsJsonObject("preferences"), "password.validation.policy");
        JsonObject rules = policy == null ? new JsonObject() : com.google.gson.JsonParser.parseString(policy).getAsJsonObject();
        int min = on(rules, "minChar") ? rules.getAsJsonObject("minChar").get("value").getAsInt() : 4;
        int max = on(rules, "maxChar") ? rules.getAsJsonObject("maxChar").get("value").getAsInt() : 20;
        if (password.length() < min || password.length() > max) {
            return min + " to " + max + " characters";
        }
        if (password.contains(" ")) {
            return "no spaces";
        }
        if (on(rules, "caseSensitive") && (!password.matches(".*[A-Z].*") || !password.matches(".*[a-z].*"))) {
            return "upper and lower case letters";
        }
        if (on(rules, "numeric") && !password.matches(".*\\d.*")) {
            return "a digit";
        }
        if (on(rules, "specialChar") && password.matches("[A-Za-z0-9]*")) {
            return "a special character";
        }
        return null;
    }

    private static boolean on(JsonObject rules, String rule) {
        return rules.has(rule) && rules.getAsJsonObject(rule).get("enable").getAsBoolean();
    }

    static JsonObject checkCredentials(Store store, int loginType, JsonObject body) {
        String customerId = text(body, "customerId");
        switch (loginType) {
            case EMAIL:
                return match(store, "userName", text(body, "userName"), "password", text(body, "password"), null);
            case PIN:
                return match(store, "pin", text(body, "pin"), null, null, customerId);
            case PHONE:
                return match(store, "primaryContactNumber", text(body, "phoneNumber"), "password", text(body, "password"), customerId);
            case EMPLOYEE_ID:
                return match(store, "employeeId", text(body, "employeeId"), null, null, customerId);
            case GOOGLE:
                return match(store, "userName", text(body, "userName"), "ssoToken", text(body, "token"), null);
            default:
                return null;
        }
    }

    private static JsonObject match(Store store, String idField, String id, String secretField, String secret, String customerId) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JsonObject u : store.where("users", u -> id.equalsIgnoreCase(text(u, idField)))) {
            if (customerId != null && !customerId.equals(text(u, "customerId"))) {
                continue;
            }
            if (secretField != null && (secret == null || !secret.equals(text(u, secretField)))) {
                continue;
            }
            if ("INACTIVE".equalsIgnoreCase(text(u, "status"))) {
                continue;
            }
            return u;
        }
        return null;
    }

    static String text(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return Store.text(e);
    }

    /** A 1x1 grey PNG, the logo of a customer that has none stored. */
    static byte[] onePixelPng() throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x808080);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
