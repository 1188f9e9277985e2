/*
 * Runs the login screen and, once it succeeds, opens MainActivity. A login posts the typed
 * credentials as a password grant to the token URL, then fetches the user's details with the
 * returned bearer token, rejects accounts that are not employees, and stores the user as JSON
 * under "USER"/"USER_DATA". It then downloads the catalogs, caches one non-empty category array
 * under "CATEGORIES"/"CATEGORIES_JSON", and builds the category tree into Helper.mainCat. A saved
 * employee with a stored password is logged in again automatically when the screen opens. A single
 * progress dialog spans this whole chain, and the failure paths dismiss it.
 */
package com.nortatra.mrbricolage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.yangweigbh.volleyx.VolleyX;
import com.google.gson.Gson;
import com.nortatra.mrbricolage.data.CategoryData;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shown when a login starts and kept up across the token, user-details and catalog steps; it
     * is dismissed either on a failure path or in mainPageLoaded just before leaving.
     */
    private ProgressDialog progressDialog;
    private EditText userEmail;
    private EditText userPassword;

    /**
     * Carries the directly enqueued Volley requests (getAccessToken, getUserDetails); the
     * VolleyX-based calls go through VolleyX.init instead.
     */
    private RequestQueue myRequestQueue;
    /**
     * Filled either from saved preferences in checkAccessToken or freshly built in getUserDetails;
     * the VolleyX callbacks read and update it.
     */
    public UserData myUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored locale is applied before setContentView, so the layout is inflated with
        // strings in the chosen language.
        String localeStr = Helper.getLocale(this);
        Helper.setLocale(this, localeStr);

        setContentView(R.layout.activity_login);

        ActionBar supportActionBar = getSupportActionBar();
        // Throws if the theme provides no action bar, rather than failing later with a plain
        // NullPointerException.
        Objects.requireNonNull(supportActionBar).hide();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.logging_in_message));
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot close it mid-request; only the code's own dismiss
        // calls remove it.
        progressDialog.setCancelable(false);

        myRequestQueue = Volley.newRequestQueue(this);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        userEmail = findViewById(R.id.userEmail);
        userPassword = findViewById(R.id.userPassword);

        // A previously saved user pre-fills the form with its uid and stored password, and a
        // silent re-login starts at once; with no saved user the form stays empty and waits for
        // the button.
        UserData lastLoggedUser = Helper.getUserData(this);
        if (lastLoggedUser != null) {
            userEmail.setText(lastLoggedUser.getUid());
            userPassword.setText(lastLoggedUser.getUser_password());
            checkAccessToken();
        }

        ScrollView scrollView = findViewById(R.id.login_scrollview);
        Helper.setupUI(scrollView, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            handleLogin();
        }
    }

    public void handleLogin() {
        // Both fields are trimmed; empty input is not checked here and is sent to the server as an
        // empty string.
        String email = userEmail.getText().toString().trim();
        String password = userPassword.getText().toString().trim();

        progressDialog.show();
        // The dialog is shown before the request so it covers the whole chain that getAccessToken
        // starts.
        getAccessToken(email, password);
    }

    private void getAccessToken(final String email, final String password) {
        String url = NetworkCallsHelper.accessTokenURL(this);

        // The request body comes from getParams below; on success the token is passed straight on
        // to getUserDetails, so the dialog stays up.
        StringRequest myStringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws when "access_token" is absent, which lands in the
                            // catch and shows the generic error.
                            String token = jsonObject.getString("access_token");

                            // The password is forwarded so it can be saved with the user record
                            // and reused for the automatic login.
                            getUserDetails(email, token, password);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Three cases: the server answered with an error body, the request timed
                        // out with no response, or anything else, which only closes the dialog.
                        if ((error != null) && (error.networkResponse != null)) {
                            String errorJSON_Str = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            if (errorJSON_Str.length() > 0) {
                                try {
                                    JSONObject errorJSON = new JSONObject(errorJSON_Str);

                                    // Only an "error_description" field is shown to the user; a
                                    // body without it, or one that is not JSON, ends with the
                                    // dialog closed and no message.
                                    if (errorJSON.has("error_description")) {
                                        String errorMessage = errorJSON.getString("error_description");
                                        Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            progressDialog.dismiss();

                            error.printStackTrace();
                        } else if ((error != null) && (error.getClass() == TimeoutError.class)) {
                            Toast.makeText(getApplicationContext(), "Timeout Error", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> myHeaders = new HashMap<>();

                return myHeaders;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> myData = new HashMap<>();

                // Form fields of an OAuth-style password grant: client credentials from Helper
                // plus the typed username and password.
                myData.put("client_id", Helper.getClientID(getApplicationContext()));
                myData.put("client_secret", Helper.getClientSecret(getApplicationContext()));
                myData.put("grant_type", "password");
                myData.put("username", email);
                myData.put("password", password);

                return myData;
            }
        };

        // Volley's default retry policy with a 3000 ms first timeout: with one retry and a backoff
        // multiplier of 1, the retry waits 3000 + 3000 × 1 = 6000 ms before the error listener
        // fires.
        myStringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        myRequestQueue.add(myStringRequest);
    }

    /**
     * Loads the account behind email using token; only employees are saved and continued into
     * requestCatalogs, everyone else is stopped here with a message.
     */
    private void getUserDetails(final String email, final String token, final String password) {
        String url_getUserDetails = NetworkCallsHelper.userDetailsURL(this, email);

        StringRequest userDetailsRequest = new StringRequest(Request.Method.GET,
                url_getUserDetails,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The body goes through Helper.fixText before it is parsed as JSON.
                            String responseText = Helper.fixText(response);
                            JSONObject jsonObject = new JSONObject(responseText);
                            boolean isEmployee = false;

                            // A missing "isEmployee" counts as false, so such accounts take the
                            // not-employee branch.
                            if (jsonObject.has("isEmployee")) {
                                isEmployee = jsonObject.getBoolean("isEmployee");
                            }

                            if (isEmployee) {
                                JSONObject currencyJSON = null;
                                if (jsonObject.has("currency")) {
                                    currencyJSON = jsonObject.getJSONObject("currency");
                                }

                                JSONObject languageJSON = null;
                                if (jsonObject.has("language")) {
                                    languageJSON = jsonObject.getJSONObject("language");
                                }

                                // "type", "firstName", "lastName" and "uid" are required: a
                                // missing one throws, and the catch shows the generic error with
                                // the dialog closed.
                                String user_type = jsonObject.getString("type");
                                String first_name = jsonObject.getString("firstName");
                                String last_name = jsonObject.getString("lastName");
                                String uid = jsonObject.getString("uid");
                                // Optional fields default to empty strings, so the stored record
                                // never holds null for them.
                                String user_title = "";
                                if (jsonObject.has("title")) {
                                    user_title = jsonObject.getString("title");
                                }

                                String currency_symbol = "";
                                String currency_isocode = "";

                                if (currencyJSON != null) {
                                    currency_symbol = currencyJSON.getString("symbol");
                                    currency_isocode = currencyJSON.getString("isocode");
                                }

                                String user_language_name = "";
                                String user_language_isocode = "";

                                if (languageJSON != null) {
                                    user_language_name = languageJSON.getString("name");
                                    user_language_isocode = languageJSON.getString("isocode");
                                }

                                String pointOfService = "";
                                if (jsonObject.has("pointOfServiceName")) {
                                    pointOfService = jsonObject.getString("pointOfServiceName");
                                }

                                String printer = "";
                                if (jsonObject.has("printer")) {
                                    printer = jsonObject.getString("printer");
                                }

                                // The argument order must match the UserData constructor; the
                                // token from getAccessToken and the typed password are stored
                                // alongside the server fields.
                                myUser = new UserData(token, user_type, first_name, last_name, uid, user_title, currency_symbol, currency_isocode, user_language_name, user_language_isocode, password, isEmployee, pointOfService, printer);

                                Gson gson = new Gson();
                                String userData_JSON = gson.toJson(myUser);

                                // Same preferences file and key that checkAccessToken rewrites
                                // when the token changes.
                                SharedPreferences setupSharedPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                                SharedPreferences.Editor setupSharedPreferenceseditor = setupSharedPreferences.edit();
                                setupSharedPreferenceseditor.putString("USER_DATA", userData_JSON);
                                setupSharedPreferenceseditor.apply();

                                // The dialog is left showing; requestCatalogs continues the chain
                                // and finally closes it.
                                requestCatalogs();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(LoginActivity.this.getApplicationContext(), getString(R.string.not_employee_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same three-way split as the token request's error handling, but the body
                        // is read as an "errors" array.
                        if ((error != null) && (error.networkResponse != null)) {
                            String errorJSON_Str = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            if (errorJSON_Str.length() > 0) {
                                try {
                                    JSONObject errorJSON = new JSONObject(errorJSON_Str);

                                    JSONArray error_array = null;
                                    if (errorJSON.has("errors")) {
                                        error_array = errorJSON.getJSONArray("errors");
                                    }

                                    JSONObject error_obj = null;
                                    if (error_array != null) {
                                        // Only the first entry is used; an empty array makes
                                        // getJSONObject throw, which is caught, so the login just
                                        // ends with the dialog closed.
                                        error_obj = error_array.getJSONObject(0);
                                    }

                                    if (error_obj != null) {
                                        if (error_obj.has("message")) {
                                            String error_message = error_obj.getString("message");
                                            // These two exact server messages map to localized
                                            // texts; any other message is shown verbatim.
                                            if (error_message.equals("Access is denied")) {
                                                Toast.makeText(LoginActivity.this, getString(R.string.error_access_denied), Toast.LENGTH_LONG).show();
                                            } else if (error_message.equals("No result for the given query")) {
                                                Toast.makeText(LoginActivity.this.getApplicationContext(), getString(R.string.not_employee_error), Toast.LENGTH_LONG).show();
                                            } else {
                                                String errorMessage = error_obj.getString("message");
                                                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(LoginActivity.this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            progressDialog.dismiss();

                            error.printStackTrace();
                        } else if ((error != null) && (error.getClass() == TimeoutError.class)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.timeout_error), Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token from getAccessToken authorises this call as a bearer token.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Same 3000 ms first timeout and default retry settings as the token request.
        userDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        myRequestQueue.add(userDetailsRequest);
    }

    /**
     * Silent re-login for a saved user: it requests a fresh token with the stored uid and
     * password, saves the token if it changed, then continues through getUserDetails as a normal
     * login would.
     */
    private void checkAccessToken() {
        progressDialog.show();

        myUser = Helper.getUserData(this);

        if (myUser != null) {
            // A null password is turned into "" so the equals check below cannot throw and such
            // users take the no-re-login branch.
            if (myUser.getUser_password() == null) {
                myUser.setUser_password("");
            }

            // With no stored password, or a user that is not an employee, the dialog closes and
            // the pre-filled form waits for a manual login.
            if (!myUser.getUser_password().equals("")) {
                if (myUser.isEmployee()) {
                    VolleyX.init(this);

                    String url = NetworkCallsHelper.accessTokenURL(this);
                    // Both listeners are null; the response and any error are read through the
                    // Observer subscribed below.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, null, null) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> myData = new HashMap<>();

                            myData.put("client_id", Helper.getClientID(getApplicationContext()));
                            myData.put("client_secret", Helper.getClientSecret(getApplicationContext()));
                            myData.put("grant_type", "password");
                            myData.put("username", myUser.getUid());
                            myData.put("password", myUser.getUser_password());

                            return myData;
                        }
                    };

                    // The request runs on the io scheduler and the callbacks on a new thread, not
                    // on the main thread.
                    VolleyX.from(stringRequest).
                            subscribeOn(Schedulers.io()).
                            observeOn(Schedulers.newThread()).
                            subscribe(new Observer<String>() {
                                @Override
                                public void onCompleted() {
                                    // In this Observer onCompleted comes after onNext, so it sees
                                    // the token onNext may just have stored in myUser.
                                    getUserDetails(myUser.getUid(), myUser.getUser_token(), myUser.getUser_password());
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failed re-login clears the saved password through Helper
                                    // and leaves the user on the form.
                                    Helper.clearUserPassword(LoginActivity.this);
                                    progressDialog.dismiss();
                                    e.printStackTrace();
                                }

                                @Override
                                public void onNext(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String token = jsonObject.getString("access_token");

                                        // Preferences are rewritten only when the server returned
                                        // a different token; a JSON parse failure here is only
                                        // logged, and onCompleted still proceeds with the old
                                        // token.
                                        if (!myUser.getUser_token().equals(token)) {
                                            myUser.setUser_token(token);

                                            Gson gson = new Gson();
                                            String userData_JSON = gson.toJson(myUser);

                                            SharedPreferences setupSharedPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor setupSharedPreferenceseditor = setupSharedPreferences.edit();
                                            setupSharedPreferenceseditor.putString("USER_DATA", userData_JSON);
                                            setupSharedPreferenceseditor.apply();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                } else {
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
            }
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the catalogs, caches one category array from them, then builds the category tree and
     * opens the main screen from whatever is cached.
     */
    private void requestCatalogs() {
        VolleyX.init(this);

        String url = NetworkCallsHelper.catalogsURL(this);
        // Listeners are null because the result is read through the Observer below.
        StringRequest request = new StringRequest(Request.Method.GET, url, null, null);

        VolleyX.from(request).
                subscribeOn(Schedulers.io()).
                observeOn(Schedulers.newThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        Log.d("requestCatalogs", "onCompleted");
                        // The tree is built from the stored value rather than the response, so if
                        // onNext failed to parse, an earlier cached array is still used; if
                        // nothing was ever stored, "" makes loadCategoriesAndHomepage close the
                        // dialog without leaving.
                        SharedPreferences sharedPreferences = getSharedPreferences("CATEGORIES", Context.MODE_PRIVATE);
                        String categoriesJSON = sharedPreferences.getString("CATEGORIES_JSON", "");
                        loadCategoriesAndHomepage(categoriesJSON);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a failed download the dialog closes and the user stays on the login
                        // screen.
                        progressDialog.dismiss();
                        Log.d("requestCatalogs", "onError");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String result) {

                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            JSONArray catalogs_array = jsonObject.getJSONArray("catalogs");

                            // Each catalog's versions are scanned in order, and the first version
                            // with a non-empty "categories" array is the one written.
                            for (int i = 0; i < catalogs_array.length(); i++) {
                                JSONObject catalog = catalogs_array.getJSONObject(i);

                                JSONArray catalogVersions_array = catalog.getJSONArray("catalogVersions");

                                for (int j = 0; j < catalogVersions_array.length(); j++) {
                                    JSONObject catalogVersion = catalogVersions_array.getJSONObject(j);

                                    JSONArray categories_array = catalogVersion.getJSONArray("categories");
                                    if (categories_array.length() > 0) {
                                        SharedPreferences setupSharedPreferences = getSharedPreferences("CATEGORIES", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor setupSharedPreferenceseditor = setupSharedPreferences.edit();

                                        String categoriesJSON = setupSharedPreferences.getString("CATEGORIES_JSON", "");
                                        // Turns an unexpected null into an immediate error before
                                        // equals is called on it.
                                        if (categoriesJSON == null) {
                                            throw new AssertionError();
                                        }
                                        // The preference is written only when it is empty or
                                        // differs from the new array, which avoids rewriting an
                                        // unchanged value.
                                        if (!categoriesJSON.equals("")) {
                                            if (!categoriesJSON.equals(categories_array.toString())) {
                                                setupSharedPreferenceseditor.putString("CATEGORIES_JSON", categories_array.toString());
                                                setupSharedPreferenceseditor.apply();
                                            }
                                        } else {
                                            setupSharedPreferenceseditor.putString("CATEGORIES_JSON", categories_array.toString());
                                            setupSharedPreferenceseditor.apply();
                                        }
                                        // The break ends only the scan of this catalog's versions;
                                        // the outer loop still moves on to the next catalog.
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Wraps every element of the cached array in a root CategoryData: an array of three objects
     * yields a root with three subcategories, each tagged with its own "id" as mainCategory.
     */
    public void loadCategoriesAndHomepage(String categoriesJSON) {
        CategoryData mainCat = new CategoryData();

        try {
            JSONArray jsonArray = new JSONArray(categoriesJSON);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                CategoryData subCat = new CategoryData(jsonObject);

                subCat.mainCategory = jsonObject.getString("id");
                mainCat.subcategories.add(subCat);
            }

            // The tree is published through a static field on Helper, which later screens read
            // from there.
            Helper.mainCat = mainCat;

            mainPageLoaded();
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable JSON, including the empty default, closes the dialog and leaves the user
            // on the login screen.
            progressDialog.dismiss();
        }
    }

    public void mainPageLoaded() {
        progressDialog.dismiss();

        // finish() removes the login screen, so Back from MainActivity does not return to it.
        Intent mainActivity_intent = new Intent(this, MainActivity.class);
        startActivity(mainActivity_intent);
        finish();
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed when the activity pauses or is destroyed, so its window does not
        // outlive the activity.
        progressDialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

}
