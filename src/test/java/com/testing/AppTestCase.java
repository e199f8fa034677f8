package com.testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.network.APIManager;
import com.stubserver.ApiServer;
import com.syvitra.AppUserManager;
import com.velnevo.SharedPreferencesHelper;
import com.zenmenia.network.LabelData;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens against the stubs/ server (started fresh for each test) and the
 * stand-ins, with the app's process-wide singletons and the in-memory Firebase tree reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[] SINGLETONS = {"com.syvitra.AppUserManager", "com.syvitra.SwipegameDataManager",
            "com.syvitra.MatchesManager", "com.syvitra.GlobalDataManager", "com.syvitra.ToastManager",
            "com.network.UploadPhotoManager", "com.chat.ConversationHelper", "com.grid.DiscoverManager",
            "com.utils.SingleShotLocationProvider", "com.zentera.CentralProfilesCache"};

    protected ApiServer server;
    protected Context context;

    static {
        // A phone's HttpURLConnection sends PATCH (the avatar call); the JVM's refuses it unless
        // told of it. It takes TRACE's place, which the app never sends.
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] names = (String[]) methods.get(null);
            // Each Robolectric sandbox loads this class again; the JVM's list is changed once.
            if (!java.util.Arrays.asList(names).contains("PATCH")) {
                names[java.util.Arrays.asList(names).indexOf("TRACE")] = "PATCH";
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user made on the server for a test: its token and its sign-up answer. */
    public static class Account {
        public String token;
        public LabelData data;

        public String id() {
            return data.getProfile().getId();
        }
    }

    @Before
    public void startServerAndResetApp() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            Field instance = type.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            copyState(constructor.newInstance(), instance.get(null));
        }
        setStatic(APIManager.class, "ourInstance", null);
        setStatic(Class.forName("com.facebook.FacebookHelper"), "ourInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        Class<?> tree = Class.forName("com.google.firebase.database.MemoryTree");
        setStatic(tree, "root", null);
        Field registrations = tree.getDeclaredField("registrations");
        registrations.setAccessible(true);
        ((java.util.List<?>) registrations.get(null)).clear();
        com.facebook.AccessToken.setCurrentAccessToken(null);
        context = RuntimeEnvironment.getApplication();
        server = ApiServer.start(ApiServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void copyState(Object from, Object to) throws Exception {
        for (Field field : from.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object value = field.get(from);
                // An inner listener (ConversationHelper's) stays bound to the instance it belongs to.
                if (value == null || value.getClass().getEnclosingClass() != from.getClass()
                        || Modifier.isStatic(value.getClass().getModifiers())) {
                    field.set(to, value);
                }
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what the main looper holds now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the main looper and the background threads (Volley, the server) run until the condition holds. */
    protected static void waitUntil(String what, Condition condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** As waitUntil, moving the main looper's clock on 100 ms a round (transitions, animations, delayed posts). */
    protected static void settle(String what, Condition condition) throws Exception {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.holds();
        });
    }

    /** The message of the popup (android.app.AlertDialog) showing now, or null. */
    protected static String popupMessage() {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        return popup == null || !popup.isShowing() ? null : shadowOf(popup).getMessage().toString();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that `from` started next, checked against the expected screen and started. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return start(type, next[0]);
    }

    /** One call to the server as a phone would make it, outside the app; the answer's JSON. */
    protected JsonObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ApiServer.DEFAULT_PORT + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-TOKEN", token == null ? "" : token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            answer.write(buffer, 0, n);
        }
        JsonObject json = new Gson().fromJson(answer.toString("UTF-8"), JsonObject.class);
        String token2 = connection.getHeaderField("x-token");
        if (token2 != null && json != null) {
            json.addProperty("token", token2);
        }
        return json;
    }

    /** Signs a user up on the server, located at lat/lon. */
    protected Account signUp(String username, String gender, double lat, double lon) throws Exception {
        String token = call("POST", "api/v1/auth/label", null,
                "{\"lat\":" + lat + ",\"lon\":" + lon + ",\"gender\":\"" + gender + "\",\"os\":\"droid\"}").get("token").getAsString();
        JsonObject answer = call("POST", "api/v1/auth/signup", token, "{\"email\":\"" + username + "@mail.com\",\"username\":\""
                + username + "\",\"password\":\"Secret12\",\"age\":\"30\",\"name\":\"" + username + "\",\"orientation\":\"straight\"}");
        Account account = new Account();
        account.token = answer.has("token") ? answer.get("token").getAsString() : token;
        account.data = new Gson().fromJson(answer.get("data"), LabelData.class);
        return account;
    }

    /** Makes the app logged in as the account, as a finished sign-up leaves it. */
    protected void logInApp(Account account) {
        APIManager.getInstance().init(context, "http://localhost:" + ApiServer.DEFAULT_PORT + "/");
        APIManager.getInstance().saveToken(account.token);
        AppUserManager.getInstance().setProfile(context, account.data.getProfile());
        AppUserManager.getInstance().setUser(account.data.getUser());
        AppUserManager.getInstance().cacheUserProfile(context);
        SharedPreferencesHelper.saveBoolean(context, ".isLoggedIn", true);
    }

    /**
     * Two profiles, kept1 and kept2, as a last run leaves them cached and listed under idsKey,
     * with their pictures on the host at picturePort.
     */
    protected void keepTwoProfiles(String idsKey, int picturePort) {
        String cached = "";
        for (String id : new String[]{"kept1", "kept2"}) {
            cached += (cached.isEmpty() ? "{" : ",") + "\"" + id + "\":{\"_id\":\"" + id + "\",\"name\":\"" + id
                    + "\",\"images\":[{\"url\":\"http://localhost:" + picturePort + "/" + id + "\"}]}";
        }
        SharedPreferencesHelper.saveString(context, ".cachedProfiles", cached + "}");
        SharedPreferencesHelper.saveString(context, idsKey, "[\"kept1\",\"kept2\"]");
    }

    private com.sun.net.httpserver.HttpServer gateway;

    /**
     * Points the app's calls at a gateway whose server is down for one path: a call to `failing`
     * gets the gateway's HTML error page (502), any other call an empty success.
     */
    protected void behindGateway(String failing) throws Exception {
        stopGateway();
        gateway = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean fails = exchange.getRequestURI().getPath().equals(failing);
            byte[] answer = (fails ? "<html><body>502 Bad Gateway</body></html>" : "{\"meta\":{},\"data\":{}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(fails ? 502 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        gateway.start();
        APIManager.getInstance().init(context, "http://localhost:" + gateway.getAddress().getPort() + "/");
    }

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.stop(0);
        }
    }
}
