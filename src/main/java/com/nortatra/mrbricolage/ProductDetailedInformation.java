/*
 * Shows one of several detail pages for a product handed in through the launching Intent:
 * description, specs, reviews, store availability or shipping, chosen by the "screenToShow" extra.
 * Each page is built in code as rows in a vertical LinearLayout, which goes inside a ScrollView
 * that then replaces the activity's content view. Reviews and store stock come from network GETs
 * wrapped as VolleyX Rx observables. For those, onNext parses the JSON into a list field on a
 * background thread, and onCompleted moves to the UI thread to draw the list and dismiss the
 * progress dialog. The store page fetches once with starting coordinates, then again with the
 * device's last known location once location permission is granted.
 */
package com.nortatra.mrbricolage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.github.yangweigbh.volleyx.VolleyX;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.data.ProductFeatureData;
import com.nortatra.mrbricolage.data.ReviewData;
import com.nortatra.mrbricolage.data.StoreAvailabilityData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.schedulers.Schedulers;

/**
 * Holds both the page widgets and the lists the network callbacks fill; main_linear_layout and
 * scrollView are created once in onCreate and reused by whichever show method runs, so each method
 * must add main_linear_layout to scrollView only when scrollView is empty.
 */
public class ProductDetailedInformation extends AppCompatActivity {

    /**
     * screenToShow picks the page in onCreate and later decides whether the add-review menu is
     * inflated; productCode keys both request URLs, the analytics events and the add-review
     * Intent.
     */
    private String screenToShow, productCode;
    private ScrollView scrollView;
    private LinearLayout main_linear_layout;
    private String titleText;
    /**
     * Each successful onNext replaces these lists with a fresh one before filling it, so a later
     * response never adds rows to an earlier one.
     */
    private ArrayList<ReviewData> reviewsList = new ArrayList<>();
    private ArrayList<StoreAvailabilityData> storesList = new ArrayList<>();
    private ProductData productData;

    /**
     * Non-cancelable dialogs shown while a request runs; the show methods and the onError
     * callbacks dismiss them.
     */
    private ProgressDialog progressLoadingReviews, progressLoadingStores;
    private MyEventLogger eventLogger;

    private FusedLocationProviderClient locationClient;
    /**
     * Coordinates sent with the availability request; the first fetch uses these starting values,
     * and getLastLocation overwrites them when it reports a location.
     */
    private double latitude = 42.6641056, longitude = 23.3233149;
    /**
     * Read from the APP_COLOR preferences in onCreate; used to tint the back arrow and to style
     * the add menu button.
     */
    private int colorID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved locale is applied before setContentView and before any getString call, so
        // titles and dialog messages use that language.
        String finalLocale = Helper.getLocale(this);
        Helper.setLocale(this, finalLocale);

        setContentView(R.layout.activity_product_detailed_information);

        // The Intent must carry screenToShow, since a switch on a null String throws
        // NullPointerException; productData is used by the description, specs and availability
        // paths.
        screenToShow = getIntent().getStringExtra("screenToShow");
        productCode = getIntent().getStringExtra("productCode");
        productData = (ProductData) getIntent().getExtras().get("productData");

        progressLoadingReviews = new ProgressDialog(ProductDetailedInformation.this);
        progressLoadingReviews.setMessage(getString(R.string.loading_reviews_message));
        progressLoadingReviews.setIndeterminate(false);
        progressLoadingReviews.setCancelable(false);

        progressLoadingStores = new ProgressDialog(ProductDetailedInformation.this);
        progressLoadingStores.setMessage(getString(R.string.loading_stores_message));
        progressLoadingStores.setIndeterminate(false);
        progressLoadingStores.setCancelable(false);

        // Each show method adds its rows here, then puts this layout into scrollView and makes
        // scrollView the content view.
        main_linear_layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        main_linear_layout.setLayoutParams(params);
        main_linear_layout.setOrientation(LinearLayout.VERTICAL);
        main_linear_layout.setBackgroundColor(Color.WHITE);
        // 16 dp of left and right padding converted to pixels for the display density and
        // truncated to int, e.g. 32 px at density 2.0.
        main_linear_layout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()), 0);

        scrollView = new ScrollView(this);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setLayoutParams(scrollParams);

        eventLogger = new MyEventLogger(ProductDetailedInformation.this);

        // Description, specs and shipping are drawn right here; reviews and store_stock only show
        // a dialog and start requests, and their pages are drawn later from onCompleted. Any other
        // value keeps the inflated layout and leaves titleText null.
        switch (screenToShow) {
            case "description":
                titleText = getString(R.string.description_txt);
                showDescription();
                eventLogger.logFirebaseEvent("openProductDescription", "productId", productCode);
                break;
            case "specs":
                titleText = getString(R.string.specs_txt);
                showSpecs();
                eventLogger.logFirebaseEvent("openProductCharacteristics", "productId", productCode);
                break;
            case "reviews":
                titleText = getString(R.string.reviews_txt);
                progressLoadingReviews.show();
                getReviews();
                break;
            case "store_stock":
                titleText = getString(R.string.store_availability);
                progressLoadingStores.show();
                // getAvailability starts at once with the starting coordinates so a list appears
                // without waiting for a location; getMyLocation may then trigger a second fetch.
                getAvailability();
                getMyLocation();
                break;
            case "shipping":
                titleText = getString(R.string.shipping_txt);
                showShipping();
                break;
            default:
                break;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("APP_COLOR", MODE_PRIVATE);
        // Falls back to my_black when no color has been saved.
        colorID = sharedPreferences.getInt("COLOR_ID", ContextCompat.getColor(this, R.color.my_black));

        Helper.setActionBarTitle(ProductDetailedInformation.this, getSupportActionBar(), titleText);
        // Recolors only views already added, which means the synchronous pages; the reviews and
        // stores pages call this again after adding their rows.
        Helper.changeTextColor(main_linear_layout, ProductDetailedInformation.this, true);

        // Comes after colorID is set, so onPrepareOptionsMenu styles the add button with the saved
        // color.
        invalidateOptionsMenu();
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);

        // The back arrow is tinted with colorID using SRC_ATOP, which keeps the icon's shape and
        // replaces its color.
        if (backArrow != null) {
            backArrow.setColorFilter(colorID, PorterDuff.Mode.SRC_ATOP);
            Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(backArrow);
        }
    }

    /**
     * Without fine-location permission it asks for it and returns, and onRequestPermissionsResult
     * calls back here once it is granted. With permission, only the cached last location is read.
     * A null result leaves the starting coordinates in place and skips the refetch.
     */
    private void getMyLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
            return;
        }
        locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    Log.d("LOCATION", "lat: " + latitude + "\nlon: " + longitude);
                    // Refetches with the device position; showAvailability clears the first list
                    // before drawing this one.
                    getAvailability();

                }
            }
        });
    }

    /**
     * The URL is built from productCode and the latitude and longitude at call time, so those
     * coordinates decide which stores come back.
     */
    private void getAvailability() {
        VolleyX.init(ProductDetailedInformation.this);

        String availability_url = NetworkCallsHelper.getStoreAvailabilityURL(ProductDetailedInformation.this, productCode, latitude, longitude);

        // The listeners are null because results arrive through the VolleyX observable below.
        // getHeaders adds a bearer token read from the stored user data each time the request is
        // sent.
        StringRequest request = new StringRequest(Request.Method.GET, availability_url, null, null) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + Helper.getUserData(getApplicationContext()).getUser_token());
                return headers;
            }
        };

        // The request runs on the io scheduler and its callbacks arrive on a new background
        // thread, so every view change is posted with runOnUiThread. retry(10) resubscribes up to
        // ten more times after an error before onError is reached.
        VolleyX.from(request)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new Observer<String>() {
                    // Reached only after a successful response; it draws storesList and logs the
                    // store count together with productData.productStockLevel as the total
                    // quantity.
                    @Override
                    public void onCompleted() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAvailability();
                                eventLogger.logFirebaseEvent("openStoreAvailability", "productId", productCode,
                                        "numberOfStores", String.valueOf(storesList.size()), "totalAvailableQty", String.valueOf(productData.productStockLevel));
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Once retries run out, only the dialog is dismissed; no list is drawn, so
                        // the previous content stays on screen.
                        throwable.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressLoadingStores.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onNext(String s) {
                        // The body passes through Helper.fixText before parsing, and each entry of
                        // the stores array becomes a StoreAvailabilityData. A JSONException is
                        // only printed, so onCompleted still draws whatever storesList holds at
                        // that point.
                        try {
                            JSONObject json = new JSONObject(Helper.fixText(s));
                            JSONArray stores = json.getJSONArray("stores");

                            storesList = new ArrayList<>();
                            for (int i = 0; i < stores.length(); i++) {
                                JSONObject store = stores.getJSONObject(i);
                                StoreAvailabilityData storeData = new StoreAvailabilityData(store);
                                storesList.add(storeData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Same flow as getAvailability, but with no auth header and no coordinates; the URL depends
     * only on productCode.
     */
    private void getReviews() {
        VolleyX.init(ProductDetailedInformation.this);

        String review_url = NetworkCallsHelper.getReviewsURL(ProductDetailedInformation.this, productCode);

        StringRequest request = new StringRequest(Request.Method.GET, review_url, null, null);

        VolleyX.from(request)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // showReviews dismisses progressLoadingReviews itself after adding
                                // the rows.
                                showReviews();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressLoadingReviews.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onNext(String s) {
                        // A missing reviews key throws before reviewsList is replaced, so the list
                        // keeps its earlier, empty contents and onCompleted draws no rows.
                        try {
                            JSONObject json = new JSONObject(s);
                            JSONArray reviews = json.getJSONArray("reviews");

                            reviewsList = new ArrayList<>();
                            for (int i = 0; i < reviews.length(); i++) {
                                JSONObject review = reviews.getJSONObject(i);
                                ReviewData reviewData = new ReviewData(review, getApplicationContext());
                                reviewsList.add(reviewData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Adds a toolbar spacer and then the product description at 20 sp in black, with 8 dp of top
     * and bottom margin.
     */
    private void showDescription() {
        TextView descriptionView = new TextView(ProductDetailedInformation.this);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

        descriptionView.setLayoutParams(descriptionParams);
        descriptionView.setText(productData.getProductDescription());
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        descriptionView.setTextColor(Color.BLACK);
        Helper.setCustomFont(descriptionView, ProductDetailedInformation.this);
        main_linear_layout.addView(Helper.addToolbarSpacer(ProductDetailedInformation.this));
        main_linear_layout.addView(descriptionView);

        scrollView.addView(main_linear_layout);
        setContentView(scrollView);
    }

    @SuppressLint("SetTextI18n")
    private void showSpecs() {
        TextView classificationName = new TextView(ProductDetailedInformation.this);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

        classificationName.setLayoutParams(nameParams);
        classificationName.setText(productData.getClassificationName());
        classificationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Helper.setCustomFontBold(classificationName, ProductDetailedInformation.this);

        TextView classifications = new TextView(ProductDetailedInformation.this);
        LinearLayout.LayoutParams classParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        classifications.setLayoutParams(classParams);
        StringBuilder features = new StringBuilder();

        // Works on a copy of the feature list. Each feature becomes "name: value unit" and a
        // newline; for example, name Width, value 30 and unit cm give "Width: 30 cm". An empty
        // list leaves the text blank.
        ArrayList<ProductFeatureData> feat = new ArrayList<>(productData.getProductFeatures());
        for (int i = 0; i < feat.size(); i++) {
            features.append(feat.get(i).getName()).append(": ").append(feat.get(i).getFeatureValueName()).append(" ").append(feat.get(i).getFeatureUnitSymbol()).append("\n");
        }

        classifications.setText(features.toString());
        classifications.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        classifications.setTextColor(Color.BLACK);
        Helper.setCustomFont(classifications, ProductDetailedInformation.this);

        main_linear_layout.addView(Helper.addToolbarSpacer(ProductDetailedInformation.this));
        main_linear_layout.addView(classificationName);
        main_linear_layout.addView(classifications);

        scrollView.addView(main_linear_layout);
        setContentView(scrollView);
    }

    @SuppressLint("SetTextI18n")
    private void showReviews() {
        for (int i = 0; i < reviewsList.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout reviewItem = (LinearLayout) inflater.inflate(R.layout.review_item_layout, null);

            TextView reviewTitle = reviewItem.findViewById(R.id.review_item_title);
            reviewTitle.setText(reviewsList.get(i).getTitle());
            Helper.setCustomFontBold(reviewTitle, ProductDetailedInformation.this);

            TextView reviewDescription = reviewItem.findViewById(R.id.review_item_description);
            reviewDescription.setText(reviewsList.get(i).getDescription());

            TextView reviewAuthorDate = reviewItem.findViewById(R.id.review_item_author_date);
            // The author alias and the formatted date share one line, separated by a space.
            reviewAuthorDate.setText(reviewsList.get(i).getAuthor_alias() + " " + Helper.formatDateReview(reviewsList.get(i).getDate()));

            RatingBar reviewRatingBar = reviewItem.findViewById(R.id.review_item_ratingbar);
            // getRating returns text that must parse as a float; for example, "4" gives four
            // filled stars.
            reviewRatingBar.setRating(Float.parseFloat(reviewsList.get(i).getRating()));

            main_linear_layout.addView(Helper.addToolbarSpacer(ProductDetailedInformation.this));
            main_linear_layout.addView(reviewItem);
            main_linear_layout.addView(Helper.getSeparator(ProductDetailedInformation.this));
        }

        // Colors are applied after all rows exist, so the inflated review views are included.
        Helper.changeTextColor(main_linear_layout, ProductDetailedInformation.this, true);
        // On the reviews path main_linear_layout gets its parent here for the first time; a View
        // can have only one parent at a time.
        scrollView.addView(main_linear_layout);

        progressLoadingReviews.dismiss();

        setContentView(scrollView);
    }

    /**
     * Runs once for each completed availability fetch, so it can run twice: once for the starting
     * coordinates and once after a location arrives.
     */
    private void showAvailability() {
        // A second fetch, after a location arrives, replaces the list that the first one drew.
        scrollView.removeAllViews();
        // Both must be cleared: scrollView has to be empty before main_linear_layout is added
        // again, and otherwise the old spacer and store rows would stay above the new ones.
        main_linear_layout.removeAllViews();
        main_linear_layout.addView(Helper.addToolbarSpacer(ProductDetailedInformation.this));

        for (int i = 0; i < storesList.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ConstraintLayout storeItem = (ConstraintLayout) inflater.inflate(R.layout.store_item_layout, null);

            final StoreAvailabilityData storeData = storesList.get(i);

            TextView storeName = storeItem.findViewById(R.id.tv_store_name);
            storeName.setText(storeData.getDisplayName());
            Helper.setCustomFontBold(storeName, ProductDetailedInformation.this);

            TextView storeAddress = storeItem.findViewById(R.id.tv_storeAddress);
            // The address row is hidden only when both lines are empty; if just one is empty, the
            // other is shown with a leading or trailing space.
            if (storeData.getAddressLine1().isEmpty() && storeData.getAddressLine2().isEmpty()) {
                storeAddress.setVisibility(View.GONE);
            } else {
                storeAddress.setVisibility(View.VISIBLE);
                String address = storeData.getAddressLine1() + " " + storeData.getAddressLine2();
                storeAddress.setText(address);
                Helper.setCustomFont(storeAddress, ProductDetailedInformation.this);
            }

            TextView storeTown = storeItem.findViewById(R.id.tv_store_town);
            // The town row is hidden when the town is empty, so the inflated item's layout can
            // close the gap.
            if (storeData.getAddressTown().isEmpty()) {
                storeTown.setVisibility(View.GONE);
            } else {
                storeTown.setVisibility(View.VISIBLE);
                storeTown.setText(storeData.getAddressTown());

                Helper.setCustomFont(storeTown, ProductDetailedInformation.this);
            }

            TextView availableStock = storeItem.findViewById(R.id.tv_available_stock);
            // For example, a stock level of 5 shows "5 " followed by the available_txt string.
            String stock = storeData.getStockLevel() + " " + getString(R.string.available_txt);
            availableStock.setText(stock);
            Helper.setCustomFontBold(availableStock, ProductDetailedInformation.this);


            // storeData is final and local to this pass through the loop, so each row opens
            // StoreDetailedInformationActivity with its own store under STORE_DATA.
            storeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openingHoursIntent = new Intent(getApplicationContext(), StoreDetailedInformationActivity.class);
                    openingHoursIntent.putExtra("STORE_DATA", storeData);
                    startActivity(openingHoursIntent);
                }
            });

            main_linear_layout.addView(storeItem);
            main_linear_layout.addView(Helper.getSeparator(ProductDetailedInformation.this));
        }

        Helper.changeTextColor(main_linear_layout, ProductDetailedInformation.this, true);
        scrollView.addView(main_linear_layout);

        progressLoadingStores.dismiss();
        setContentView(scrollView);
    }

    /**
     * Draws one fixed line of text at 20 sp in black below the toolbar spacer, in the same way as
     * the description page.
     */
    private void showShipping() {
        TextView testShipping = new TextView(this);

        LinearLayout.LayoutParams testParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        testShipping.setLayoutParams(testParams);
        testShipping.setText("Test Shipping");
        testShipping.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        testShipping.setTextColor(Color.BLACK);
        Helper.setCustomFont(testShipping, ProductDetailedInformation.this);

        main_linear_layout.addView(Helper.addToolbarSpacer(ProductDetailedInformation.this));
        main_linear_layout.addView(testShipping);

        scrollView.addView(main_linear_layout);
        setContentView(scrollView);
    }

    /**
     * Request code 1 must match the case in onRequestPermissionsResult. If permission is already
     * held, it goes straight on to getMyLocation.
     */
    private void requestPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            getMyLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform sends when the request is
                // interrupted, counts as a denial. A denial calls requestPermission, which asks
                // again while permission is still missing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getMyLocation();
                } else {
                    requestPermission();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add button is styled after the superclass prepares the menu, using the colorID read
        // in onCreate.
        boolean result = super.onPrepareOptionsMenu(menu);
        Helper.styleMenuButton(this, colorID, R.id.custom_menu_add);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-review item is inflated only on the reviews page; every other page has no menu
        // items of its own.
        if (screenToShow.equals("reviews")) {
            getMenuInflater().inflate(R.menu.custom_menu_item_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add opens AddNewReviewActivity for this productCode, and home (the tinted up arrow) goes
        // back. Other items are passed to the superclass, and true is returned in every case.
        switch (item.getItemId()) {
            case R.id.custom_menu_add:
                Intent addNewReviewIntent = new Intent(this, AddNewReviewActivity.class);
                addNewReviewIntent.putExtra("productCode", productCode);
                startActivity(addNewReviewIntent);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause() {
        // Only the reviews dialog is dismissed when the activity pauses.
        super.onPause();
        progressLoadingReviews.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismisses both dialogs so neither is left attached to the activity's window after it is
        // destroyed.
        super.onDestroy();
        progressLoadingReviews.dismiss();
        progressLoadingStores.dismiss();
    }
}
