/*
 * Lets a signed-in user change their password. onCreate loads the stored UserData, the theme color
 * and the three password fields, and the save menu item calls getValuesFromFields, which runs the
 * new password through a chain of checks before calling changePassword. changePassword sends an
 * authorized PUT with the old and new values; on completion it writes the new password into
 * UserData, re-saves that object as JSON in the USER preferences and closes the screen on the UI
 * thread. colorID is read before invalidateOptionsMenu so the menu callbacks can tint the save
 * button and back arrow.
 */
package com.nortatra.mrbricolage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.github.yangweigbh.volleyx.VolleyX;
import com.google.gson.Gson;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observer;
import rx.schedulers.Schedulers;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Theme color read from APP_COLOR preferences, falling back to my_black; used to tint the save
     * button and the back arrow.
     */
    private int colorID;

    private EditText currentPasswordInput, newPasswordInput, confirmNewPasswordInput;
    private UserData userData;
    private ProgressDialog savingPasswordProgress;
    private LinearLayout holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depending on the settings, set the language accordingly
        String localeStr = Helper.getLocale(this);
        Helper.setLocale(this, localeStr);

        // Set content view
        setContentView(R.layout.activity_change_password);

        // Holds the token, the user identity for the URL and the stored password that the
        // current-password check compares against.
        userData = Helper.getUserData(this);

        // Get Views
        currentPasswordInput = findViewById(R.id.current_password_edittext);
        newPasswordInput = findViewById(R.id.new_password_edittext);
        confirmNewPasswordInput = findViewById(R.id.confirm_new_password_edittext);

        // Initialize progress
        savingPasswordProgress = new ProgressDialog(this);
        savingPasswordProgress.setMessage(getString(R.string.saving_password_message));
        savingPasswordProgress.setIndeterminate(true);
        savingPasswordProgress.setCancelable(false);

        // Get color from SharedPreferences
        SharedPreferences colorSharedPreferences = getSharedPreferences(
                "APP_COLOR", Context.MODE_PRIVATE);
        // Getting color for the theme
        int defaultColor = ContextCompat.getColor(this, R.color.my_black);
        colorID = colorSharedPreferences.getInt("COLOR_ID", defaultColor);

        // Set activity title
        Helper.setActionBarTitle(ChangePasswordActivity.this, getSupportActionBar(), getString(R.string.change_password_title));

        // Forces the menu to be prepared again so onPrepareOptionsMenu styles the save button with
        // the colorID just read.
        invalidateOptionsMenu();

        // Apply text colors and set up the layout
        holder = findViewById(R.id.change_password_holder);
        Helper.changeTextColor(holder, this, true);
        Helper.setupUI(holder, this);
    }

    /**
     * Runs each check in a fixed order and shows a toast for only the first one that fails. All
     * three inputs are trimmed first, so surrounding spaces are neither checked nor sent.
     */
    private void getValuesFromFields () {
        String currentPasswordValue = currentPasswordInput.getText().toString().trim();
        String newPasswordValue = newPasswordInput.getText().toString().trim();
        String confirmNewPasswordValue = confirmNewPasswordInput.getText().toString().trim();

        // The current password may be empty here; it is caught only later, when it fails to match
        // the stored one.
        if (newPasswordValue.length() > 0 && confirmNewPasswordValue.length() > 0) {
            if (newPasswordValue.equals(confirmNewPasswordValue)) {
                // Requires at least one digit anywhere in the string.
                if(newPasswordValue.matches(".*\\d+.*")){
                    // Requires one character from this set; an underscore is not in it, so
                    // "Abc12_" fails here while "Abc12!" passes.
                    Pattern specialCharacters = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]");
                    Matcher specialCharMatcher = specialCharacters.matcher(newPasswordValue);
                    if (specialCharMatcher.find()){
                        // A value equal to its own lowercase form has no uppercase letter, so
                        // "abc12!" fails, and so does "123456!", which has no letters at all.
                        if (!newPasswordValue.equals(newPasswordValue.toLowerCase())){
                            // Length must be 6 or more: "Ab1!x" (5) fails, "Ab1!xy" (6) passes.
                            if (newPasswordValue.length()>5) {
                                // The old password is checked locally against the stored copy
                                // before any request goes out; it is also sent to the server as
                                // "old".
                                if (currentPasswordValue.equals(userData.getUser_password())) {
                                    changePassword(newPasswordValue, currentPasswordValue);
                                } else {
                                    Toast.makeText(this, getString(R.string.error_current_password_not_correct), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, getString(R.string.error_at_least_6_chars), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_at_least_uppercase), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_at_least_special_char), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_at_least_number), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_new_pass_dont_match), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_fill_in_fields), Toast.LENGTH_SHORT).show();
        }
    }

    private void changePassword (String newPasswordValue, String currentPasswordValue) {
        savingPasswordProgress.show();
        VolleyX.init(this);

        String urlAddress = NetworkCallsHelper.changePasswordURL(this, userData);

        // The success and error listeners are null because the result is delivered through the
        // VolleyX observable below instead.
        StringRequest request = new StringRequest(Request.Method.PUT, urlAddress, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + userData.getUser_token());
                // The form content type matches the body Volley builds from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> passwordParams = new HashMap<>();
                passwordParams.put("new", newPasswordValue);
                passwordParams.put("old", currentPasswordValue);
                return passwordParams;
            }
        };

        // 3-second initial timeout; a retry count of -1 leaves Volley no retry attempts, so the
        // first timeout goes straight to onError.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs on an io thread and the callbacks on a new background thread, so all UI
        // work in them must go through runOnUiThread.
        VolleyX.from(request).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe(new Observer<String>() {

                // Reached only when the request succeeds; the stored password is updated only
                // after the server accepts the change.
                @Override
                public void onCompleted() {
                    userData.setUser_password(newPasswordValue);

                    // Save new user details in SharedPreferences
                    Gson gson = new Gson();
                    // Overwrites the whole saved user record under USER/USER_DATA, so any other
                    // change made to userData in this activity is persisted too.
                    String userData_JSON = gson.toJson(userData);

                    SharedPreferences loginSharedPreferences = getSharedPreferences(
                            "USER", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = loginSharedPreferences.edit();
                    editor.putString("USER_DATA", userData_JSON);
                    editor.apply();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing before finish keeps the dialog from outliving the
                            // activity window.
                            savingPasswordProgress.dismiss();
                            finish();
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            savingPasswordProgress.dismiss();
                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.simple_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onNext(String s) {}
            });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPrepared = super.onPrepareOptionsMenu(menu);
        // Runs after each invalidateOptionsMenu, so the save button picks up the theme color.
        Helper.styleMenuButton(ChangePasswordActivity.this, colorID, R.id.custom_menu_save);
        return isPrepared;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_menu_item_save, menu);

        // Tints the standard back arrow with the theme color; if the drawable cannot be loaded,
        // the default indicator stays.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if (drawable != null) {
            drawable.setColorFilter(colorID, PorterDuff.Mode.SRC_ATOP);
            Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(drawable);
        }

        return true;
    }

    // Option Item Click Listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.custom_menu_save:
                getValuesFromFields();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }
}
