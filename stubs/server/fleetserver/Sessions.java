// Stand-in for the app's back end (not the real service): issued tokens and the JWT idToken.
package fleetserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Access and refresh tokens of this run, each mapped to a user id. */
public final class Sessions {

    public static final long EXPIRES_IN_SECONDS = 30L * 24 * 3600;

    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final byte[] secret = new byte[32];

    public Sessions() {
        new SecureRandom().nextBytes(secret);
    }

    /** The user id of a token from an "Authorization: Bearer <token>" header, or null. */
    public String userFor(String authorization) {
        if (authorization == null) {
            return null;
        }
        String token = authorization.trim();
        int space = token.lastIndexOf(' ');
        if (space >= 0) {
            token = token.substring(space + 1);
        }
        return token.isEmpty() ? null : accessTokens.get(token);
    }

    public String userForRefresh(String refreshToken) {
        return refreshToken == null ? null : refreshTokens.get(refreshToken);
    }

    /** Forgets every token. */
    public void clear() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    public void end(String authorization) {
        if (authorization != null) {
            String token = authorization.substring(authorization.lastIndexOf(' ') + 1);
            accessTokens.remove(token);
        }
    }

    /** The OAuth-like login reply body: {data: {access_token, refresh_token, expires_in, token_type, idToken, node_name}}. */
    public JsonObject issue(JsonObject user) {
        String userId = Store.text(user.get("id"));
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", access);
        data.addProperty("refresh_token", refresh);
        data.addProperty("expires_in", EXPIRES_IN_SECONDS);
        data.addProperty("token_type", "Bearer");
        data.addProperty("idToken", idToken(user));
        data.addProperty("node_name", user.has("node") ? Store.text(user.get("node")) : "node1");
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    /** A signed JWT (HS256) whose payload carries the user's claims under "context". */
    String idToken(JsonObject user) {
        JsonObject context = new JsonObject();
        for (String key : new String[] {"firstName", "lastName", "userName", "email", "customerId", "userTypeId",
                "personalContactNumber", "workContactNumber", "profilepicUrl", "productNames", "roleName"}) {
            if (user.has(key) && !user.get(key).isJsonNull()) {
                context.add(key, user.get(key));
            }
        }
        // The app reads these five without a presence check.
        for (String required : new String[] {"firstName", "lastName", "userName", "email"}) {
            if (!context.has(required)) {
                context.addProperty(required, "");
            }
        }
        if (!context.has("productNames")) {
            context.add("productNames", new com.google.gson.JsonArray());
        }
        context.add("userId", user.get("id"));
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", Store.text(user.get("userName")));
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + EXPIRES_IN_SECONDS);
        claims.add("context", context);
        String header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
        String payload = claims.toString();
        // Pad the JSON with spaces to a multiple of 3 bytes, so its base64 needs no '=' padding
        // and any decoder reads it.
        while (payload.getBytes(StandardCharsets.UTF_8).length % 3 != 0) {
            payload = payload + " ";
        }
        String signingInput = b64(header.getBytes(StandardCharsets.UTF_8)) + "." + b64(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return signingInput + "." + b64(mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
