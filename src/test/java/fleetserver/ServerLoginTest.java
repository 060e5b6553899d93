package fleetserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login against the back-end stand-in over plain HTTP, as LoginCommTask sends it (the app's
 * communication layer does not compile yet; this test is to be replaced by one through
 * LoginFragment's own task).
 */
public class ServerLoginTest {

    private static FleetServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = FleetServer.start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void storedCredentialsLogIn_andTheTokenOpensLaterCalls() throws Exception {
        String[] reply = login("driver@demo.test", "Driver#2024");
        assertEquals("200", reply[0]);
        JsonObject data = JsonParser.parseString(reply[1]).getAsJsonObject().getAsJsonObject("data");
        String claims = new String(Base64.getUrlDecoder().decode(data.get("idToken").getAsString().split("\\.")[1]),
                StandardCharsets.UTF_8);
        JsonObject context = JsonParser.parseString(claims).getAsJsonObject().getAsJsonObject("context");
        assertEquals("102", context.get("userId").getAsString());
        assertEquals("FLEET", context.getAsJsonArray("productNames").get(0).getAsString());

        String auth = data.get("token_type").getAsString() + " " + data.get("access_token").getAsString();
        assertEquals("200", call("POST", "fleet-ws/v3/profile/info.json", "{\"lastSyncTime\":0}", auth)[0]);
        assertEquals("401", call("POST", "fleet-ws/v3/profile/info.json", "{\"lastSyncTime\":0}", null)[0]);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertEquals("401", login("driver@demo.test", "driver#2024")[0]);
        assertTrue(server.received().get(server.received().size() - 1).contains("oauth2/login/oauthtoken"));
    }

    private static String[] login(String user, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", "test");
        body.addProperty("jwtRequired", true);
        body.addProperty("userName", user);
        body.addProperty("password", password);
        return call("POST", "auth/oauth2/login/oauthtoken?fromMobile=true&loginType=1", body.toString(), null);
    }

    private static String[] call(String method, String path, String json, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        return new String[] {String.valueOf(code), bytes.toString(StandardCharsets.UTF_8)};
    }
}
