/*
 * Lets a signed-in user edit their first and last name. onCreate fills the fields from the stored
 * UserData, reads the theme color and logs an analytics event, and the save menu item calls
 * getNewDetailsFromFields, which requires both names before calling updateDetails. updateDetails
 * sends an authorized PATCH with the title code and both names; on completion it writes the names
 * into UserData, re-saves that object as JSON in the USER preferences and closes the screen on the
 * UI thread. Store and printer values are displayed from UserData but are never sent in the
 * request.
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import rx.Observer;
import rx.schedulers.Schedulers;

public class ChangePersonalDetailsActivity extends AppCompatActivity {

    private String firstNameValue, lastNameValue;
    private TextView firstName, lastName;

    private TextView storeName, printerName;
    private String storeNameValue, printerNameValue;
    /**
     * Taken unchanged from the stored user and sent back as-is, so this screen never changes the
     * title.
     */
    private String titleCode;

    private int colorID;
    /**
     * Source of the initial field values, the bearer token and the data used to build the request
     * URL; updated in place after a successful save.
     */
    private UserData userData;

    private ProgressDialog savingDetailsProgress;
    private LinearLayout holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depending on the settings, set the language accordingly
        String localeStr = Helper.getLocale(this);
        Helper.setLocale(this, localeStr);

        // Set content view
        setContentView(R.layout.activity_change_personal_details);
        // Keeps the keyboard from opening automatically when the screen starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        userData = Helper.getUserData(this);

        // Initialize progress
        savingDetailsProgress = new ProgressDialog(this);
        savingDetailsProgress.setMessage(getString(R.string.saving_details_message));
        savingDetailsProgress.setIndeterminate(true);
        savingDetailsProgress.setCancelable(false);

        // Get Views
        firstName = findViewById(R.id.personal_details_first_edittext);
        lastName = findViewById(R.id.personal_details_last_edittext);

        storeName = findViewById(R.id.personal_details_point_of_service);
        printerName = findViewById(R.id.personal_details_printer);

        // Replaces the shared static title list with an empty one every time this screen is
        // created.
        Helper.listOfTitles = new ArrayList<>();

        // Set values in Views
        firstName.setText(userData.getFirst_name());
        lastName.setText(userData.getLast_name());

        storeName.setText(userData.getPointOfService());
        printerName.setText(userData.getPrinter());
        titleCode = userData.getUser_title();

        // Get color from SharedPreferences
        SharedPreferences colorSharedPreferences = getSharedPreferences(
                "APP_COLOR", Context.MODE_PRIVATE);
        // Getting color for the theme
        int defaultColor = ContextCompat.getColor(this, R.color.my_black);
        colorID = colorSharedPreferences.getInt("COLOR_ID", defaultColor);

        // Set activity title
        Helper.setActionBarTitle(ChangePersonalDetailsActivity.this, getSupportActionBar(), getString(R.string.personal_details_txt));

        // Apply text colors and set up the layout
        holder = findViewById(R.id.personal_details_holder);
        Helper.changeTextColor(holder, this, true);
        Helper.setupUI(holder, this);

        // colorID is already set at this point, so the forced menu preparation can style the save
        // button with it.
        invalidateOptionsMenu();

        MyEventLogger myEventLogger = new MyEventLogger(this);
        // Records that the personal details screen was opened.
        myEventLogger.logFirebaseEvent("openPersonalDetails");
    }

    /**
     * Both names are trimmed, so a name made only of spaces counts as empty and is rejected with a
     * toast.
     */
    private void getNewDetailsFromFields () {
        firstNameValue = firstName.getText().toString().trim();
        lastNameValue = lastName.getText().toString().trim();

        storeNameValue = storeName.getText().toString().trim();
        printerNameValue = printerName.getText().toString().trim();

        if (firstNameValue.length() > 0 && lastNameValue.length() > 0) {
            // Only first and last name are checked; the title code is passed through whatever its
            // value is.
            updateDetails(titleCode, firstNameValue, lastNameValue);
        } else {
            Toast.makeText(this, getString(R.string.error_fill_in_all_fields), Toast.LENGTH_SHORT).show();
        }
    }

    // Sending new details to the server
    private void updateDetails(String titleCode, String firstNameValue, String lastNameValue) {
        savingDetailsProgress.show();
        VolleyX.init(this);

        String urlAddress = NetworkCallsHelper.changePersonalDetailsURL(this, userData);

        // PATCH sends only the title code and the two names. The listeners are null because the
        // result arrives through the VolleyX observable.
        StringRequest request = new StringRequest(Request.Method.PATCH, urlAddress, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + userData.getUser_token());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> newDetailsData = new HashMap<>();
                newDetailsData.put("titleCode", titleCode);
                newDetailsData.put("firstName", firstNameValue);
                newDetailsData.put("lastName", lastNameValue);
                return newDetailsData;
            }
        };

        // 3-second initial timeout; a retry count of -1 leaves no retries, so a single timeout
        // ends in onError.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Callbacks run on a new background thread, so dialog and toast calls are posted with
        // runOnUiThread.
        VolleyX.from(request).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onCompleted() {
                        // Add new details in object
                        userData.setFirst_name(firstNameValue);
                        userData.setLast_name(lastNameValue);

                        // Save new user details in SharedPreferences
                        Gson gson = new Gson();
                        // The whole user object is re-serialized and replaces the saved record
                        // under USER/USER_DATA.
                        String userData_JSON = gson.toJson(userData);

                        SharedPreferences loginSharedPreferences = getSharedPreferences(
                                "USER", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = loginSharedPreferences.edit();
                        editor.putString("USER_DATA", userData_JSON);
                        editor.apply();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                savingDetailsProgress.dismiss();
                                // Closing the screen after dismissing the dialog returns to the
                                // previous screen with the saved names.
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every failure shows the same generic message, and the edited
                                // fields stay on screen so the user can retry.
                                savingDetailsProgress.dismiss();
                                Toast.makeText(ChangePersonalDetailsActivity.this, getString(R.string.simple_error), Toast.LENGTH_SHORT).show();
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
        Helper.styleMenuButton(ChangePersonalDetailsActivity.this, colorID, R.id.custom_menu_save);
        return isPrepared;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_menu_item_save, menu);

        // Tints the standard back arrow with the theme color; if the drawable cannot be loaded,
        // the default indicator is kept.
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
                getNewDetailsFromFields();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Unmatched items are also reported as handled.
        return true;
    }
}
