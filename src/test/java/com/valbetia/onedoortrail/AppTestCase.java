package com.valbetia.onedoortrail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valbetia.onedoortrail.components.element.Field;
import com.valbetia.onedoortrail.fragment.EventFragment;
import com.valbetia.onedoortrail.rest.Sender;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import restserver.RestServer;

/**
 * Starts the stand-in server on a free loopback port with stubs/data.json for each test, and
 * points Sender at it.
 */
public abstract class AppTestCase {

    protected RestServer server;

    @Before
    public void startServer() throws Exception {
        // Password keeps its key in the phone's AndroidKeyStore; a second add is ignored.
        Security.addProvider(new TestKeyStore());
        server = new RestServer(0, Paths.get("stubs/data.json"));
        Sender.URL = "http://127.0.0.1:" + server.getPort();
        // Sender reads URL only when it first builds its client, and the client outlives a test.
        java.lang.reflect.Field retrofit = Sender.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds; Sender answers on its own thread. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static OnedoorApp app() {
        return (OnedoorApp) RuntimeEnvironment.getApplication();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String messageText() {
        return app().message.isShowing() ? ((TextView) app().message.findViewById(R.id.messageTitle)).getText().toString() : null;
    }

    /** Logs in from the launcher screen and returns it; the app's next started activity follows. */
    protected static LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Field) login.findViewById(R.id.loginFieldEmail)).setValue(email);
        ((Field) login.findViewById(R.id.loginFieldPassword)).setValue(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> login.isFinishing() || !"Azonosítás folyamatban...".equals(messageText()));
        return login;
    }

    /** Logs in and opens the events screen from the login's hand-over, once its list has come. */
    protected static AttendanceActivity dashboard(String email, String password) {
        login(email, password);
        AttendanceActivity dashboard = Robolectric.buildActivity(AttendanceActivity.class, nextStarted()).setup().get();
        waitFor(() -> !app().message.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return dashboard;
    }

    /** The event cards the pager shows, by course name. */
    protected static Map<String, View> cards(AttendanceActivity dashboard) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Map<String, View> cards = new TreeMap<>();
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventFragment && fragment.getView() != null) {
                cards.put(text(fragment.getView(), R.id.attendanceCardPalya), fragment.getView());
            }
        }
        return cards;
    }

    /** Posts a request to the server as another client would. */
    protected JsonObject post(String api, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Sender.URL + "/wp-json/rest/" + api).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
