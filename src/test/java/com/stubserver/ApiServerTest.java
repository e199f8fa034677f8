package com.stubserver;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.network.UploadPhotoManager;
import com.zenmenia.RelationResponse;
import com.zenmenia.network.ErrorData;
import com.zenmenia.network.ImageData;
import com.zenmenia.network.LabelData;
import com.zenmenia.network.ProfileData;
import com.zenmenia.network.RelationsData;
import com.zentera.Profile;
import com.zentera.Swipe;
import com.zentera.SwipeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {

    private static final TypeToken<BaseResponse<LabelData>> LABEL = new TypeToken<BaseResponse<LabelData>>() {
    };
    private static final TypeToken<BaseResponse<ArrayList<Profile>>> PROFILES = new TypeToken<BaseResponse<ArrayList<Profile>>>() {
    };
    private static final TypeToken<BaseResponse<RelationsData>> RELATIONS = new TypeToken<BaseResponse<RelationsData>>() {
    };

    private ApiServer server;
    private Application app;
    private int status;
    private ErrorData.Error error;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        APIManager.getInstance().init(app, "http://localhost:" + server.port() + "/");
        APIManager.getInstance().saveToken("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signUpThenLogInBringsBackAWorkingToken() {
        call(Request.Method.POST, "api/v1/auth/label", map("lat", 52.5, "lon", 13.4, "gender", "female", "os", "droid"), LABEL);
        String labelToken = APIManager.getInstance().getToken();
        BaseResponse<LabelData> signup = signUp("ann@example.org", "annie");
        assertEquals("native", signup.data.getUser().getLabel());
        assertEquals("female", signup.data.getProfile().getGender());
        assertNotEquals(labelToken, APIManager.getInstance().getToken());

        APIManager.getInstance().saveToken("");
        assertNull(call(Request.Method.POST, "api/v1/auth/login", map("username", "annie", "password", "wrong"), LABEL));
        assertEquals(403, status);
        BaseResponse<LabelData> login = call(Request.Method.POST, "api/v1/auth/login", map("email", "ann@example.org", "password", "secret1"), LABEL);
        assertEquals(signup.data.getProfile().getId(), login.data.getProfile().getId());
        assertNotNull(call(Request.Method.GET, "api/v1/me/profile/relations", map(), RELATIONS));

        APIManager.getInstance().saveToken("");
        assertNull(call(Request.Method.GET, "api/v1/me/profile/relations", map(), RELATIONS));
        assertEquals(401, status);
    }

    @Test
    public void aTakenEmailOrUsernameIsRefused() {
        signUp("ann@example.org", "annie");
        assertNull(call(Request.Method.POST, "api/v1/auth/check", map("email", "ann@example.org"), LABEL));
        assertEquals(409, status);
        assertEquals(409, error.code);
        assertNull(call(Request.Method.POST, "api/v1/auth/check", map("username", "annie"), LABEL));
        assertEquals(409, error.code);
        assertNotNull(call(Request.Method.POST, "api/v1/auth/check", map("username", "bobby"), LABEL));
        assertNull(signUp("bob@example.org", "annie"));
        assertEquals(409, status);
    }

    @Test
    public void aLikeLikedBackBecomesAMatch() {
        String[] ann = user("ann@example.org", "annie");
        String[] bob = user("bob@example.org", "bobby");
        as(ann);
        swipe(SwipeType.RIGHT, bob[0]);
        assertTrue(relations("matched").isEmpty());

        as(bob);
        Profile seen = swipegame().get(0);
        assertEquals(ann[0], seen.getId());
        assertTrue(seen.likedMe());
        swipe(SwipeType.RIGHT, ann[0]);

        as(ann);
        assertEquals(Collections.singletonList(bob[0]), relations("matched"));
    }

    @Test
    public void aBlockedUserDisappearsFromTheLists() {
        String[] ann = user("ann@example.org", "annie");
        String[] bob = user("bob@example.org", "bobby");
        String[] cat = user("cat@example.org", "catty");
        as(cat);
        swipe(SwipeType.RIGHT, ann[0]);
        as(bob);
        swipe(SwipeType.RIGHT, ann[0]);
        assertNotNull(call(Request.Method.PUT, "api/v1/profiles/" + ann[0] + "/block", null, LABEL));

        as(ann);
        assertEquals(Collections.singletonList(cat[0]), relations(null));
        List<Profile> others = swipegame();
        assertEquals(1, others.size());
        assertEquals(cat[0], others.get(0).getId());
        assertNull(call(Request.Method.GET, "api/v1/profiles/" + bob[0], map("with", new String[]{"images"}),
                new TypeToken<BaseResponse<ProfileData>>() {
                }));
        assertEquals(404, status);
    }

    @Test
    public void anUploadedPictureIsServedBack() throws Exception {
        user("ann@example.org", "annie");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        final String[] answer = new String[1];
        UploadPhotoManager.uploadPhoto(app, bitmap, "api/v1/me/profile/images", null, new UploadPhotoManager.UploadProgressListener() {
            @Override
            public void onUploadStarted() {
            }

            @Override
            public void onUploadFailed(String errorResponse) {
                answer[0] = "failed: " + errorResponse;
            }

            @Override
            public void onUploadSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        waitFor(answer);
        BaseResponse<ImageData> image = new Gson().fromJson(answer[0], new TypeToken<BaseResponse<ImageData>>() {
        }.getType());

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, sent);
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = new URL(image.data.image.getUrl()).openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                served.write(buffer, 0, n);
            }
        }
        assertArrayEquals(sent.toByteArray(), served.toByteArray());
    }

    /* ---------- helpers ---------- */

    private BaseResponse<LabelData> signUp(String email, String username) {
        return call(Request.Method.POST, "api/v1/auth/signup", map("email", email, "username", username,
                "password", "secret1", "age", 30, "name", "Ann", "orientation", "straight"), LABEL);
    }

    /** Signs up; answers {profile id, token}. */
    private String[] user(String email, String username) {
        APIManager.getInstance().saveToken("");
        String id = signUp(email, username).data.getProfile().getId();
        return new String[]{id, APIManager.getInstance().getToken()};
    }

    private void as(String[] user) {
        APIManager.getInstance().saveToken(user[1]);
    }

    private void swipe(SwipeType type, String profileId) {
        List<Swipe> swipes = new ArrayList<>();
        swipes.add(new Swipe(type, profileId));
        assertNotNull(call(Request.Method.POST, "api/v1/me/profile/relations", map("swipes", swipes), RELATIONS));
    }

    private List<Profile> swipegame() {
        return call(Request.Method.GET, "api/v1/profiles", map("filter[age][0]", 18, "filter[age][1]", 45,
                "filter[distance]", 15, "ignore", new String[0]), PROFILES).data;
    }

    /** Profile ids of my relations, all or those of a search ("matched"). */
    private List<String> relations(String search) {
        List<String> ids = new ArrayList<>();
        Map<String, Object> query = search == null ? map() : map("search", search);
        for (RelationResponse r : call(Request.Method.GET, "api/v1/me/profile/relations", query, RELATIONS).data.relations) {
            ids.add(r.getProfile().getId());
        }
        return ids;
    }

    /** Runs one request through APIRequest; the parsed answer, or null with status and error set. */
    private <T> BaseResponse<T> call(int method, String path, Map<String, Object> params, TypeToken<BaseResponse<T>> type) {
        final Object[] result = new Object[1];
        APIRequest request = params == null ? new APIRequest(method, path, true, false) : new APIRequest(method, path, params, true);
        request.run(app, new TypedAPIRequestListener<BaseResponse<T>>(type) {
            @Override
            public void onSuccess(BaseResponse<T> response) {
                result[0] = response;
            }

            @Override
            public void onFailed(VolleyError e) {
                status = e.networkResponse == null ? -1 : e.networkResponse.statusCode;
                BaseResponse<ErrorData> body = e.networkResponse == null ? null : new Gson().fromJson(new String(e.networkResponse.data),
                        new TypeToken<BaseResponse<ErrorData>>() {
                        }.getType());
                error = body == null ? null : body.data.error;
                result[0] = e;
            }
        });
        waitFor(result);
        return result[0] instanceof VolleyError ? null : (BaseResponse<T>) result[0];
    }

    private static void waitFor(Object[] result) {
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no answer in time", result[0]);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
