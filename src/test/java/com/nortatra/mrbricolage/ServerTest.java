package com.nortatra.mrbricolage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubserver.CommerceServer;

/** Runs each test against a fresh server stand-in on 127.0.0.1, which the app's HYBRIS_PREFS point at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static final String EMPLOYEE = "employee@shop.example";
    static final String PASSWORD = "Secret#123";

    protected CommerceServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = CommerceServer.start(0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("HYBRIS_PREFS", 0).edit().putString("CLIENT_WEBSITE", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through LoginActivity as the seed employee and returns the sign-in screen. */
    protected LoginActivity signIn(String email, String password) {
        Helper.mainCat = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userEmail)).setText(email);
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    protected void signIn() {
        signIn(EMPLOYEE, PASSWORD);
        waitFor(() -> Helper.mainCat != null);
    }

    /** Points the app at a server on 127.0.0.1 that takes connections and never answers. */
    protected ServerSocket silentServer() throws IOException {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        app.getSharedPreferences("HYBRIS_PREFS", 0).edit().putString("CLIENT_WEBSITE", "http://127.0.0.1:" + silent.getLocalPort()).commit();
        return silent;
    }

    /** Stores the signed-in user with another token, which the server refuses unless it issued it; returns the one it had. */
    protected String storeToken(String token) {
        UserData user = Helper.getUserData(app);
        String had = user.getUser_token();
        user.setUser_token(token);
        app.getSharedPreferences("USER", 0).edit().putString("USER_DATA", new Gson().toJson(user)).commit();
        return had;
    }
}
