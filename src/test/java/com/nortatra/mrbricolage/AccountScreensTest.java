package com.nortatra.mrbricolage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/** Settings, about us, change password and personal details, each signed in. */
public class AccountScreensTest extends ServerTest {
    private static final String ACCEPT_PATCH = "test.http.acceptPatch";

    /**
     * The JVM's HttpURLConnection refuses PATCH, Android's accepts it: while these tests run, the
     * http connections the app opens accept it. The factory can be set once per JVM (and each
     * Robolectric sandbox loads this class anew), so a set one is kept; a system property gates it.
     */
    @Before
    public void acceptPatch() throws IOException {
        System.setProperty(ACCEPT_PATCH, "true");
        URL jvmHttp = new URL("http://127.0.0.1/"); // holds the JVM's own http handler; new URL(jvmHttp, spec) reuses it
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    HttpURLConnection c = (HttpURLConnection) new URL(jvmHttp, u.toString()).openConnection();
                    return Boolean.getBoolean(ACCEPT_PATCH) ? new PatchableConnection(c) : c;
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    @After
    public void refusePatch() {
        System.clearProperty(ACCEPT_PATCH);
    }

    /** Passes every call to the JVM's connection; PATCH is written into its method field, as setRequestMethod would. */
    static final class PatchableConnection extends HttpURLConnection {
        private final HttpURLConnection jvm;

        PatchableConnection(HttpURLConnection jvm) {
            super(jvm.getURL());
            this.jvm = jvm;
        }

        @Override
        public void setRequestMethod(String m) throws ProtocolException {
            if (!m.equals("PATCH")) {
                jvm.setRequestMethod(m);
                return;
            }
            try {
                Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
                unsafe.putObject(jvm, unsafe.objectFieldOffset(HttpURLConnection.class.getDeclaredField("method")), m);
            } catch (ReflectiveOperationException e) {
                throw new ProtocolException(e.toString());
            }
        }

        @Override public void connect() throws IOException { jvm.connect(); }
        @Override public void disconnect() { jvm.disconnect(); }
        @Override public boolean usingProxy() { return jvm.usingProxy(); }
        @Override public void setConnectTimeout(int t) { jvm.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { jvm.setReadTimeout(t); }
        @Override public void setUseCaches(boolean b) { jvm.setUseCaches(b); }
        @Override public void setDoInput(boolean b) { jvm.setDoInput(b); }
        @Override public void setDoOutput(boolean b) { jvm.setDoOutput(b); }
        @Override public void setInstanceFollowRedirects(boolean b) { jvm.setInstanceFollowRedirects(b); }
        @Override public void setRequestProperty(String k, String v) { jvm.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { jvm.addRequestProperty(k, v); }
        @Override public Map<String, List<String>> getRequestProperties() { return jvm.getRequestProperties(); }
        @Override public OutputStream getOutputStream() throws IOException { return jvm.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return jvm.getInputStream(); }
        @Override public InputStream getErrorStream() { return jvm.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return jvm.getResponseCode(); }
        @Override public Map<String, List<String>> getHeaderFields() { return jvm.getHeaderFields(); }
        @Override public int getContentLength() { return jvm.getContentLength(); }
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Taps the screen's save item, as found in the menu the screen inflates. */
    private static void save(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.custom_menu_save));
    }

    @Test
    public void settingsSwitchesLanguageRestartingTheScreenAndHidesServerRows() {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.server_tablelayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_label1).getVisibility());
        assertEquals("\u2713", text(settings, R.id.settings_bulgarian_tick));

        settings.findViewById(R.id.settings_languagerow_english).performClick();
        assertEquals("en-GB", Helper.getLocale(app));
        assertTrue(settings.isFinishing());
        SettingsActivity english = Robolectric.buildActivity(SettingsActivity.class, next(settings)).setup().get();
        assertEquals("Language", text(english, R.id.settings_label3));
        assertEquals("\u2713", text(english, R.id.settings_english_tick));
        assertEquals("", text(english, R.id.settings_bulgarian_tick));

        english.findViewById(R.id.settings_languagerow_bulgarian).performClick();
        assertEquals("bg", Helper.getLocale(app));
        SettingsActivity bulgarian = Robolectric.buildActivity(SettingsActivity.class, next(english)).setup().get();
        assertEquals("Език", text(bulgarian, R.id.settings_label3));
        assertEquals("\u2713", text(bulgarian, R.id.settings_bulgarian_tick));
    }

    @Test
    public void clearCacheEmptiesCachedProductsAndCart() {
        signIn();
        app.getSharedPreferences("CACHED_PRODUCTS", 0).edit().putString("PRODUCTS_JSON", "{}").commit();
        app.getSharedPreferences("CART", 0).edit().putString("CART_JSON", "{}").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.clear_cache_button).performClick();
        assertTrue(app.getSharedPreferences("CACHED_PRODUCTS", 0).getAll().isEmpty());
        assertEquals("", Helper.getCachedCartData(app));
        assertEquals(app.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutUsShowsThreeStatsCellsAndItsButtonsSendMailOrOpenTheWebsite() {
        signIn();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        LinearLayout cells = about.findViewById(R.id.about_us_custom_views_holder);
        int[][] cellTexts = {{R.string.first_stats_cell_number, R.string.first_stats_cell_txt},
                {R.string.second_stats_cell_number, R.string.second_stats_cell_txt}, {R.string.third_stats_cell_number, R.string.third_stats_cell_txt}};
        assertEquals(3, cells.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(about.getString(cellTexts[i][0]), ((TextView) cells.getChildAt(i).findViewById(R.id.custom_about_number)).getText());
            assertEquals(about.getString(cellTexts[i][1]), ((TextView) cells.getChildAt(i).findViewById(R.id.custom_about_text)).getText());
        }

        int[] mailButtons = {R.id.btn_marketing, R.id.btn_hr, R.id.btn_apps_email};
        String[] addresses = {"marketing@hardwarestore.example", "hr@hardwarestore.example", "apps@devstudio.example"};
        for (int i = 0; i < mailButtons.length; i++) {
            about.findViewById(mailButtons[i]).performClick();
            Intent chooser = next(about);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[]{addresses[i]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        about.findViewById(R.id.btn_apps_website).performClick();
        Intent web = next(about);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://apps.devstudio.example/", web.getDataString());
    }

    @Test
    public void changePasswordSendsTheNewPasswordWhichSignInThenNeeds() {
        signIn();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        setText(screen, R.id.current_password_edittext, PASSWORD);
        setText(screen, R.id.new_password_edittext, "New#12");
        setText(screen, R.id.confirm_new_password_edittext, "New#12");
        save(screen);
        waitFor(screen::isFinishing);
        assertEquals("New#12", server.password(EMPLOYEE));
        assertEquals("New#12", Helper.getUserData(app).getUser_password());

        app.getSharedPreferences("USER", 0).edit().clear().commit();
        signIn(EMPLOYEE, PASSWORD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bad credentials", ShadowToast.getTextOfLatestToast());
        signIn(EMPLOYEE, "New#12");
        waitFor(() -> Helper.mainCat != null);
    }

    @Test
    public void eachPasswordRuleShowsItsOwnToastOnceAndSendsNothing() {
        signIn();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        Object[][] cases = {
                {"", "", "", R.string.error_fill_in_fields},
                {PASSWORD, "New#123", "New#124", R.string.error_new_pass_dont_match},
                {PASSWORD, "New#abc", "New#abc", R.string.error_at_least_number},
                {PASSWORD, "New1234", "New1234", R.string.error_at_least_special_char},
                {PASSWORD, "new#123", "new#123", R.string.error_at_least_uppercase},
                {PASSWORD, "Ne#12", "Ne#12", R.string.error_at_least_6_chars},
                {"Wrong#123", "New#123", "New#123", R.string.error_current_password_not_correct}};
        for (Object[] c : cases) {
            ShadowToast.reset();
            setText(screen, R.id.current_password_edittext, (String) c[0]);
            setText(screen, R.id.new_password_edittext, (String) c[1]);
            setText(screen, R.id.confirm_new_password_edittext, (String) c[2]);
            save(screen);
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(screen.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(screen.isFinishing());
        assertEquals(PASSWORD, server.password(EMPLOYEE));
    }

    @Test
    public void refusedPasswordChangeShowsErrorAndKeepsTheStoredPassword() {
        signIn();
        storeToken("expired");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        setText(screen, R.id.current_password_edittext, PASSWORD);
        setText(screen, R.id.new_password_edittext, "New#123");
        setText(screen, R.id.confirm_new_password_edittext, "New#123");
        save(screen);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.simple_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(PASSWORD, server.password(EMPLOYEE));
        assertEquals(PASSWORD, Helper.getUserData(app).getUser_password());
    }

    @Test
    public void personalDetailsShowsTheUserAndSavesNewNames() {
        signIn();
        ChangePersonalDetailsActivity screen = Robolectric.buildActivity(ChangePersonalDetailsActivity.class).setup().get();
        assertEquals("Ivan", text(screen, R.id.personal_details_first_edittext));
        assertEquals("Petrov", text(screen, R.id.personal_details_last_edittext));
        assertEquals("sofia-mall", text(screen, R.id.personal_details_point_of_service));
        assertEquals("PRN-SOFIA-01", text(screen, R.id.personal_details_printer));

        setText(screen, R.id.personal_details_first_edittext, "Ivo");
        setText(screen, R.id.personal_details_last_edittext, "Ivanov");
        save(screen);
        waitFor(screen::isFinishing);
        assertEquals("Ivo", server.employee(EMPLOYEE).get("firstName").getAsString());
        assertEquals("Ivanov", server.employee(EMPLOYEE).get("lastName").getAsString());
        assertEquals("Mr.", server.employee(EMPLOYEE).get("title").getAsString());
        UserData user = Helper.getUserData(app);
        assertEquals("Ivo Ivanov", user.getFirst_name() + " " + user.getLast_name());
    }

    @Test
    public void personalDetailsWithAnEmptyFirstNameAreNotSent() {
        signIn();
        ChangePersonalDetailsActivity screen = Robolectric.buildActivity(ChangePersonalDetailsActivity.class).setup().get();
        setText(screen, R.id.personal_details_first_edittext, " ");
        save(screen);
        assertEquals(screen.getString(R.string.error_fill_in_all_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("Ivan", server.employee(EMPLOYEE).get("firstName").getAsString());
    }
}
