package com.nortatra.mrbricolage;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {
    @Test
    public void launcherShowsTheSignInForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.userEmail) instanceof EditText);
        assertTrue(login.findViewById(R.id.userPassword) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_button) instanceof Button);
    }
}
