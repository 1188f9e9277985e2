/*
 * Shows one product's details in a view tree built entirely in code. It takes the product from the
 * shared Helper.cachedProducts map when a non-null entry exists and fetches it from the network
 * otherwise. onCreate either draws the cached product at once and starts a background refresh, or
 * fetches first and draws when the fetch completes. requestProductData keeps the parsed response
 * in newProductData and, on completion, updates the cache and calls drawViews when needed;
 * drawViews rebuilds the whole screen each time, including colour and size spinners that restart
 * this activity for another variant and detail rows that open ProductDetailedInformation. getCart,
 * createNewCart, addToCart and updateCachedCartData chain network calls to find or create a cart,
 * post the item and store the returned cart JSON. Their results arrive on background threads, and
 * any UI work is moved back with runOnUiThread.
 */
package com.nortatra.mrbricolage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.github.yangweigbh.volleyx.VolleyX;
import com.nortatra.mrbricolage.adapters.ViewPagerAdapter;
import com.nortatra.mrbricolage.data.ProductBaseOptionsData;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.data.ProductVariantOptionsData;
import com.nortatra.mrbricolage.data.UserData;
import com.nortatra.mrbricolage.helpers.Helper;
import com.nortatra.mrbricolage.helpers.MyEventLogger;
import com.nortatra.mrbricolage.helpers.NetworkCallsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

/**
 * Its fields carry state between onCreate, the asynchronous network callbacks and drawViews.
 * colorID, which onResume writes, is not declared here, so it comes from the superclass.
 */
public class ProductInformationActivity extends BaseActivity {
    /**
     * Neither dialog can be cancelled by the user. progressDialogLoading is shown in onCreate and
     * closed by drawViews or by a failed first load. progressDialogAdding is closed at the end or
     * on the failure of the cart chain, and both are also closed in onPause and onDestroy.
     */
    private ProgressDialog progressDialogAdding, progressDialogLoading;
    private Button add_to_cart_button;
    private UserData myUser;
    /**
     * productData is the product last drawn, or the empty instance from onCreate until a first
     * draw. newProductData is written by onNext of the product fetch and read in its onCompleted.
     * cachedProductData holds the cache entry that the refresh compares against.
     */
    private ProductData productData, newProductData, cachedProductData;
    /**
     * Comes from the "productCode" extra. It is the cache key, the code every refresh fetches, and
     * the code passed to the detail screen.
     */
    private String productCode;
    private TextView product_qty, plus, minus;
    private MyEventLogger eventLogger;
    private ScrollView scrollView;
    private LinearLayout sliderDotsPanel;
    /**
     * dotsCount equals the pager adapter's page count. dots gets one ImageView per page, but only
     * when there is more than one page.
     */
    private int dotsCount;
    private ImageView[] dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored locale is applied before any getString call below, so the dialog messages are
        // read after it is set.
        String locale = Helper.getLocale(this);
        Helper.setLocale(this, locale);
        myUser = Helper.getUserData(this);

        // With setCancelable(false), neither back nor a tap outside closes these dialogs, so every
        // close must happen in code.
        progressDialogAdding = new ProgressDialog(this);
        progressDialogAdding.setMessage(getString(R.string.add_product_to_cart_message));
        progressDialogAdding.setIndeterminate(false);
        progressDialogAdding.setCancelable(false);

        progressDialogLoading = new ProgressDialog(this);
        progressDialogLoading.setMessage(getString(R.string.loading_product_info_message));
        progressDialogLoading.setIndeterminate(false);
        progressDialogLoading.setCancelable(false);

        productData = new ProductData();
        // Variant spinners restart this activity through this same extra, so each colour or size
        // change enters here with a new code.
        productCode = getIntent().getStringExtra("productCode");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        myUser = Helper.getUserData(this);
        // The loading dialog is shown before both branches. drawViews dismisses it after building
        // the screen, and onError of the fetch dismisses it when the load fails.
        progressDialogLoading.show();

        // Three cases fall through to a fetch with drawing enabled: no cache map, no key for this
        // code, or a null entry under the key. Only a non-null cached product is drawn at once,
        // and drawViews(true, ...) then starts a refresh with drawing disabled. That way the
        // cached screen appears immediately and is replaced only if the server data differs.
        if (Helper.cachedProducts != null) {
            if (Helper.cachedProducts.containsKey(productCode)) {
                productData = Helper.cachedProducts.get(productCode);
                if (productData != null) {
                    drawViews(true, productData);
                } else {
                    requestProductData(productCode, true);
                }
            } else {
                requestProductData(productCode, true);
            }
        } else {
            requestProductData(productCode, true);
        }

        // The open event is logged after the draw or fetch has been started, with the product code
        // under "productId".
        eventLogger = new MyEventLogger(this);
        eventLogger.logFirebaseEvent("openProductDetails","productId", productCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // User data and the colour preference are read again on every return to the foreground.
        // When "COLOR_ID" is absent, the my_black colour is used.
        myUser = Helper.getUserData(this);
        SharedPreferences colorSharedPrefs = getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        colorID = colorSharedPrefs.getInt("COLOR_ID", getColor(R.color.my_black));
        Helper.setActionBarTitle(this, getSupportActionBar(), getString(R.string.details_txt));
        // scrollView is assigned only in drawViews. For an uncached product that runs after the
        // fetch completes, so on the first resume this call may still receive null.
        Helper.changeTextColor(scrollView, this, true);
    }

    /**
     * drawViewsNeeded true marks a first load, whose response is always cached and drawn. False
     * marks a refresh after a cached draw, which redraws only when the response differs from the
     * cache entry by equals.
     */
    private void requestProductData(final String productCode, boolean drawViewsNeeded) {
        // VolleyX.init is called before every request in this class. VolleyX.from turns the
        // StringRequest into an rx Observable.
        VolleyX.init(this);
        String url_getProductData = NetworkCallsHelper.getProductDataURL(this, productCode);

        // The Volley listeners are null because the response reaches the subscriber below through
        // the Observable. subscribeOn(io) and observeOn(newThread) run the callbacks off the main
        // thread, which is why each UI change is posted with runOnUiThread. retry(10) resubscribes
        // after up to ten errors, so a failing fetch is attempted up to eleven times before
        // onError runs.
        VolleyX.from(new StringRequest(Request.Method.GET, url_getProductData, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is read from Helper when the headers are built, not from the myUser
                // field.
                headers.put("Authorization", "Bearer "+ Helper.getUserData(getApplicationContext()).getUser_token());
                return headers;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new rx.Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext, so newProductData already holds this
                        // response when the posted block runs.
                        Log.d("requestProductData", "onCompleted");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refresh path: a non-null cache entry and a non-null new product
                                // that are not equal cause the cache entry to be overwritten and
                                // handed to Helper.storeCachedProducts, and the screen to be
                                // rebuilt. The rebuild uses drawViews(false, ...) so it starts no
                                // further fetch. If equals reports the two as equal, the cached
                                // screen stays as it is.
                                if (Helper.cachedProducts != null) {
                                    if (Helper.cachedProducts.containsKey(productCode)) {
                                        cachedProductData = Helper.cachedProducts.get(productCode);
                                        if (cachedProductData != null && newProductData != null) {
                                            if (!cachedProductData.equals(newProductData)) {
                                                Helper.cachedProducts.put(productCode, newProductData);
                                                Helper.storeCachedProducts(getApplicationContext());
                                                productData = newProductData;
                                                drawViews(false, newProductData);
                                            }
                                        }
                                    }
                                }
                                // First-load path, reached whether or not the block above ran. It
                                // adopts and caches the response, then draws with
                                // sendProductRequest true. drawViews therefore calls
                                // requestProductData again with false, so an uncached product is
                                // fetched twice: once to show it and once as a refresh.
                                if (drawViewsNeeded) {
                                    productData = newProductData;
                                    if (Helper.cachedProducts != null) {
                                        Helper.cachedProducts.put(productCode, newProductData);
                                        Helper.storeCachedProducts(getApplicationContext());
                                    }
                                    drawViews(true, newProductData);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("requestProductData", "onError");
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The loading dialog is closed for both first loads and refreshes.
                                progressDialogLoading.dismiss();
                                // Only a first load leaves the screen empty; a refresh keeps the
                                // cached product shown.
                                if (drawViewsNeeded) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.simple_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onNext(String productDataString) {
                        // ProductData builds itself from the raw response string. The result is
                        // kept in a field because onCompleted, not onNext, decides what to do with
                        // it.
                        newProductData = new ProductData(productDataString);
                    }
                });
    }

    /**
     * Builds a new view tree inside a new ScrollView and sets it as the content view, replacing
     * any earlier tree. The parameter shadows the field, and every section below reads the
     * parameter. Missing summary, price, description or features are written back into this object
     * as "" or an empty list. That object may be the instance stored in the cache and later passed
     * to the detail screen.
     */
    private void drawViews(boolean sendProductRequest, ProductData productData) {
        LinearLayout product_main_linear_layout = new LinearLayout(this);
        LinearLayout.LayoutParams product_main_linear_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        product_main_linear_layout.setLayoutParams(product_main_linear_layout_params);
        product_main_linear_layout.setBackgroundColor(Color.WHITE);
        product_main_linear_layout.setOrientation(LinearLayout.VERTICAL);
        // Sizes in dp are turned into pixels with the display density and truncated by the int
        // cast. For example, 16 dp at density 2.0 gives 32 px of left and right padding.
        product_main_linear_layout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()), 0);
        // The spacer from Helper.addToolbarSpacer is the first child, so it sits above the product
        // name.
        product_main_linear_layout.addView(Helper.addToolbarSpacer(this));

        //--------------------------- PRODUCT NAME -------------------------------------
        TextView product_name = new TextView(this);
        LinearLayout.LayoutParams product_name_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        product_name_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        product_name.setLayoutParams(product_name_params);
        product_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        product_name.setText(productData.getProductName());
        Helper.setCustomFontBold(product_name, this);
        product_main_linear_layout.addView(product_name);

        //--------------------------- PRODUCT CODE --------------------------------
        TextView product_code = new TextView(this);
        LinearLayout.LayoutParams product_code_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        product_code_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        product_code.setLayoutParams(product_code_params);
        // The label and the code are joined with a single space, and the EAN row below follows the
        // same pattern.
        String product_id = getString(R.string.product_id_txt) + " " + productData.getProductCode();
        product_code.setText(product_id);
        product_code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Helper.setCustomFont(product_code, this);
        product_main_linear_layout.addView(product_code);

        //--------------------------- PRODUCT SAP EAN --------------------------------
        TextView product_EAN = new TextView(this);
        LinearLayout.LayoutParams product_EAN_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        product_EAN_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        product_EAN.setLayoutParams(product_EAN_params);
        String product_EAN_txt = getString(R.string.product_ean_txt) + " " + productData.getSapEAN();
        product_EAN.setText(product_EAN_txt);
        product_EAN.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Helper.setCustomFont(product_EAN, this);
        product_main_linear_layout.addView(product_EAN);

        //--------------------------- PRODUCT STATUS LETTER --------------------------------
        if (!productData.getProductStatusLetter().isEmpty()) {
            TextView product_status_letter = new TextView(this);
            LinearLayout.LayoutParams product_status_letter_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            product_status_letter_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
            product_status_letter.setLayoutParams(product_status_letter_params);
            product_status_letter.setText(productData.getProductStatusLetter());
            product_status_letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            Helper.setCustomFont(product_status_letter, this);
            product_main_linear_layout.addView(product_status_letter);
        }

        //-------------------------- PRODUCT SUMMARY ------------------------------------
        if (productData.productSummary != null && productData.getProductSummary().length() > 0) {
            TextView product_summary = new TextView(this);
            LinearLayout.LayoutParams product_summary_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            product_summary_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
            product_summary.setLayoutParams(product_summary_params);
            product_summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            product_summary.setText(productData.getProductSummary());
            product_summary.setTextColor(Color.BLACK);
            Helper.setCustomFont(product_summary, this);
            product_main_linear_layout.addView(product_summary);
        } else {
            productData.productSummary = "";
        }

        //----------------------------- PRODUCT IMAGES --------------------------------------
        ViewPager viewPager = new ViewPager(this);
        LinearLayout.LayoutParams viewPager_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewPager.setLayoutParams(viewPager_params);
        setViewPagerSize(viewPager);

        sliderDotsPanel = new LinearLayout(this);
        LinearLayout.LayoutParams sliderDotsPanel_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sliderDotsPanel_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        sliderDotsPanel.setLayoutParams(sliderDotsPanel_params);
        sliderDotsPanel.setGravity(Gravity.CENTER);
        sliderDotsPanel.setOrientation(LinearLayout.HORIZONTAL);
        // One page per entry of productImages, as counted by the adapter. That count drives the
        // dots.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this, productData.productImages);
        viewPager.setAdapter(viewPagerAdapter);
        dotsCount = viewPagerAdapter.getCount();

        // With one image or none, no dots are created, but the empty panel is still added below
        // the pager.
        if (dotsCount > 1) {
            dots = new ImageView[dotsCount];

            for (int i = 0; i < dotsCount; i++) {
                dots[i] = new ImageView(this);
                dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(24, 8, 24, 8);
                sliderDotsPanel.addView(dots[i], params);
            }

            // The pager starts on page 0, so the first dot begins active.
            dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Every dot is reset before the selected one is marked, so exactly one dot is
                    // active. position comes from the same adapter, so it stays within 0 to
                    // dotsCount - 1.
                    for (int j = 0; j < dotsCount; j++) {
                        dots[j].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                    }
                    dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        // The adapter is notified after it is attached and before the pager is added to the
        // layout.
        viewPagerAdapter.notifyDataSetChanged();
        product_main_linear_layout.addView(viewPager);
        product_main_linear_layout.addView(sliderDotsPanel);

        //-------------------------- RATING BAR ------------------------------------
        RatingBar ratingBar = new RatingBar(this, null, android.R.attr.ratingBarStyleIndicator);
        LinearLayout.LayoutParams ratingBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingBarParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        ratingBarParams.gravity = Gravity.CENTER_HORIZONTAL;
        ratingBar.setLayoutParams(ratingBarParams);
        ratingBar.setNumStars(5);
        // The value is first converted by Helper.ratingStars and then shown on five stars.
        ratingBar.setRating(Helper.ratingStars(productData.getRating()));
        product_main_linear_layout.addView(ratingBar);

        //----------------------- COLOUR VARIANTS ----------------------------
        if (productData.baseOptions != null) {
            if (productData.baseOptions.size() > 0) {
                TextView colourTitle = new TextView(this);
                LinearLayout.LayoutParams colourTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                colourTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                colourTitle.setText(getString(R.string.colour_txt));
                Helper.setCustomFontBold(colourTitle,this);
                colourTitle.setLayoutParams(colourTitleParams);

                Spinner colourSpinner = new Spinner(this);
                LinearLayout.LayoutParams colourSpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                colourSpinnerParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                colourSpinner.setLayoutParams(colourSpinnerParams);
                final ArrayList<String> coloursList = new ArrayList<>();

                for (ProductBaseOptionsData productBaseOptionsData : productData.baseOptions) {
                    coloursList.add(productBaseOptionsData.getBaseOptionValue());
                }

                ArrayAdapter<String> coloursAdapter = new ArrayAdapter<String>(
                        this, R.layout.support_simple_spinner_dropdown_item, coloursList)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text = view.findViewById(android.R.id.text1);
                        // The closed spinner's text gets the COLOR_ID colour from
                        // Helper.colorSharedPrefs each time a row is bound, with my_black as the
                        // default. Only getView is overridden, so dropdown rows keep the layout's
                        // own colour.
                        text.setTextColor(Helper.colorSharedPrefs.getInt("COLOR_ID", getColor(R.color.my_black)));
                        return view;
                    }
                };
                colourSpinner.setAdapter(coloursAdapter);
                coloursAdapter.notifyDataSetChanged();

                // Preselection compares lowercased values only. It selects the first entry equal
                // to the style value and falls back to 0 when the style value is null or matches
                // nothing. For example, style "Red" with entries "Blue" and "red" gives index 1.
                // setSelection with false skips the animation.
                if (productData.selectedOptions != null) {
                    int colourIndex = 0;
                    if (productData.selectedOptions.getStyleValue() != null) {
                        String selectedColourCode = productData.selectedOptions.getStyleValue().toLowerCase();

                        for (int i = 0; i < coloursList.size(); i++) {
                            String colourCode = coloursList.get(i).toLowerCase();
                            if (colourCode.equals(selectedColourCode)) {
                                colourIndex = i;
                                break;
                            }
                        }
                    }
                    colourSpinner.setSelection(colourIndex, false);
                }

                colourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        // The chosen text is mapped back to a product code by comparing
                        // lowercased, trimmed option values, and the first match wins, so
                        // duplicate values always resolve to the earliest option. With no match,
                        // newProductCode stays "" and nothing happens. A match starts a fresh
                        // instance of this activity for that code and finishes this one.
                        final String selection = (String) adapterView.getItemAtPosition(position);
                        String newProductCode = "";

                        for (int j = 0; j < productData.baseOptions.size(); j++) {
                            ProductBaseOptionsData productBaseOptionsData = productData.baseOptions.get(j);
                            String productColour = productBaseOptionsData.getBaseOptionValue().toLowerCase().trim();

                            if (productColour.equals(selection.toLowerCase().trim())) {
                                newProductCode = productBaseOptionsData.getCode();
                                break;
                            }
                        }

                        if (!newProductCode.equals("")) {
                            Intent intent = new Intent(ProductInformationActivity.this, ProductInformationActivity.class);
                            intent.putExtra("productCode", newProductCode);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                product_main_linear_layout.addView(colourTitle);
                product_main_linear_layout.addView(colourSpinner);
            }
        }

        // The button is created before the size section because that section sets its text and
        // disabled state.
        add_to_cart_button = new Button(this);

        //------------------------- VARIANT OPTIONS (SIZE/MEASUREMENT) -----------------------------
        if (productData.variantOptions != null) {
            if (productData.variantOptions.size() > 0) {
                TextView sizeTitle = new TextView(this);
                LinearLayout.LayoutParams sizeTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                sizeTitle.setText(getString(R.string.size_txt));
                Helper.setCustomFontBold(sizeTitle,this);
                sizeTitle.setLayoutParams(sizeTitleParams);

                Spinner sizeSpinner = new Spinner(this);
                LinearLayout.LayoutParams sizeSpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sizeSpinnerParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                sizeSpinner.setLayoutParams(sizeSpinnerParams);
                final ArrayList<String> sizesList = new ArrayList<>();

                // Position 0 is the prompt, so option p sits at spinner position p + 1. The
                // listener still matches by text, not by index.
                sizesList.add(getString(R.string.select_size_txt));
                for (ProductVariantOptionsData productVariantOptionsData : productData.variantOptions) {
                    // Every entry gets ", " even when the formatted value is null, so every entry
                    // after the prompt contains a comma. The preselection loop and the size
                    // listener below take the part before the first comma as the option value, for
                    // example "2.5l, 2.5 L" gives "2.5l". A value that itself contains a comma is
                    // therefore compared only up to that comma.
                    String sizeString = productVariantOptionsData.getVariantOptionValue() + ", ";
                    if (productVariantOptionsData.getFormattedValue() != null) {
                        sizeString += productVariantOptionsData.getFormattedValue();
                    }
                    sizesList.add(sizeString);
                }

                ArrayAdapter<String> sizesAdapter = new ArrayAdapter<String>(
                        this, R.layout.support_simple_spinner_dropdown_item, sizesList)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text = view.findViewById(android.R.id.text1);
                        text.setTextColor(Helper.colorSharedPrefs.getInt("COLOR_ID", getColor(R.color.my_black)));
                        return view;
                    }
                };
                sizeSpinner.setAdapter(sizesAdapter);
                sizesAdapter.notifyDataSetChanged();

                // sizeIndex -1 means no match yet. The entry is matched on the part before its
                // first comma, and entries without a comma are skipped. For example, size value
                // "2.5L" becomes "2.5l" and matches the entry "2.5l, 2.5 l". With no match, the
                // prompt is selected and the button is dimmed to alpha 0.5 and disabled. This
                // whole block is skipped when selectedOptions is null.
                if (productData.selectedOptions != null) {
                    int sizeIndex = -1;
                    if (productData.selectedOptions.getSizeValue() != null) {
                        String selectedSizeCode = productData.selectedOptions.getSizeValue().toLowerCase();

                        for (int i = 0; i < sizesList.size(); i++) {
                            String size = sizesList.get(i).toLowerCase();
                            if (size.contains(",")) {
                                String sizeCode = size.substring(0, size.indexOf(","));
                                if (sizeCode.equals(selectedSizeCode)) {
                                    sizeIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                    if (sizeIndex == -1) {
                        sizeSpinner.setSelection(0, false);
                        add_to_cart_button.setText(getString(R.string.choose_size_txt));
                        add_to_cart_button.setAlpha(0.5f);
                        add_to_cart_button.setClickable(false);
                        add_to_cart_button.setEnabled(false);

                    } else {
                        sizeSpinner.setSelection(sizeIndex, false);
                    }
                }

                sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        // Choosing the prompt puts the button into the same dimmed, disabled state
                        // as a missing preselection.
                        if (position == 0) {
                            add_to_cart_button.setText(getString(R.string.choose_size_txt));
                            add_to_cart_button.setAlpha(0.5f);
                            add_to_cart_button.setClickable(false);
                            add_to_cart_button.setEnabled(false);
                        } else {
                            final String selection = (String) adapterView.getItemAtPosition(position);
                            final String delimiter = ",";
                            // Relies on every non-prompt entry containing a comma, as built
                            // above.
                            final String selectionCode = selection.substring(0, selection.indexOf(delimiter));
                            String newProductCode = "";

                            // Same lookup as for colours: the first option whose lowercased,
                            // trimmed value equals the selected code supplies the product code,
                            // and an unmatched selection does nothing.
                            for (int j = 0; j < productData.variantOptions.size(); j++) {
                                ProductVariantOptionsData productVariantOptionsData = productData.variantOptions.get(j);
                                String productSize = productVariantOptionsData.getVariantOptionValue().toLowerCase().trim();

                                if (productSize.equals(selectionCode.toLowerCase().trim())) {
                                    newProductCode = productVariantOptionsData.getCode();
                                    break;
                                }
                            }

                            if (!newProductCode.equals("")) {
                                Intent intent = new Intent(ProductInformationActivity.this, ProductInformationActivity.class);
                                intent.putExtra("productCode", newProductCode);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }


                });

                product_main_linear_layout.addView(sizeTitle);
                product_main_linear_layout.addView(sizeSpinner);
            }
        }

        //----------------------------- PRODUCT PRICE --------------------------------------
        TextView product_price = new TextView(this);
        // The strike price's toString being empty selects the regular layout: one centred price,
        // or no view and productPrice set to "" when the price is null. Otherwise the strike price
        // and the current price share a horizontal row at half weight each, with the strike price
        // on the start side and both in brico_red.
        if (productData.getProductStrikePrice().toString().isEmpty()) {
            if (productData.productPrice != null) {
                LinearLayout.LayoutParams product_price_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                product_price_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                product_price_params.weight = 1;
                product_price_params.gravity = Gravity.CENTER_HORIZONTAL;
                product_price.setLayoutParams(product_price_params);
                product_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                product_price.setText(productData.getProductPrice());
                Helper.setCustomFont(product_price, this);
                product_main_linear_layout.addView(product_price);
            } else {
                productData.productPrice = "";
            }
        } else {

            //----------------------------- PRODUCT PRICE --------------------------------------

            product_price = new TextView(this);
            LinearLayout.LayoutParams product_price_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            product_price_params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
            product_price_params.weight = 0.5f;
            product_price_params.gravity = Gravity.END;
            product_price.setLayoutParams(product_price_params);
            product_price.setText(productData.getProductPrice());
            product_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            Helper.setCustomFont(product_price, this);
            product_price.setTextColor(getColor(R.color.brico_red));

            //----------------------------- PRODUCT STRIKE PRICE --------------------------------------

            final TextView product_strike_price = new TextView(this);
            LinearLayout.LayoutParams product_strike_price_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The strike price gets 8 dp on its end side and none on its start, which keeps it
            // apart from the current price.
            product_strike_price_params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                            getResources().getDisplayMetrics()));
            product_strike_price_params.weight = 0.5f;
            product_strike_price_params.gravity = Gravity.START;
            product_strike_price.setLayoutParams(product_strike_price_params);
            product_strike_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            product_strike_price.setText(productData.getProductStrikePrice());
            Helper.setCustomFont(product_strike_price, this);
            product_strike_price.setTextColor(ContextCompat.getColor(this, R.color.brico_red));

            LinearLayout price_holder_layout = new LinearLayout(this);
            LinearLayout.LayoutParams price_holder_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            price_holder_layout_params.gravity = Gravity.CENTER_HORIZONTAL;
            price_holder_layout.setLayoutParams(price_holder_layout_params);
            price_holder_layout.setBackgroundColor(Color.WHITE);
            price_holder_layout.setOrientation(LinearLayout.HORIZONTAL);
            price_holder_layout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()), 0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()), 0);
            price_holder_layout.addView(product_strike_price);
            price_holder_layout.addView(product_price);
            product_main_linear_layout.addView(price_holder_layout);
        }

        //----------------------------- STOCK STATUS --------------------------------------
        TextView stockStatus = new TextView(this);
        // Any non-zero level, including a negative one, goes to the status check. A status of
        // "outOfStock" shows the out-of-stock message, and any other status shows the level
        // followed by the in-stock text, for example "12 " plus that text. A level of zero always
        // shows the out-of-stock message.
        if (productData.productStockLevel != 0) {
            if (productData.getStockLevelStatus().equals("outOfStock")) {
                stockStatus.setText(getString(R.string.out_of_stock_msg));
            } else {
                stockStatus.setText(productData.getProductStockLevel() + " " + getString(R.string.in_stock_txt));
            }
        } else {
            productData.productStockLevel = 0;
            stockStatus.setText(getString(R.string.out_of_stock_msg));
        }
        LinearLayout.LayoutParams stockStatusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stockStatus.setLayoutParams(stockStatusParams);
        stockStatus.setTextColor(Color.BLACK);
        stockStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        Helper.setCustomFont(stockStatus, this);
        product_main_linear_layout.addView(stockStatus);

        //----------------------------- DETAILS BUTTONS --------------------------------------
        LinearLayout buttonsLayout = new LinearLayout(this);
        LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLayoutParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        // A description that is null or "" gets no clickable row, and a null description is
        // replaced by "".
        boolean hasDescription = true;
        if (productData.productDescription != null) {
            if (productData.getProductDescription().equals("")) {
                hasDescription = false;
            }
        } else {
            hasDescription = false;
            productData.productDescription = "";
        }

        // Features that are null or empty give no clickable row, and null features are replaced by
        // an empty list.
        boolean hasSpecs = true;
        if (productData.getProductFeatures() != null) {
            if (productData.getProductFeatures().isEmpty()) {
                hasSpecs = false;
            }
        } else {
            hasSpecs = false;
            productData.setProductFeatures(new ArrayList<>());
        }

        // Only a level of exactly zero removes the store availability link. addToCart instead
        // requires a level above zero.
        boolean hasStock = true;
        if (productData.getProductStockLevel() == 0) {
            hasStock = false;
        }

        // Five rows are separated by four separators. Reviews and shipping are always passed
        // false, so they never get an arrow or a click handler.
        buttonsLayout.addView(getDetailsButton(getString(R.string.product_description_txt), "description", productData, hasDescription));
        buttonsLayout.addView(Helper.getSeparator(this));
        buttonsLayout.addView(getDetailsButton(getString(R.string.product_classifications_txt), "specs", productData, hasSpecs));
        buttonsLayout.addView(Helper.getSeparator(this));
        buttonsLayout.addView(getDetailsButton(getString(R.string.store_availability), "store_stock", productData, hasStock));
        buttonsLayout.addView(Helper.getSeparator(this));
        buttonsLayout.addView(getDetailsButton(getString(R.string.reviews_txt), "reviews", productData, false));
        buttonsLayout.addView(Helper.getSeparator(this));
        buttonsLayout.addView(getDetailsButton(getString(R.string.shipping_txt), "shipping", productData, false));
        product_main_linear_layout.addView(buttonsLayout);

        //----------------------------- SCROLL VIEW --------------------------------------
        FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A new ScrollView is made on every draw. The field is overwritten, so onResume recolours
        // the latest tree.
        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(product_main_linear_layout);
        Helper.changeTextColor(scrollView, this, true);
        // Restore the sale price colour after the text colour change
        if (!productData.getProductStrikePrice().toString().isEmpty()) {
            product_price.setTextColor(ContextCompat.getColor(this, R.color.brico_red));
        }
        // setupUI from Helper is applied to the finished tree before it is shown.
        Helper.setupUI(scrollView, this);

        // The refresh starts after the tree is built. Its result is posted back with
        // runOnUiThread, so its drawViews runs only after this call has returned.
        if (sendProductRequest) {
            requestProductData(productCode, false);
        }

        // The dialog is closed just before the new tree replaces the content view.
        progressDialogLoading.dismiss();
        setContentView(scrollView);
    }

    /**
     * The listener removes itself on its first call, since the params it sets lay the tree out
     * again and would otherwise call it on every pass without end.
     */
    private void setViewPagerSize(final ViewPager viewPager) {
        // The listener runs after layout, when the pager has a real width. The height is 0.67 of
        // that width, so 1080 px gives 723 px after truncation. sliderDotsPanel is assigned after
        // this method is called, but it is read inside the listener, so it refers to the panel of
        // the current draw. Its margins are replaced by a raw 16 px top margin and no bottom
        // margin.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = viewPager.getWidth();
                int newHeight = (int) (width * 0.67);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, newHeight);
                viewPager.setLayoutParams(params);

                LinearLayout.LayoutParams paramsDots = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsDots.topMargin = 16;
                sliderDotsPanel.setLayoutParams(paramsDots);
            }
        });
    }

    /**
     * Lists the user's carts. onNext stores the "code" of the first cart without a "name" key in
     * Helper.cartID and calls createNewCart when the list is empty. onCompleted calls
     * createNewCart while cartID is still "", and otherwise posts addToCart to the UI thread.
     * createNewCart calls this method again when it completes, so the two alternate until a cart
     * without a name is found.
     */
    private void getCart(final ProductData productData) {
        VolleyX.init(this);
        String url_getCarts = NetworkCallsHelper.getAllCartsURL(this, myUser);

        VolleyX.from(new StringRequest(Request.Method.GET, url_getCarts, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "+myUser.getUser_token());
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new rx.Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Prints the current Helper.cartID to standard output before the branch.
                        System.out.println("CART ID: " + Helper.cartID);
                        // This runs on a newThread scheduler thread. createNewCart only starts
                        // another request, but addToCart is posted to the UI thread because its
                        // out-of-stock branch shows a Toast.
                        if (Helper.cartID.equals("")) {

                            createNewCart(productData);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addToCart(productData);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            JSONArray cartsArray = jsonObject.getJSONArray("carts");
                            if (cartsArray.length() > 0) {
                                for (int i = 0; i < cartsArray.length(); i++) {
                                    JSONObject cartObject = cartsArray.getJSONObject(i);
                                    if (!cartObject.has("name")) {
                                        Helper.cartID = cartObject.getString("code");

                                        break;
                                    }
                                }
                            } else {
                                createNewCart(productData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Posts a cart creation for myUser and, once it completes, lists the carts again through
     * getCart to pick up the new code.
     */
    private void createNewCart(final ProductData productData) {
        VolleyX.init(this);
        String url_createCart = NetworkCallsHelper.createNewCartURL(this, myUser);

        StringRequest createCartRequest = new StringRequest(Request.Method.POST, url_createCart, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "+myUser.getUser_token());
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        };
        // With a max retry count of -1, Volley makes no retry attempt, and no rx retry is chained
        // here. A failed creation is therefore not resent, unlike the GET requests that use
        // retry(10).
        createCartRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        VolleyX.from(createCartRequest).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new rx.Observer<String>() {
                    @Override
                    public void onCompleted() {
                        getCart(productData);
                    }

                    // An error here ends the chain, and nothing else is called.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                    }
                });
    }

    /**
     * Only a stock level above zero sends the request. Otherwise the adding dialog is closed and
     * the out-of-stock toast is shown.
     */
    private void addToCart(final ProductData productData) {
        if (productData.getProductStockLevel() > 0) {
            final String code = productData.getProductCode();

            VolleyX.init(this);
            String url_addItemToCart = NetworkCallsHelper.addNewItemToCartURL(this, myUser);

            StringRequest addItemToCartRequest = new StringRequest(Request.Method.POST, url_addItemToCart, null, null) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + myUser.getUser_token());
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> myData = new HashMap<>();
                    myData.put("code", code);
                    myData.put("qty", product_qty.getText().toString());
                    return myData;
                }
            };
            // The same no-retry policy as the cart creation, so the item post is sent only once.
            addItemToCartRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
            VolleyX.from(addItemToCartRequest).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.newThread())
                    .subscribe(new rx.Observer<String>() {
                        @Override
                        public void onCompleted() {
                            // When the post completes, the cart contents are fetched again to
                            // update the stored cart.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateCachedCartData();
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure, the adding dialog is closed and no message is shown.
                            progressDialogAdding.dismiss();
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(String s) {
                        }
                    });
        } else {
            progressDialogAdding.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.error_currently_out_of_stock), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the cart contents. onNext stores the response under "CART_JSON" in the "CART"
     * preferences only when its re-serialised form differs from Helper.getCachedCartData.
     * onCompleted then marks the cart as full, rebuilds the menu, closes the adding dialog and
     * shows the success toast.
     */
    private void updateCachedCartData() {
        VolleyX.init(this);
        String url_getCartProducts = NetworkCallsHelper.getCartProductsURL(this, myUser);

        VolleyX.from(new StringRequest(Request.Method.GET, url_getCartProducts, null, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "+myUser.getUser_token());
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .retry(10)
                .subscribe(new rx.Observer<String>() {
                    @Override
                    public void onCompleted() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Helper.isCartFull is set before invalidateOptionsMenu, so the
                                // menu is rebuilt after the flag changes.
                                Helper.isCartFull = true;
                                invalidateOptionsMenu();
                                progressDialogAdding.dismiss();
                                Toast.makeText(getApplicationContext(), getString(R.string.product_added_to_cart_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialogAdding.dismiss();
                    }

                    @Override
                    public void onNext(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // The comparison and the stored value both use jsonObject.toString(),
                            // the form produced by re-serialising the response, not the raw
                            // response string.
                            if (!jsonObject.toString().equals(Helper.getCachedCartData(getApplicationContext()))) {
                                SharedPreferences cartPrefs = getSharedPreferences("CART", Context.MODE_PRIVATE);
                                SharedPreferences.Editor cartEditor = cartPrefs.edit();

                                cartEditor.putString("CART_JSON", jsonObject.toString());
                                // apply() writes the preference in the background without waiting.
                                cartEditor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns one horizontal row whose text takes the remaining width. Only when hasData is true
     * does the row get a 24 dp arrow and a click handler.
     */
    private LinearLayout getDetailsButton(String buttonText, final String screenToShow, final ProductData productData, boolean hasData) {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        TextView text = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        params.weight = 1;
        text.setLayoutParams(params);
        // Each text view gets a freshly generated id.
        text.setId(View.generateViewId());
        text.setText(buttonText);
        text.setTextColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Helper.setCustomFont(text, this);
        linearLayout.addView(text);

        if (hasData) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()), LinearLayout.LayoutParams.MATCH_PARENT);
            imageViewParams.gravity = Gravity.END;
            imageView.setLayoutParams(imageViewParams);
            imageView.setBackgroundResource(R.drawable.ic_keyboard_arrow_right);
            linearLayout.addView(imageView);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen receives the screen key, the activity's productCode and
                    // the product object. For putExtra to accept the object, ProductData must fit
                    // one of Intent's overloads, such as Serializable or Parcelable.
                    Intent intent = new Intent(ProductInformationActivity.this, ProductDetailedInformation.class);
                    intent.putExtra("screenToShow", screenToShow);
                    intent.putExtra("productCode", productCode);
                    intent.putExtra("productData", productData);
                    startActivity(intent);
                }
            });
        }

        return linearLayout;
    }

///------------------------ TOOLBAR ----------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The product_info_menu resource supplies the printer item handled below.
        getMenuInflater().inflate(R.menu.product_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back. The printer item checks the printing list by product code: an
        // existing entry shows a dialog, and otherwise the product is added, a toast is shown and
        // "addProductToPrintingList" is logged. Before a first load finishes, productData is still
        // the empty instance created in onCreate.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.printer_icon:
                if (Helper.isPrintingListContainingProductCode(this, productData.getProductCode())) {
                    String txt = getString(R.string.error_already_added_to_print);
                    Helper.showAlreadyAddedDialog(this, productData, txt);
                } else {
                    Helper.addProductToList(this, productData);
                    Helper.showAddedToPrintToast(this, productData);

                    eventLogger.logFirebaseEvent("addProductToPrintingList","productId", productData.getProductCode());
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Both dialogs are closed whenever the activity leaves the foreground. A load still
        // running after a later resume continues without the dialog.
        super.onPause();
        progressDialogAdding.dismiss();
        progressDialogLoading.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are closed again in case the activity is destroyed while one is showing.
        super.onDestroy();
        progressDialogAdding.dismiss();
        progressDialogLoading.dismiss();
    }
}
