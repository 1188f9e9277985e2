/*
 * Lets the user write a review for the product whose code comes in the launching intent, and posts
 * it to the server. The save menu item calls checkInput, which requires a non-empty title and
 * description before saveReview shows a blocking progress dialog and sends a form-encoded POST
 * through VolleyX. Results arrive on a new background thread, so each observer callback switches
 * to the UI thread to dismiss the dialog. Success closes the screen; failure keeps it open with an
 * error toast. An accent colour read from shared preferences tints the back arrow, title and save
 * button.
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
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.github.yangweigbh.volleyx.VolleyX;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.HashMap;
import java.util.Map;

import rx.Observer;
import rx.schedulers.Schedulers;

public class AddNewReviewActivity extends AppCompatActivity {
    private EditText titleInput;
    private EditText descriptionInput;
    private EditText nameInput;
    private RatingBar reviewRatingBar;
    private ProgressDialog savingReviewProgress;
    private UserData userData;
    private String productCode;
    private int colorID;
    private ScrollView holderScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lang = Helper.getLocale(this);
        Helper.setLocale(this, lang);
        setContentView(R.layout.activity_add_new_review);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        userData = Helper.getUserData(this);
        // Kept as given, including null if the extra is missing, and passed as is to the reviews
        // URL builder.
        productCode = getIntent().getStringExtra("productCode");
        SharedPreferences colorPreferences = getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        // Falls back to black when no colour has been stored.
        colorID = colorPreferences.getInt("COLOR_ID", ContextCompat.getColor(this, R.color.my_black));

        savingReviewProgress = new ProgressDialog(this);
        savingReviewProgress.setMessage(getString(R.string.saving_review_message));
        savingReviewProgress.setIndeterminate(true);
        savingReviewProgress.setCancelable(false);

        reviewRatingBar = findViewById(R.id.review_ratingbar);
        titleInput = findViewById(R.id.review_title_edittext);
        descriptionInput = findViewById(R.id.review_description_edittext);
        nameInput = findViewById(R.id.review_name_edittext);

        // The name is prefilled only when stored user data holds a non-empty password; otherwise
        // the field starts empty.
        if(userData != null && userData.getUser_password() != null && !userData.getUser_password().equals("")){
            nameInput.setText(userData.getFirst_name() + " " + userData.getLast_name());
        }

        holderScrollView = findViewById(R.id.new_review_scrollview_holder);

        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(colorID, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar toolbar = findViewById(R.id.action_bar);
        if(toolbar != null) {
            toolbar.setTitleTextColor(colorID);
        }
        this.getSupportActionBar().setTitle(getString(R.string.new_review));
        Helper.changeTextColor(holderScrollView, this, true);
        Helper.setupUI(holderScrollView, this);

        // Makes the menu be prepared again, so onPrepareOptionsMenu styles the save button with
        // colorID.
        this.invalidateOptionsMenu();
    }

    private void checkInput(){
        String title = titleInput.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();
        // Float.toString always yields a non-empty string (3.5f gives "3.5", an untouched bar
        // "0.0"), so the rating test below never rejects input.
        String rating = Float.toString(reviewRatingBar.getRating());

        if(title.length() > 0 && description.length() > 0 && rating.length() > 0){
            // The name is optional; if it is blank an empty alias is sent.
            String name =  nameInput.getText().toString().trim();
            saveReview(title, description, name, rating, productCode);
        }else{
            Toast.makeText(this, getString(R.string.error_provide_all_information), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveReview(final String title, final String description, final String name, final String rating, final String productCode){
        savingReviewProgress.show();
        // VolleyX is initialised with this context on every save, before the request is built.
        VolleyX.init(this);
        String url = NetworkCallsHelper.getReviewsURL(this, productCode);

        // Both listeners are null because the result is consumed through the Rx observable below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,null,null){
         @Override
         protected Map<String, String> getParams() throws AuthFailureError {
             Map<String, String> newReview = new HashMap<>();
             newReview.put("rating", rating);
             newReview.put("alias", name);
             newReview.put("comment", description);
             newReview.put("headline", title);
             return newReview;
         }
        };

        int socketTimeout = 3000;
        // Each attempt gets a 3000 ms socket timeout, and the negative retry count leaves no
        // retry, so a timeout goes straight to onError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // subscribeOn(io) runs the request off the main thread; observeOn(newThread) delivers
        // callbacks on a fresh thread, which is why each one posts its UI work with runOnUiThread.
        VolleyX.from(stringRequest).subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        savingReviewProgress.dismiss();
                        // The toast uses the application context, so it still shows after finish
                        // has closed this activity.
                        finish();
                        Toast.makeText(getApplicationContext(), getString(R.string.review_sent_for_approval), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen stays open with the user's input, so saving can be tried
                        // again.
                        savingReviewProgress.dismiss();
                        Toast.makeText(AddNewReviewActivity.this, getString(R.string.simple_error), Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onNext(String s) {

                // The response body is only printed to standard output; nothing else reads it.
                System.out.println(s);

            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPrepared = super.onPrepareOptionsMenu(menu);

        // Restyles the save item with the accent colour each time the menu is prepared.
        Helper.styleMenuButton(this, colorID, R.id.custom_menu_save);

        return isPrepared;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_menu_item_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item runs validation and the home item goes back; every item, known or not,
        // reports itself as handled.
        switch (item.getItemId()){
            case R.id.custom_menu_save:
                checkInput();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return true;
        }
    }
}
