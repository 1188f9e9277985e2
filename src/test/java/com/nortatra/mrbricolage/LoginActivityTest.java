/*
 * Exercises LoginActivity against the server ServerTest provides. A successful employee sign-in
 * stores the user and the category tree and opens MainActivity, while a wrong password or an
 * account without employee rights gets a toast and stores nothing. The last two tests seed a
 * stored user with storeUser before building the screen, which then signs in by itself with the
 * stored password, or blanks that password when the server rejects it.
 */
package com.nortatra.mrbricolage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTest {
    @Test
    public void launcherShowsTheSignInForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.userEmail) instanceof EditText);
        assertTrue(login.findViewById(R.id.userPassword) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_button) instanceof Button);
    }

    @Test
    public void employeeSignsInStoresTheUserAndCategoriesAndOpensMain() {
        LoginActivity login = signIn(EMPLOYEE, PASSWORD);
        // Sign-in answers asynchronously, so the wait uses peek, which leaves the intent queued
        // for the get below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        UserData user = Helper.getUserData(app);
        assertFalse(user.getUser_token().isEmpty());
        assertEquals("Ivan Petrov", user.getFirst_name() + " " + user.getLast_name());
        assertEquals("sofia-mall PRN-SOFIA-01", user.getPointOfService() + " " + user.getPrinter());
        assertEquals(PASSWORD, user.getUser_password());
        // The category tree lands in the static Helper.mainCat: three top categories, with Saws as
        // the second child of the first child of Tools.
        assertEquals(3, Helper.mainCat.subcategories.size());
        assertEquals("Tools", Helper.mainCat.subcategories.get(0).getName());
        assertEquals("Saws", Helper.mainCat.subcategories.get(0).subcategories.get(0).subcategories.get(1).getName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersDescriptionAndStoresNoUser() {
        // The toast shows the server's error description as it is, and neither a user nor
        // categories are kept.
        signIn(EMPLOYEE, "Wrong#123");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bad credentials", ShadowToast.getTextOfLatestToast());
        assertNull(Helper.getUserData(app));
        assertNull(Helper.mainCat);
    }

    @Test
    public void nonEmployeesAndUsersWithoutEmployeeRecordAreTurnedAway() {
        for (String[] account : new String[][]{{"customer@shop.example", "Customer#1"}, {"guest@shop.example", "Guest#123"}}) {
            // Toasts are reset for each account so the wait sees only this attempt's message.
            ShadowToast.reset();
            LoginActivity login = signIn(account[0], account[1]);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.not_employee_error), ShadowToast.getTextOfLatestToast());
            assertNull(Helper.getUserData(app));
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void storedUserWithPasswordSignsInAgainByItself() {
        storeUser(PASSWORD);
        // Clearing the categories lets the last assertion prove the automatic sign-in loaded them
        // again.
        Helper.mainCat = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stale token written by storeUser has been replaced by the one the new sign-in
        // returned.
        assertNotEquals("stale-token", Helper.getUserData(app).getUser_token());
        assertEquals(3, Helper.mainCat.subcategories.size());
    }

    @Test
    public void storedUserWhosePasswordNoLongerWorksHasItCleared() {
        storeUser("Old#1234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wait ends once the stored password has been blanked, and no screen is started.
        waitFor(() -> "".equals(Helper.getUserData(app).getUser_password()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private void storeUser(String password) {
        // Written as Gson JSON into the same preferences and key Helper.getUserData reads back in
        // these tests; commit writes synchronously, so the activity built next sees it.
        UserData user = new UserData("stale-token", "userWsDTO", "Ivan", "Petrov", EMPLOYEE, "Mr.", "", "", "", "", password, true, "sofia-mall", "PRN-SOFIA-01");
        app.getSharedPreferences("USER", 0).edit().putString("USER_DATA", new Gson().toJson(user)).commit();
    }
}
